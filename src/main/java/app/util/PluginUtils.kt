/*
 * Reports an exception as an error on a MethodResult, unwrapping an ExecutionException to its
 * cause first. The code is the FirestoreException code's name, else "unknown", and it is repeated
 * with the message in the details map.
 */
package app.util

import channel.MethodResult
import firestore.FirestoreException
import java.util.concurrent.ExecutionException

object PluginUtils {
    fun reportException(result: MethodResult, e: Exception) {
        // Tasks.await wraps a failed task's exception.
        val cause = if (e is ExecutionException) e.cause ?: e else e
        val code = (cause as? FirestoreException)?.code?.name ?: "unknown"
        result.error(code, cause.message, mapOf("code" to code, "message" to cause.message))
    }

    fun replyWithError(result: MethodResult, e: Exception) = reportException(result, e)
}
