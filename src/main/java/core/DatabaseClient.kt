/*
 * Wires up a database client: a single-threaded AsyncQueue, an SQLite-backed local store, a sync
 * engine with a remote stream controller and event manager, and network monitoring. Construction
 * registers a reachability monitor and enables the network. terminate queues a teardown, which
 * unregisters the monitor, disables the network and closes the database, then shuts the executor
 * so later submissions are rejected. ClientProvider creates the client lazily, ClientAction
 * toggles the network, and EventManager fans snapshots out to observers.
 */
package core

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import app.dispatch.TaskDispatcher
import auth.User
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import connectivity.ConnectivityCallback
import connectivity.ConnectivityReceiver
import firestore.FirestoreException
import firestore.ListenerHandle
import local.SqlDatabase
import local.SqlHolder
import model.Document
import model.DocumentKey
import network.NetworkHolder
import player.RemoteStreamController
import query.QueryObserver
import java.util.concurrent.Executors

typealias SyncHolder = DatabaseClient

class DatabaseClient(context: Context, databaseId: String, persistenceKey: String) {
    val queue = AsyncQueue()
    val localStore = SqlHolder(SqlDatabase(context, databaseId, persistenceKey))
    val eventManager = EventManager()
    val syncEngine = SyncEngine(localStore, RemoteStreamController(), eventManager)
    val network = NetworkHolder(context, context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
    // Reachability changes reach the remote store through dispatcher kind 21; terminate() unregisters
    // through kind 19 or 20.
    private val stopNetworkMonitor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // From Android N the default-network callback is registered; older versions fall back to
        // the connectivity broadcast.
        val callback = ConnectivityCallback(syncEngine.remoteStore, queue.executor)
        network.manager!!.registerDefaultNetworkCallback(callback)
        TaskDispatcher(19, network, callback)
    } else {
        val receiver = ConnectivityReceiver(syncEngine.remoteStore, queue.executor)
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        TaskDispatcher(20, network, receiver)
    }
    /** Set once terminate() was called. */
    var closing: Task<Void?>? = null

    /**
     * Runs after every property initializer above, so the reachability monitor is in place before
     * the network is enabled.
     */
    init {
        syncEngine.remoteStore.enableNetwork()
    }

    /**
     * Throws IllegalStateException once terminate has been called.
     */
    fun ensureActive() = check(closing == null) { "The client has already been terminated" }

    /**
     * A second call returns the first call's Task. Shutting down still lets the queued teardown
     * run but rejects any job submitted afterwards.
     */
    fun terminate() = closing ?: queue.enqueue {
        // In order: stop reachability updates, take the remote store offline, then close the
        // database.
        stopNetworkMonitor.run()
        syncEngine.remoteStore.disableNetworkInternal()
        localStore.persistence.close()
    }.also { closing = it; queue.executor.shutdown() }
}

/** Runs its jobs one at a time, in order, on its own thread. */
class AsyncQueue {
    /**
     * A single daemon thread keeps jobs in submission order and doesn't hold up JVM exit.
     */
    val executor = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    /**
     * The Task completes with null after the job, or fails with whatever the job threw.
     */
    fun enqueue(job: Runnable): Task<Void?> = Tasks.call(executor) { job.run(); null }
}

class ClientProvider(val firestore: FirebaseFirestore) {
    var client: DatabaseClient? = null
    fun ensureClient() {
        // The client is created on the first call only; later calls keep it.
        if (client == null) client = DatabaseClient(firestore.b, firestore.c, firestore.d)
    }
}

/** Kind 1 disables the network, kind 2 enables it. */
class ClientAction(val client: DatabaseClient, val kind: Int) : Runnable {
    override fun run() {
        val remote = client.syncEngine.remoteStore
        // Kind 2 enables and returns. Every other kind disables, clearing networkEnabled before
        // disableNetworkInternal runs.
        if (kind == 2) return remote.enableNetwork()
        remote.networkEnabled = false
        remote.disableNetworkInternal()
        remote.onlineStateTracker.e(3)
    }
}

class SyncEngine(val localStore: SqlHolder, val remoteStore: RemoteStreamController, val eventManager: EventManager) {
    var currentUser = User(null)
    val pendingWritesCallbacks = HashMap<Int, MutableList<TaskCompletionSource<Any?>>>()
    /**
     * remoteEvent isn't read; only the documents are passed on.
     */
    fun emitNewSnapshots(documents: Map<DocumentKey, Document>, remoteEvent: Any?) = eventManager.onSnapshot(documents)
}

class EventManager {
    val queryObservers = ArrayList<QueryObserver>()
    val snapshotsInSyncListeners = HashSet<AsyncEventListener>()

    /**
     * Removes the first equal observer and reports whether one was found.
     */
    fun removeListener(observer: QueryObserver) = queryObservers.remove(observer)

    fun onSnapshot(documents: Map<DocumentKey, Document>) {
        // Query observers are told first, in registration order, then each sync listener with a
        // null value and a null error.
        queryObservers.forEach { it.onSnapshot(documents) }
        snapshotsInSyncListeners.forEach { it.onEvent(null, null) }
    }
}

fun interface AsyncEventListener : ListenerHandle {
    fun onEvent(value: Any?, error: FirestoreException?)
}
