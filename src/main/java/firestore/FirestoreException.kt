/*
 * An exception carrying one of three error codes; PluginUtils reports the code's name.
 */
package firestore

enum class FirestoreErrorCode { CANCELLED, UNKNOWN, FAILED_PRECONDITION }

class FirestoreException(message: String, val code: FirestoreErrorCode) : Exception(message)

/** A registered listener. */
interface ListenerHandle
