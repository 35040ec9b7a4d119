/*
 * Runs one small job per instance, choosing it by the integer taskId and casting target and
 * payload to the types that job expects. The jobs cover Firestore calls that reply through a
 * MethodResult, player update reconciliation and message delivery, sync engine and local store
 * upkeep, print status reporting, bundle and token storage, stream logging, unregistering network
 * callbacks, executor wrappers, delayed main-looper scheduling and a channel message. Apart from
 * what the cast objects hold, no state is kept between runs. A taskId paired with the wrong
 * argument types fails with a ClassCastException at the branch's first cast. Every taskId not
 * matched by 0 through 28, including negative ones, falls to the last branch.
 */
package app.dispatch

import rpc.HeaderBlock
import rpc.HeaderPair
import rpc.StreamStatus

import source.PeriodId

import app.util.PluginUtils

import android.content.Context
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.print.PrintJobInfo
import android.support.v4.media.session.b_2

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.protobuf.ByteString


import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.Random
import java.util.concurrent.Callable

import firestore.FirestoreErrorCode
import firestore.FirestoreException
import firestore.ListenerHandle

import player.DecoderCounters
import player.PlaybackUpdate
import player.PlayerException
import player.PlayerImpl
import player.PlayerMessage
import player.PlaylistTimeline
import player.RemoteStreamController

import local.LocalStoreTask
import local.SqlDatabase
import local.SqlHolder
import local.StartupTask

import remote.HeaderWhitelist
import remote.NetworkStatus
import remote.StreamState

import audio.AudioEventDispatcher
import util.Assertions
import core.AsyncEventListener
import core.ListenerInvoker
import core.SyncHolder
import channel.MethodResult
import support.Logger
import bundle.BundleMetadata
import printing.PrintHolder
import plugin.PluginCleanup
import plugin.PluginState
import sink.AudioConfig
import renderer.AudioRenderer
import renderer.DispatchTask
import renderer.RendererHolder
import hls.MediaChunk
import hls.TrackerHolder
import hls.ViewHolder
import playlist.PlaylistBundle
import stream.StreamCallback
import network.NetworkHolder
import connectivity.ConnectivityCallback
import connectivity.ConnectivityReceiver
import state.StateUtils
import executor.SerialExecutor
import executor.TimedExecutor
import tasks.GatedExecutor
import profile.AsyncHandlers
import profile.InstallTask
import fonts.FontCallback
import webview.JsChannel
import webview.ReplyHandler
import webview.ResultCallback
import collections.CollectionUtils
import model.DocumentKey
import auth.User

/**
 * Runnable that performs one of several small tasks, selected by [taskId],
 * on [target] with [payload].
 */
class TaskDispatcher(
    @JvmField val taskId: Int,
    @JvmField val target: Any?,
    @JvmField val payload: Any?,
) : Runnable {

    /**
     * The three constructor values are read fresh on each run and never changed here, so the
     * branch taken always depends only on taskId; running an instance twice repeats its side
     * effects, such as completing a source or releasing a permit again.
     */
    override fun run() {
        when (taskId) {
            0 -> { // call l() on the Firestore instance and reply
                val plugin = target as FirestoreAppSpec
                val result = payload as MethodResult
                // Tasks.await blocks the calling thread until the task from l() finishes and
                // rethrows its failure; called on the main thread it throws instead, and that
                // exception, like one from getFirestore, ends in the error reply rather than
                // success.
                try {
                    val firestore = FirestoreHelper.getFirestore(plugin)
                    Tasks.await(firestore.l())
                    result.success(null)
                } catch (e: Exception) {
                    PluginUtils.replyWithError(result, e)
                }
            }
            1 -> { // call j() on the Firestore instance, release it and reply
                val plugin = target as FirestoreAppSpec
                val result = payload as MethodResult
                try {
                    val firestore = FirestoreHelper.getFirestore(plugin)
                    Tasks.await(firestore.j())
                    // The instance is released only after j() has completed; if j() or
                    // getFirestore fails, releaseFirestore is skipped and the error is replied
                    // instead.
                    FirestoreHelper.releaseFirestore(firestore)
                    result.success(null)
                } catch (e: Exception) {
                    PluginUtils.replyWithError(result, e)
                }
            }
            2 -> { // PlaybackUpdate
                val impl = target as PlayerImpl
                val playbackUpdate = payload as PlaybackUpdate
                // Acknowledgements are counted down first, and the rest of the update is applied
                // only when the count reaches zero; for example 3 pending with 2 acknowledged
                // leaves 1, so this update just records its discontinuity and waits for a later
                // one.
                impl.pendingOperationAcks -= playbackUpdate.operationAcks
                val pendingAcks = impl.pendingOperationAcks
                // The discontinuity flag and reason stay on impl across updates, so one reported
                // by an earlier, still-waiting update is applied by the update that brings the
                // count to zero.
                if (playbackUpdate.hasDiscontinuity) {
                    impl.pendingDiscontinuityReason = playbackUpdate.discontinuityReason
                    impl.hasPendingDiscontinuity = true
                }
                if (pendingAcks == 0) {
                    val timeline = playbackUpdate.playbackInfo.timeline
                    // Going from a non-empty timeline to an empty one resets the masking window
                    // index to -1 and its position to 0.
                    if (!impl.playbackInfo.timeline.isEmpty() && timeline.isEmpty()) {
                        impl.maskingWindowIndex = -1
                        impl.maskingWindowPositionMs = 0L
                    }
                    if (!timeline.isEmpty()) {
                        val list = (timeline as PlaylistTimeline).timelines.asList()
                        // The new timeline is split per playlist entry; the check requires exactly
                        // one child timeline per entry before each entry's timeline is replaced in
                        // index order.
                        Assertions.checkArgument(list.size == impl.playlist.size)
                        for (i in 0 until list.size) {
                            impl.playlist[i].timeline = list[i]
                        }
                    }
                    var discontinuityWindowStartPositionUs: Long
                    var positionDiscontinuity = false
                    if (impl.hasPendingDiscontinuity) {
                        // Only a changed period or a start position different from the current
                        // position counts as a position discontinuity; same period and same
                        // position leave positionDiscontinuity false.
                        val position = playbackUpdate.playbackInfo.periodId == impl.playbackInfo.periodId &&
                                playbackUpdate.playbackInfo.startPositionUs == impl.playbackInfo.positionUs
                        positionDiscontinuity = !position
                        discontinuityWindowStartPositionUs =
                            if (positionDiscontinuity) {
                                // For an empty timeline or an ad period the start position is used
                                // as is; otherwise the period is filled into impl.period and its
                                // offset in the window is added, so a start of 2,000,000 us in a
                                // period 500,000 us into its window gives 2,500,000.
                                if (timeline.isEmpty() || playbackUpdate.playbackInfo.periodId.isAd()){
                                    playbackUpdate.playbackInfo.startPositionUs
                                }else{
                                    timeline.getPeriodByUid(
                                        playbackUpdate.playbackInfo.periodId.uid, impl.period
                                    )
                                    playbackUpdate.playbackInfo.startPositionUs + impl.period.positionInWindowUs
                                }

                            } else {
                                -9223372036854775807L
                            }
                    } else {
                        discontinuityWindowStartPositionUs = -9223372036854775807L
                    }
                    // The flag is cleared before updatePlaybackInfo, so the next update starts
                    // without a pending discontinuity unless it reports its own.
                    impl.hasPendingDiscontinuity = false
                    impl.updatePlaybackInfo(
                        playbackUpdate.playbackInfo,
                        1,
                        positionDiscontinuity,
                        impl.pendingDiscontinuityReason,
                        discontinuityWindowStartPositionUs,
                        -1, false
                    )
                }


            }
            3 -> { // PlayerMessage
                val message = payload as PlayerMessage
                try {
                    synchronized(message) {}
                    // The message is marked processed in the finally block whether or not the
                    // handler throws; a PlayerException is logged and rethrown wrapped in a
                    // RuntimeException, so it leaves run.
                    try {
                        message.target.handleMessage(message.type, message.payload)
                    } finally {
                        message.markAsProcessed(true)
                    }
                } catch (e: PlayerException) {
                    Assertions.logError(
                        "ExoPlayerImplInternal",
                        "Unexpected error delivering message on external thread.",
                        e
                    )
                    throw RuntimeException(e)
                }
            }
            4 -> { // complete the source once pending writes are done
                val holder = target as SyncHolder
                val syncEngine = holder.syncEngine
                // With the network disabled only a warning is logged; the source is still handled
                // below.
                if (!syncEngine.remoteStore.networkEnabled) {
                    Logger.log(1,
                        "C",
                        "The network is disabled. The task returned by 'awaitPendingWrites()' will not complete until the network is enabled."
                    )
                }
                val lastOutstandingWriteId = syncEngine.localStore.mutationQueue.highestUnacknowledgedBatchId()
                val source = payload as TaskCompletionSource<Any?>
                // For -1 the source completes at once; any other id queues the source under that
                // id, for example 7, next to other sources already waiting on 7, and a credential
                // change in the user branch fails all queued sources.
                if (lastOutstandingWriteId == -1) {
                    source.setResult(null)
                } else {
                    syncEngine.pendingWritesCallbacks.getOrPut(lastOutstandingWriteId) { mutableListOf() }.add(source)
                }
                return
            }
            5 -> { // configure indexes
                val holder = target as SyncHolder
                val localStore = holder.localStore
                // The index list is handed to LocalStoreTask and runs inside one persistence
                // transaction named "Configure indexes".
                val task = LocalStoreTask(localStore, payload as ArrayList<*>, 1)
                localStore.persistence.runTransaction("Configure indexes", task)
                return
            }
            // Removing a handle that was never added leaves the HashSet unchanged.
            6 -> { // remove a listener
                ((target as SyncHolder).eventManager.snapshotsInSyncListeners as HashSet<Any?>)
                    .remove(payload as ListenerHandle)
                return
            }
            7 -> { // add a listener and notify it once
                val holder = target as SyncHolder
                val listeners = holder.eventManager.snapshotsInSyncListeners as HashSet<Any?>
                val listener = payload as AsyncEventListener
                // The listener is added before it is notified, and onEvent runs right away on this
                // thread with two nulls; adding the same listener twice keeps one set entry but
                // notifies it again.
                listeners.add(listener)
                listener.onEvent(null, null)
                return
            }
            8 -> { // credential change
                val holder = target as SyncHolder
                // b_2.N receives the message and whether syncEngine is set, before syncEngine is
                // used below.
                b_2.N(
                    "SyncEngine not yet initialized",
                    holder.syncEngine != null
                )
                val user = payload as User
                Logger.log(
                    1,
                    "FirestoreClient",
                    "Credential changed. Current user: %s",
                    user.uid
                )
                val syncEngine = holder.syncEngine
                // The user is stored even when equal to the current one; the local-store work
                // below runs only for a different user, while the stream restart further down runs
                // in both cases when the network is enabled.
                val unchanged = syncEngine.currentUser.equals(user)
                syncEngine.currentUser = user
                if (!unchanged) {
                    // Every queued awaitPendingWrites source fails with CANCELLED, then the map is
                    // cleared so none of them is touched again.
                    val pendingWrites = syncEngine.pendingWritesCallbacks
                    val entrySetIterator = pendingWrites.entries.iterator()
                    while (entrySetIterator.hasNext()) {
                        for (source in entrySetIterator.next().value) {
                            source.setException(
                                FirestoreException(
                                    "'waitForPendingWrites' task is cancelled due to User change.",
                                    FirestoreErrorCode.CANCELLED
                                )
                            )
                        }
                    }
                    pendingWrites.clear()
                    val localStore = syncEngine.localStore
                    // Batches are read before and after switchUser and the keys of both sets'
                    // mutations are gathered, so documents written by the old user and by the new
                    // user are both refreshed in the emitted snapshots.
                    val oldBatches = localStore.mutationQueue.allMutationBatches()
                    localStore.switchUser(user)
                    val startIndexManager = StartupTask(localStore, 0)
                    val persistence = localStore.persistence
                    // The index manager is started before the mutation queue, each in its own
                    // transaction, and newBatches is read only after both.
                    persistence.runTransaction("Start IndexManager", startIndexManager)
                    persistence.runTransaction("Start MutationQueue", StartupTask(localStore, 1))
                    val newBatches = localStore.mutationQueue.allMutationBatches()
                    // insert returns the set that is reassigned on each step, starting from the
                    // empty key set.
                    var changedKeys = DocumentKey.emptyKeySet
                    for (batches in Arrays.asList(oldBatches, newBatches)) {
                        for (batch in batches) {
                            for (mutation in batch.mutations) {
                                changedKeys = changedKeys.insert(mutation.key)
                            }
                        }
                    }
                    syncEngine.emitNewSnapshots(localStore.localDocuments.getDocuments(changedKeys), null)
                }
                val remoteStore = syncEngine.remoteStore
                // networkEnabled is set false before disableNetworkInternal, both streams are
                // stopped, and enableNetwork runs last; with the network already disabled nothing
                // is restarted.
                if (remoteStore.networkEnabled) {
                    Logger.log(1, "RemoteStore", "Restarting streams for new credential.")
                    remoteStore.networkEnabled = false
                    remoteStore.disableNetworkInternal()
                    remoteStore.onlineStateTracker.e(1)
                    remoteStore.writeStream.stop()
                    remoteStore.watchStream.stop()
                    remoteStore.enableNetwork()
                }
                return
            }
            9 -> { // PrintJobStateMonitor
                val holder = target as PrintHolder
                val printJob = holder.printJob
                // A missing print job is treated as failed, so it reports "Unable to print".
                val state = if (printJob == null)
                    PrintJobInfo.STATE_FAILED
                else
                    printJob.getInfo().getState()
                val ctx = payload as BooleanArray
                val plugin = holder.plugin
                // Completed reports success and canceled reports failure with no message; these
                // and the failed case each clear ctx[0], while any other state reports nothing and
                // leaves ctx[0] unchanged.
                if (state == PrintJobInfo.STATE_COMPLETED) {
                    plugin.reportPrintResult(holder, true, null)
                    ctx[0] = false
                } else if (state == PrintJobInfo.STATE_CANCELED) {
                    plugin.reportPrintResult(holder, false, null)
                    ctx[0] = false
                } else if (state == PrintJobInfo.STATE_FAILED) {
                    plugin.reportPrintResult(holder, false, "Unable to print")
                    ctx[0] = false
                }
                return
            }
            10 -> { // PrintStatusFallback
                val holder = target as PrintHolder
                val printJob = holder.printJob
                // completed is false when there is no print job; the exception's message, possibly
                // null, is reported with it.
                val completed = printJob != null && printJob.isCompleted()
                val message = (payload as Exception).message
                holder.plugin.reportPrintResult(holder, completed, message)
                return
            }
            11 -> { // clean up, complete the source and reset
                val holder = target as PluginState
                // The order is cleanup first, then completing the source with null, and reset
                // last.
                PluginCleanup.clear()
                (payload as TaskCompletionSource<Any?>).setResult(null)
                holder.reset()
                return
            }
            12 -> {
                // Runs drainPending, which needs target to be an AudioEventDispatcher and payload
                // DecoderCounters.
                drainPending()
                return
            }
            13 -> { // post the audio config to the event dispatcher's handler
                val audioConfig = payload as AudioConfig
                val dispatcher = ((target as RendererHolder).renderer as AudioRenderer).eventDispatcher
                val handler = dispatcher.handler
                // Nothing is posted when the dispatcher has no handler; otherwise the config runs
                // later on that handler's thread inside a DispatchTask built with 2.
                handler?.post(DispatchTask(dispatcher, audioConfig, 2))
                return
            }
            14 -> { // SqlHolderLoadBundle
                val holder = target as SqlHolder
                val bundleCache = holder.bundleCache
                val bundle = payload as BundleMetadata
                // For kind 10 the value is a map and the bundle replaces any entry with the same
                // bundleId; otherwise the row is written with INSERT OR REPLACE, the create time
                // split into seconds and nanos columns.
                if (bundleCache.kind == 10) {
                    (bundleCache.value as HashMap<Any?, Any?>)[bundle.bundleId] = bundle
                } else {
                    val database = bundleCache.value as SqlDatabase
                    database.execute(
                        "INSERT OR REPLACE INTO bundles (bundle_id, schema_version, create_time_seconds, create_time_nanos, total_documents, total_bytes) VALUES (?, ?, ?, ?, ?, ?)",
                        arrayOf<Any?>(
                            bundle.bundleId,
                            bundle.schemaVersion,
                            bundle.createTime.timestamp.seconds,
                            bundle.createTime.timestamp.nanos,
                            bundle.totalDocuments,
                            bundle.totalBytes
                        )
                    )
                }
                return
            }
            15 -> { // store the last stream token
                val holder = target as SqlHolder
                // The token bytes are stored as given by the mutation queue's setLastStreamToken.
                holder.mutationQueue.setLastStreamToken(payload as ByteString)
                return
            }
            16 -> { // invalidate the playlist bundle of a chunk
                val holder = target as ViewHolder
                // The chunk's playlistUrl selects the bundle in the tracker state, and invalidate
                // is called on it with true.
                val bundle = (holder.chunkSource.playlistTracker as TrackerHolder).state
                    .bundles[(payload as MediaChunk).playlistUrl] as PlaylistBundle
                bundle.invalidate(true)
                return
            }
            17 -> { // StreamHeader
                val holder = target as StreamCallback
                // All header work, including decoding names, is skipped unless debug logging is
                // on.
                if (Logger.isDebugEnabled()) {
                    val headers = HashMap<String, String?>()
                    val msg = payload as HeaderBlock
                    val headerNames: Set<String>
                    // Names are decoded from bytes as ISO-8859-1 into a set, so a repeated header
                    // name is looked up once; only names whose English-locale lowercase form is in
                    // HeaderWhitelist.names are read, with the ASCII marshaller.
                    if (msg.size == 0) {
                        headerNames = Collections.emptySet()
                    } else {
                        val headerNamesSet = HashSet<String>(msg.size)
                        var i = 0
                        while (i < msg.size) {
                            headerNamesSet.add(String(msg.nameAt(i), Charsets.ISO_8859_1))
                            i++
                        }
                        headerNames = Collections.unmodifiableSet(headerNamesSet)
                    }
                    for (headerName in headerNames) {
                        if (HeaderWhitelist.names.contains(headerName
                                .lowercase(Locale.ENGLISH))
                        ) {
                            val marshaller = HeaderBlock.asciiMarshaller
                            headers[headerName] = msg.get(HeaderPair(headerName,
                                marshaller)) as String?
                        }
                    }

                    // A line is logged only when at least one listed header was found, tagged with
                    // the stream's class name and its identity hash in hex.
                    if (!headers.isEmpty()) {
                        val stream = holder.stream
                        Logger.log(
                            1,
                            stream.javaClass.simpleName,
                            "(%x) Stream received headers: %s",
                            System.identityHashCode(stream),
                            headers
                        )
                    }
                }
                return
            }
            18 -> { // StreamStatus
                val holder = target as StreamCallback
                val status = payload as StreamStatus
                // An ok status is logged at level 1 and any other at level 2; in both cases the
                // stream is then closed with StreamState.Error and the status.
                val ok = status.isOk()
                val stream = holder.stream
                if (ok) {
                    Logger.log(1, stream.javaClass.simpleName, "(%x) Stream closed.", System.identityHashCode(stream))
                } else {
                    Logger.log(
                        2,
                        stream.javaClass.simpleName,
                        "(%x) Stream closed with status: %s.",
                        System.identityHashCode(stream),
                        status
                    )
                }
                // b_2.N receives the message and whether the stream has started, before close is
                // called.
                b_2.N("Can't handle server close on non-started stream!", stream.isStarted())
                stream.close(StreamState.Error, status)
                return
            }
            19 -> { // NetworkCallback
                val manager = (target as NetworkHolder).manager as ConnectivityManager
                // The ConnectivityCallback must be the one registered on this manager;
                // ConnectivityManager rejects one it does not know.
                manager.unregisterNetworkCallback(payload as ConnectivityCallback)
                return
            }
            20 -> { // ConnectivityReceiver
                val context = (target as NetworkHolder).context as Context
                // Context.unregisterReceiver throws IllegalArgumentException for a receiver that
                // is not registered.
                context.unregisterReceiver(payload as ConnectivityReceiver)
                return
            }
            21 -> { // restart streams on a reachability change
                val controller = target as RemoteStreamController
                val status = payload as NetworkStatus
                val reachable =
                    status == NetworkStatus.REACHABLE
                val tracker = controller.onlineStateTracker
                // Streams restart only when the network is enabled and the status does not match
                // the tracker: REACHABLE with tracker.a in state 2 skips, UNREACHABLE with state 3
                // skips, and any other combination, such as REACHABLE with state 3, restarts.
                if ((!reachable || !StateUtils.isState(tracker.a, 2)) &&
                    ((status != NetworkStatus.UNREACHABLE || !StateUtils.isState(tracker.a, 3)) && controller.networkEnabled)
                ) {
                    Logger.log(1,
                        "RemoteStore",
                        "Restarting streams for network reachability change."
                    )
                    // Same restart order as the credential branch: flag off, disable,
                    // tracker.e(1), stop both streams, enable.
                    controller.networkEnabled = false
                    controller.disableNetworkInternal()
                    tracker.e(1)
                    controller.writeStream.stop()
                    controller.watchStream.stop()
                    controller.enableNetwork()
                }
                return
            }
            22 -> { // load a playlist
                val holder = target as PlaylistBundle
                // loadPending is cleared before loading starts, then the Uri from payload is
                // loaded.
                holder.loadPending = false
                holder.loadPlaylist(payload as Uri)
                return
            }
            23 -> { // CompletionSource
                val source = target as TaskCompletionSource<Any?>
                try {
                    // The callable's value or exception completes the source.
                    source.setResult((payload as Callable<*>).call())
                } catch (e: Exception) {
                    source.setException(e)
                }
                return
            }
            24 -> { // run, then release the semaphore
                val executor = target as SerialExecutor
                try {
                    (payload as Runnable).run()
                } finally {
                    // The permit is given back even if the runnable throws.
                    executor.semaphore.release()
                }
                return
            }
            25 -> { // record the run time, then run
                val executor = target as TimedExecutor
                // The time is taken before the runnable runs, so it records the start even when
                // run throws.
                executor.lastRunMs = Date().time
                (payload as Runnable).run()
                return
            }
            26 -> { // run, then release the permit
                val executor = target as GatedExecutor
                try {
                    (payload as Runnable).run()
                } finally {
                    // The permit is released in finally, so a throwing runnable still frees it.
                    executor.permits.release()
                }
                return
            }
            27 -> { // ProfileInstaller
                // The handler uses the main looper in both cases; from API 28 it comes from
                // AsyncHandlers.createAsync, before that it is a plain Handler.
                val handler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    AsyncHandlers.createAsync(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                // nextInt(1000) gives 0 to 999, so the InstallTask starts 5000 to 5999 ms later.
                val startDelayMs = 5000 + Random().nextInt(1000)
                handler.postDelayed(InstallTask(payload as Context, 0), startDelayMs.toLong())
                return
            }
            28 -> { // pass the typeface on
                (target as FontCallback).onTypefaceReady(payload as Typeface)
                return
            }
            else -> { // JavaScriptChannel-postMessage
                // The message goes out as a two-element list of the channel and the string under
                // the fixed channel name, with the registrar's messenger and codec; the reply goes
                // to a ReplyHandler wrapping a ResultCallback.
                val callback = ResultCallback(0)
                val channel = target as JsChannel
                val methodName =
                    "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage"
                val api = channel.api
                val msg = payload as String
                val registrar = api.registrar
                NetworkHolder(
                    registrar.messenger,
                    methodName,
                    registrar.codec(),
                    null,
                    12
                ).send(CollectionUtils.listOf(arrayOf<Any?>(channel, msg)), ReplyHandler(callback, 11))
                return
            }
        }
    }

    /** Syncs on the counters, then sends event 1013 to the analytics collector. */
    private fun drainPending() {
        val dispatcher = target as AudioEventDispatcher
        val counters = payload as DecoderCounters
        synchronized(counters) {}
        // The event time is generated for the period tracker's reading period, cast to PeriodId,
        // and sent as event 1013 with a ListenerInvoker built with 25.
        val listener = dispatcher.listener
        val collector = listener.player.analyticsCollector
        collector.sendEvent(
            collector.generateEventTime(collector.periodTracker.readingPeriod as PeriodId),
            1013, ListenerInvoker(25)
        )
    }
}
