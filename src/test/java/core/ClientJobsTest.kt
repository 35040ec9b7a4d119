/*
 * Exercises numbered jobs under Robolectric, checking their effects on client lifecycle, the local
 * store, user switching, remote streams and connectivity. Each job is built by passing an integer
 * code, a target and an argument to D or T, then run synchronously. Results arrive through Res or
 * a TaskCompletionSource. Blocking waits go through offMain. Each test uses its own persistence
 * key, so clients in StorePlugin's static registry and database files on disk do not collide
 * between tests.
 */
package core

import android.app.Application
import android.content.IntentFilter
import android.net.*
import auth.User
import bindings.*
import bundle.BundleMetadata
import channel.MethodResult
import com.google.android.gms.tasks.*
import com.google.protobuf.ByteString
import connectivity.*
import firestore.*
import local.*
import logging.Logger
import model.*
import mutation.*
import network.NetworkHolder
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import persistence.PersistenceCleaner
import player.RemoteStreamController
import query.*
import remote.*
import remote.NetworkStatus.REACHABLE
import rpc.*
import stream.StreamCallback
import app.dispatch.TaskDispatcher as D
import app.task.TaskDispatcher as T

@RunWith(RobolectricTestRunner::class)
class ClientJobsTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    /**
     * Records the outcome of a method call. got starts at 0 rather than null, so a null afterwards
     * means success was called with a null result.
     */
    class Res : MethodResult {
        var got: Any? = 0
        override fun success(result: Any?) { got = result }
        // Errors become "code: message", which the tests match by prefix, such as
        // "FAILED_PRECONDITION: " or "unknown: ".
        override fun error(code: String, message: String?, details: Any?) { got = "$code: $message" }
    }

    /**
     * Runs block on a new thread and joins it, keeping calls such as Tasks.await off the main
     * looper. Any throwable, including a failed assertion, is captured and rethrown so it fails
     * the test.
     */
    private fun offMain(block: () -> Unit) {
        var e: Throwable? = null
        Thread { try { block() } catch (t: Throwable) { e = t } }.apply { start(); join() }
        e?.let { throw it }
    }

    private fun fs(key: String) = StorePlugin.firestoreFor(StoreApp(ctx, "db", key))

    @Test fun pluginCallsReachTheClient() {
        val r = Res()
        // The same code is run with true and then false: the first leaves debug logging on, and
        // the second leaves the log level at 2.
        T(27, true, r).run()
        assertTrue(r.got == null && Logger.isDebugEnabled())
        T(27, false, r).run()
        assertEquals(2, Logger.logLevel)

        val app = StoreApp(ctx, "db", "p1")
        offMain { D(0, app, r).run() }
        assertNull(r.got)
        // While the instance for "p1" is still open, code 25 reports FAILED_PRECONDITION. Once
        // f.j() has terminated it, the same call succeeds and the database file is gone.
        offMain { T(25, app, r).run() }
        assertTrue(r.got.toString().startsWith("FAILED_PRECONDITION: "))
        val f = fs("p1")
        offMain { Tasks.await(f.j()); T(25, app, r).run() }
        assertTrue(r.got == null && !ctx.getDatabasePath(PersistenceCleaner.name("db", "p1")).exists())
        // Reset so that the next null is attributable to the next call alone.
        r.got = 0
        offMain { D(1, app, r).run() }
        assertTrue(r.got == null && !StorePlugin.instances.containsKey(f))

        val net = StoreApp(ctx, "db", "net")
        T(26, net, r).run()
        assertTrue(r.got.toString().startsWith("unknown: "))
        offMain { T(29, net, r).run() }
        // Later assertions read the client through the instance that fs returns for "net", after
        // code 29 has disabled its network.
        val client = fs("net").k.client!!
        val rs = client.syncEngine.remoteStore
        assertTrue(r.got == null && rs.onlineStateTracker.a == 3)
        assertFalse(rs.networkEnabled || rs.writeStream.isStarted() || rs.watchStream.isStarted())
        r.got = 0
        offMain { T(26, net, r).run() }
        assertTrue(r.got == null && rs.networkEnabled && rs.writeStream.isStarted() && rs.watchStream.isStarted())
        // After terminate, code 29 no longer succeeds and reports the terminated-client message.
        offMain { Tasks.await(client.terminate()); T(29, net, r).run() }
        assertEquals("unknown: The client has already been terminated", r.got)

        val a = fs("a").apply { k.ensureClient() }
        fs("b").k.ensureClient()
        // Two registered instances and a seeded handler let the following asserts show that code
        // 28 empties both registries and starts closing a's client.
        val plugin = StorePlugin().apply { handlers["x"] = 1 }
        val s = TaskCompletionSource<Any?>()
        offMain { T(28, plugin, s).run() }
        assertTrue(s.task.isSuccessful && s.task.result == null && a.k.client!!.closing != null)
        assertTrue(StorePlugin.instances.isEmpty() && plugin.handlers.isEmpty())
    }

    @Test fun localStoreJobs() {
        val c = DatabaseClient(ctx, "db", "local")
        val ls = c.localStore
        // With no pending batches, the source is complete as soon as run returns.
        assertTrue(TaskCompletionSource<Any?>().also { D(4, c, it).run() }.task.isComplete)
        // Level 1 is in effect only for the next three calls, so the single "C" log entry must
        // come from them.
        Logger.logLevel = 1
        ClientAction(c, 1).run()
        // Batch 5 is queued, so D(4) registers s under that batch id instead of completing it.
        ls.mutationQueue.batches.add(MutationBatch(5, listOf()))
        val s = TaskCompletionSource<Any?>()
        D(4, c, s).run()
        Logger.logLevel = 2
        assertEquals(listOf(s), c.syncEngine.pendingWritesCallbacks[5])
        assertTrue(ShadowLog.getLogsForTag("C").single().msg.startsWith("The network is disabled."))

        D(5, c, arrayListOf("i1", "i2")).run()
        assertEquals(listOf("i1", "i2"), ls.configuredIndexes)

        val token = ByteString.copyFrom(byteArrayOf(1)).also { D(15, ls, it).run() }
        assertSame(token, ls.mutationQueue.streamToken)

        // Only the second field varies, so the row check shows that the later save of "b1"
        // replaced the earlier one.
        fun meta(v: Int) = BundleMetadata("b1", v, SnapshotVersion(Timestamp(10, 5)), 3, 100)
        val mem = HashMap<Any?, Any?>()
        val m = meta(1)
        D(14, SqlHolder(ls.persistence, BundleCache(10, mem)), m).run()
        assertSame(m, mem["b1"])
        D(14, ls, m).run()
        D(14, ls, meta(2)).run()
        ls.persistence.db.rawQuery("SELECT * FROM bundles", null).use {
            assertTrue(it.count == 1 && it.moveToFirst())
            // The row holds "b1", version 2 from meta(2), the timestamp's 10 and 5, then 3 and
            // 100, in column order.
            assertEquals(listOf("b1", "2", "10", "5", "3", "100"), (0..5).map(it::getString))
        }

        val s3 = TaskCompletionSource<Void>()
        T(23, com.google.firebase.firestore.FirebaseFirestore(ctx, "db", "local"), s3).run()
        assertTrue(s3.task.isSuccessful && s3.task.result == null)
        assertFalse(ctx.getDatabasePath(PersistenceCleaner.name("db", "local")).exists())
    }

    @Test fun userChange() {
        val c = DatabaseClient(ctx, "db", "user")
        val (ls, se) = c.localStore to c.syncEngine
        val (a, b) = User("a") to User("b")
        for ((u, id) in listOf(a to 1, b to 7))
            // User a owns batch 1 and user b owns batch 7, each with one mutation on rooms/<uid>.
            ls.queues[u] = MutationQueue(mutableListOf(MutationBatch(id, listOf(Mutation(DocumentKey("rooms/${u.uid}"))))))
        ls.switchUser(a)
        se.currentUser = a
        val waiting = TaskCompletionSource<Any?>()
        se.pendingWritesCallbacks[1] = mutableListOf(waiting)
        var seen: Set<DocumentKey>? = null
        c.eventManager.queryObservers.add(QueryObserver { seen = it.keys })
        // A distinct User with uid "a" leaves waiting pending, so the job treats it as no change.
        D(8, c, User("a")).run()
        assertFalse(waiting.task.isComplete)
        D(8, c, b).run()
        val e = waiting.task.exception as FirestoreException
        assertEquals(FirestoreErrorCode.CANCELLED to "'waitForPendingWrites' task is cancelled due to User change.", e.code to e.message)
        // nextBatchId is 8, one past b's highest batch id of 7.
        assertTrue(ls.queues[b] === ls.mutationQueue && ls.mutationQueue.nextBatchId == 8)
        // The observer sees keys from both users' queued mutations, rooms/a and rooms/b.
        assertEquals(setOf(DocumentKey("rooms/a"), DocumentKey("rooms/b")), seen)
        val w = se.remoteStore.writeStream
        assertTrue(w.isStarted() && w.status == StreamStatus.OK)
    }

    @Test fun remoteAndEventJobs() {
        val c = DatabaseClient(ctx, "db", "remote")
        var n = 0
        val (l, set) = AsyncEventListener { _, _ -> n++ } to c.eventManager.snapshotsInSyncListeners
        // Adding the listener fires it once immediately, so n is 1.
        D(7, c, l).run()
        assertTrue(n == 1 && l in set)
        D(6, c, l).run()
        assertTrue(set.isEmpty())

        val (o, obs) = QueryObserver {} to c.eventManager.queryObservers
        // A second observer proves that removal takes out only o.
        obs += listOf(o, QueryObserver {})
        T(24, query.ListenerHandle(c), o).run()
        assertFalse(o in obs || obs.isEmpty())

        // Header values are the names prefixed with "v-".
        fun block(vararg h: String) = HeaderBlock(h.map { it.toByteArray() }, h.map { "v-$it".toByteArray() })
        val cb = StreamCallback(WriteStream())
        Logger.logLevel = 1
        D(17, cb, block("date", "content-type")).run()
        D(17, cb, block("content-type")).run()
        Logger.logLevel = 2
        D(17, cb, block("date")).run()
        // Across the three calls exactly one WriteStream entry is logged, and it lists only the
        // date header.
        assertTrue(ShadowLog.getLogsForTag("WriteStream").single().msg.endsWith(") Stream received headers: {date=v-date}"))

        cb.stream.start()
        D(18, cb, StreamStatus.OK).run()
        // Closing a started stream with OK leaves it in the Error state with that OK status kept.
        assertTrue(cb.stream.state == StreamState.Error && cb.stream.status === StreamStatus.OK)
        assertEquals("Can't handle server close on non-started stream!",
            assertThrows(AssertionError::class.java) { D(18, StreamCallback(WatchStream()), StreamStatus(1)).run() }.message)

        val r = RemoteStreamController().apply { enableNetwork() }
        // With the tracker set to 2, a reachable signal leaves the write stream's status unset.
        // After setting 1, the same signal restarts both streams.
        r.onlineStateTracker.e(2)
        D(21, r, REACHABLE).run()
        assertNull(r.writeStream.status)
        r.onlineStateTracker.e(1)
        D(21, r, REACHABLE).run()
        assertTrue(r.networkEnabled && r.onlineStateTracker.a == 1)
        for (s in listOf(r.writeStream, r.watchStream)) assertTrue(s.isStarted() && s.status == StreamStatus.OK)
        // No enableNetwork here, so a reachable signal starts nothing.
        val off = RemoteStreamController()
        D(21, off, REACHABLE).run()
        assertFalse(off.writeStream.isStarted())

        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        // The client c registered one network callback, and terminating it removes that callback.
        assertEquals(1, shadowOf(cm).networkCallbacks.size)
        offMain { Tasks.await(c.terminate()) }
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        // Runnable::run executes callbacks inline. The receiver is registered first so that code
        // 20 has something to unregister.
        val receiver = ConnectivityReceiver(r, Runnable::run)
        ctx.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        D(20, NetworkHolder(ctx, cm), receiver).run()
        assertTrue(shadowOf(ctx).registeredReceivers.none { it.broadcastReceiver === receiver })
    }
}
