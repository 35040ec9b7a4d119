package bindings

import android.content.Context
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.ConcurrentHashMap

data class StoreApp(val context: Context, val databaseId: String, val persistenceKey: String)

class StorePlugin {
    /** Per-instance state the plugin keeps (listeners, stream handlers), given by the caller. */
    val handlers = HashMap<String, Any?>()

    fun cleanUp() = handlers.clear()

    companion object {
        // Concurrent, so a walk over it survives removal.
        val instances = ConcurrentHashMap<FirebaseFirestore, StoreApp>()

        fun firestoreFor(app: StoreApp): FirebaseFirestore = synchronized(instances) {
            instances.entries.firstOrNull { it.value == app }?.key
                ?: FirebaseFirestore(app.context, app.databaseId, app.persistenceKey).also { instances[it] = app }
        }

        fun forget(firestore: FirebaseFirestore) {
            instances.remove(firestore)
        }
    }
}
