// Stand-in for the database SDK's entry class (shrunk member names), over the project's client.
package com.google.firebase.firestore

import android.content.Context
import app.task.TaskDispatcher
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import core.ClientProvider
import firestore.FirestoreErrorCode
import firestore.FirestoreException

/** b the context, c the database id, d the persistence key, k the client provider. */
class FirebaseFirestore(@JvmField val b: Context, @JvmField val c: String, @JvmField val d: String) {
    @JvmField val k = ClientProvider(this)

    /** Clears persistence; only while no client runs. */
    fun a(): Task<Void> {
        val source = TaskCompletionSource<Void>()
        val client = k.client
        if (client != null && client.closing == null) {
            source.setException(FirestoreException("Persistence cannot be cleared while the client is running.", FirestoreErrorCode.FAILED_PRECONDITION))
        } else {
            TaskDispatcher(23, this, source).run()
        }
        return source.task
    }

    /** Terminates the client. */
    fun j(): Task<Void?> = k.client?.terminate() ?: Tasks.forResult(null)

    /** Waits for the pending writes. */
    fun l(): Task<Any?> {
        val source = TaskCompletionSource<Any?>()
        k.ensureClient()
        val client = k.client!!
        client.ensureActive()
        client.queue.enqueue(app.dispatch.TaskDispatcher(4, client, source))
        return source.task
    }
}
