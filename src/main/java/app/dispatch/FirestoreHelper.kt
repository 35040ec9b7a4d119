/*
 * Delegates to StorePlugin: getFirestore reuses or creates the instance registered for an app
 * spec, and releaseFirestore removes it from that registry.
 */
package app.dispatch

import bindings.StoreApp
import bindings.StorePlugin
import com.google.firebase.firestore.FirebaseFirestore

typealias FirestoreAppSpec = StoreApp

object FirestoreHelper {
    fun getFirestore(app: FirestoreAppSpec) = StorePlugin.firestoreFor(app)
    fun releaseFirestore(firestore: FirebaseFirestore) = StorePlugin.forget(firestore)
}
