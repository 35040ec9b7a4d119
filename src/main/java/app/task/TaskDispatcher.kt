/*
 * Runs one of many small jobs as a Runnable, chosen in run() by the integer kind fixed at
 * construction. The two operand fields carry the job's inputs, and each handler casts them to the
 * types it expects. The jobs cover handling and answering RTSP messages, writing bytes to a socket
 * stream, pushing video size and format updates to a player and its analytics, session
 * bookkeeping, saving and loading App Check tokens, checking Play services availability, wiring
 * deferred providers, running tasks on pooled threads, and Firestore plugin work. Most plugin jobs
 * block on a Task and then complete a TaskCompletionSource or ResultCallback, so callers get
 * results through those objects rather than from run().
 */
package app.task

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.util.Log
import android.view.ViewGroup
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.internal.ApiExceptionMapper
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.Callable
import org.json.JSONException
import org.json.JSONObject
import analytics.EventTime
import app.util.PluginUtils
import appcheck.AppCheckManager
import appcheck.StoredToken
import appcheck.TokenStorage
import availability.Availability
import availability.AvailabilityChecker
import bindings.StoreApp
import bindings.StorePlugin
import callback.ResponseCallback
import clients.CallbackRegistry
import collect.ArrayFixedList
import collect.ArrayFixedMap
import collect.FixedList
import collect.ListBuilder
import common.MalformedDataException
import common.MediaFormat
import common.VideoDimensions
import concurrent.PriorityThreadFactory
import core.ClientAction
import core.DatabaseClient
import core.IndexedEvent
import enums.Ordinals
import events.EventInvocation
import executor.BoundedExecutor
import extractor.SeekIndex
import futures.BaseFuture
import headers.HeaderBuilder
import inject.DeferredProvider
import inject.LazyCollection
import logging.Logger
import media.PeriodId
import media.ProgressivePeriod
import observe.IntObserver
import persistence.PersistenceCleaner
import player.DecoderCounters
import player.VideoSizeEvent
import plugin.AppPlugin
import plugin.ResultCallback
import provider.ValueProvider
import query.ListenerHandle
import query.QueryObserver
import query.StoreException
import session.Binding
import session.SessionEntry
import session.SessionRegistry
import strings.StringParts
import text.LineJoiner
import transition.ActivityHost
import transition.ContainerTransition
import ui.DelegateCallback
import ui.DialogDelegate
import util.Checks
import util.Conversions
import util.Counter
import util.ValueConsumer
import verification.VerificationApi
import verification.VerificationClient
import video.VideoEventRelay
import apps.AppInstance

/**
 * The kind is fixed when the object is built, so whoever creates it must pass operands whose
 * runtime types match the casts in the matching handler; a mismatch fails with ClassCastException
 * when run() executes.
 */
class TaskDispatcher : Runnable {
    /**
     * Kinds 0 through 28 each map to a named handler in run(); any other value falls through to
     * awaitFirstClientAction.
     */
    val kind: Int
    /**
     * primary and secondary are typed Any? because their meaning depends on kind; for example kind
     * 12 expects a Context and a TaskCompletionSource.
     */
    val primary: Any?
    val secondary: Any?

    constructor(kind: Int, primary: Any?, secondary: Any?) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }
    /**
     * The third argument is accepted but not stored; only primary and secondary are kept, with the
     * kind taken from the last parameter.
     */
    constructor(primary: Any?, secondary: Any?, third: Any?, kind: Int) : this(kind, primary, secondary)
    /**
     * Fixes kind 12, so run() checks Play services availability for this Context and completes the
     * given source.
     */
    constructor(primary: Context, secondary: TaskCompletionSource<*>) : this(12, primary, secondary)

    /**
     * No handler returns a value; each reports through a callback, a completion source or shared
     * state held by its operands.
     */
    override fun run() {
        when (kind) {
            0 -> handleMessage()
            1 -> writeMessage()
            2 -> acceptValue()
            3 -> deliverSeekIndex()
            4 -> updateVideoSize()
            5 -> updateVideoFormat()
            6 -> flushPending()
            7 -> attachBinding()
            8 -> updateQueue()
            9 -> restoreToken()
            10 -> storeToken()
            11 -> endContainerTransition()
            12 -> reportPlayServicesStatus()
            13 -> removeFromRegistry()
            14 -> registerDialogCallback()
            15 -> provideResult()
            16 -> addToList()
            17 -> runWithPriority()
            18 -> callAndComplete()
            19 -> runAndRelease()
            20 -> resetCaches()
            21 -> deliverValue()
            22 -> closeHandle()
            23 -> terminateFirestore()
            24 -> unregisterListener()
            25 -> awaitStoreOperation()
            26 -> awaitSecondClientAction()
            27 -> setLogging()
            28 -> clearAllInstances()
            else -> awaitFirstClientAction()
        }
    }

    // Handles a received RTSP message: responses complete their pending request, requests are refused
    private fun handleMessage() {
        // The message is a list of text lines: the start line first, then header lines, an empty
        // line, and the body lines.
        val callback = primary as ResponseCallback
        val message = secondary as FixedList<String>
        val client = callback.client as StreamClient
        val statusPattern = MessageUtil.statusLinePattern
        // Whether the first line matches the status-line pattern decides if the message is a
        // response to one of our requests or a request sent to us.
        val isResponse = statusPattern.matcher(message[0]).matches()
        val messenger = client.messenger
        if (isResponse) {
            // A fresh matcher is needed because groups are read only after matches() succeeds;
            // group(1) is parsed as the numeric status code.
            val statusMatcher = statusPattern.matcher(message[0])
            Checks.checkArgument(statusMatcher.matches())
            val statusCode = Integer.parseInt(statusMatcher.group(1)!!)
            val bodyStart = message.indexOf("")
            Checks.checkArgument(bodyStart > 0)
            val lines = message.subList(1, bodyStart)
            val builder = HeaderBuilder(1)
            builder.addLines(lines)
            val headers = MessageHeaders(builder)
            val body = LineJoiner(MessageUtil.lineBreak, 0).join(message.subList(bodyStart + 1, message.size))
            // CSeq ties this response to the request that was sent; a response whose CSeq has no
            // pending entry is dropped by the early return below.
            val cseq = Integer.parseInt(headers.value("CSeq")!!)
            val pendingRequests = client.pendingRequests
            val responseInfo = pendingRequests.get(cseq) ?: return
            // The entry is removed before handling, so a second response with the same CSeq finds
            // nothing and is ignored.
            pendingRequests.remove(cseq)
            val relay = client.relay
            val method = responseInfo.method
            // Every branch inside either returns or throws; only MalformedDataException and
            // IllegalArgumentException are caught, stored as error and reported as a stream error
            // at the end, while other exceptions leave run().
            val error: Exception = try {
                if (statusCode != 200) {
                    when (statusCode) {
                        // A 401 is retried once: only with credentials and when no retry has been
                        // made yet, otherwise it is reported as an error.
                        401 -> {
                            if (client.credentials != null && !client.authRequested) {
                                val authHeaders = headers.values.getAll(MessageHeaders.canonicalName("WWW-Authenticate"))
                                if (authHeaders.isEmpty()) {
                                    throw MalformedDataException.create("Missing WWW-Authenticate header in a 401 response.", null)
                                }
                                // the first header with scheme 2 wins, otherwise the last one is kept
                                for (header in authHeaders) {
                                    val info = MessageUtil.parseAuthenticate(header)
                                    client.authenticationInfo = info
                                    if (info.scheme == 2) break
                                }
                                // The last request is resent now that authenticationInfo is set;
                                // authRequested then makes a second 401 go to the error path
                                // instead of looping.
                                messenger.resendLast()
                                client.authRequested = true
                                return
                            }
                            // The error text is the method name followed by the status, such as
                            // "<name> 401".
                            val messageLine = "${MessageUtil.methodName(method)} $statusCode"
                            StreamClient.reportError(client, StreamException(messageLine))
                            return
                        }
                        461 -> {
                            val messageLine = "${MessageUtil.methodName(method)} $statusCode"
                            // Transport is read from the headers of the request that was sent, not
                            // from the response.
                            val transport = responseInfo.headers.value("Transport")!!
                            // A 461 for method 10 whose requested transport lacks "TCP" is
                            // reported as UdpTransportException; every other 461 becomes a plain
                            // StreamException.
                            StreamClient.reportError(
                                client,
                                if (method == 10 && !transport.contains("TCP")) UdpTransportException(messageLine) else StreamException(messageLine)
                            )
                            return
                        }
                        301, 302 -> {
                            // A redirect drops the client back to state 0 unless it is at -1; the
                            // new URI is stored without its user info, credentials come from that
                            // user info, and a method 2 request with Accept: application/sdp is
                            // sent to it.
                            if (client.state != -1) {
                                client.state = 0
                            }
                            val location = headers.value("Location")
                            if (location == null) {
                                relay.reportFailure("Redirection without new location.", null)
                                return
                            }
                            val locationUri = Uri.parse(location)
                            client.uri = MessageUtil.stripUserInfo(locationUri)
                            client.credentials = MessageUtil.parseUserInfo(locationUri)
                            messenger.send(messenger.buildRequest(2, client.sessionId, ArrayFixedMap.create(1, arrayOf("Accept", "application/sdp"), null), client.uri))
                            return
                        }
                        else -> {
                            val messageLine = "${MessageUtil.methodName(method)} $statusCode"
                            StreamClient.reportError(client, StreamException(messageLine))
                            return
                        }
                    }
                }
                // For status 200 the follow-up depends on the method of the original request;
                // methods 1, 3, 7, 8, 9, 11 and 12 need no follow-up.
                when (method) {
                    1, 3, 7, 8, 9, 11, 12 -> return
                    2 -> {
                        // The body is parsed as SDP and handed to the callback together with the
                        // response headers.
                        callback.onDescribeResponse(ResponseCallback(2, headers, SdpParser.parse(body)))
                        return
                    }
                    4 -> {
                        // The Public header lists the server's methods. When a keep-alive already
                        // exists nothing more is sent; an empty list is treated as allowing method
                        // 2, and a non-empty list without 2 is a failure.
                        val publicMethods = FixedList.copyOf(MessageUtil.parsePublicHeader(headers.value("Public")))
                        if (client.keepAlive != null) {
                            return
                        }
                        if (!publicMethods.isEmpty() && !publicMethods.contains(2)) {
                            relay.reportFailure("DESCRIBE not supported.", null)
                            return
                        }
                        messenger.send(messenger.buildRequest(2, client.sessionId, ArrayFixedMap.create(1, arrayOf("Accept", "application/sdp"), null), client.uri))
                        return
                    }
                    5 -> {
                        callback.onPauseResponse()
                        return
                    }
                    6 -> {
                        // A missing Range gives SessionTiming.DEFAULT, and a missing or malformed
                        // RTP-Info gives an empty track list, so playback can still start.
                        val rangeStr = headers.value("Range")
                        val range = if (rangeStr == null) SessionTiming.DEFAULT else SessionTiming.parse(rangeStr)
                        val trackTimings = try {
                            val rtpInfoStr = headers.value("RTP-Info")
                            if (rtpInfoStr == null) ArrayFixedList.EMPTY else TrackTiming.parse(client.uri, rtpInfoStr)
                        } catch (e: MalformedDataException) {
                            ArrayFixedList.EMPTY
                        }
                        val trackTimingList = FixedList.copyOf(trackTimings)
                        val state = client.state
                        // The client must be in state 1 or 2, and it moves to 2.
                        Checks.checkState(state == 1 || state == 2)
                        client.state = 2
                        if (client.keepAlive == null) {
                            // The keep-alive period is half the session timeout, so a 60000 ms
                            // timeout gives a post every 30000 ms; the keep-alive is created only
                            // once, and its started flag keeps it from being posted twice.
                            val interval = client.sessionTimeoutMs / 2L
                            val hb = KeepAlive(client, interval)
                            client.keepAlive = hb
                            if (!hb.started) {
                                hb.started = true
                                hb.handler.postDelayed(hb, interval)
                            }
                        }
                        // The pending seek position is reset to TIME_UNSET before playback start is
                        // reported.
                        client.pendingSeekPositionUs = StreamClient.TIME_UNSET
                        client.playbackListener.onPlaybackStarted(Conversions.millisToMicros(range.startTimeMs), trackTimingList)
                        return
                    }
                    10 -> {
                        // Both Session and Transport are required; the session header supplies the
                        // session id used by later requests and the timeout that sets the
                        // keep-alive period above.
                        val sessionHeader = headers.value("Session")
                        val transport = headers.value("Transport")
                        if (sessionHeader == null || transport == null) {
                            throw MalformedDataException.create("Missing mandatory session or transport header", null)
                        }
                        val sessionInfo = MessageUtil.parseSessionHeader(sessionHeader)
                        // The state must not be -1 and moves to 1 before continueSetup sends the
                        // next step.
                        Checks.checkState(client.state != -1)
                        client.state = 1
                        client.sessionId = sessionInfo.sessionId
                        client.sessionTimeoutMs = sessionInfo.timeoutMs
                        client.continueSetup()
                        return
                    }
                    else -> throw IllegalStateException()
                }
            } catch (e: MalformedDataException) {
                e
            } catch (e: IllegalArgumentException) {
                e
            }
            // Reached only when a branch threw one of the two caught exceptions.
            StreamClient.reportError(client, StreamException(error))
        } else {
            // incoming requests are answered with 405 Method Not Allowed
            val requestMatcher = MessageUtil.requestLinePattern.matcher(message[0])
            // The method, URI and body are parsed only to check that the request is well formed;
            // the reply needs only the request's CSeq.
            Checks.checkArgument(requestMatcher.matches())
            MessageUtil.parseMethod(requestMatcher.group(1)!!)
            Uri.parse(requestMatcher.group(2)!!)
            val bodyStart = message.indexOf("")
            Checks.checkArgument(bodyStart > 0)
            val lines = message.subList(1, bodyStart)
            val builder = HeaderBuilder(1)
            builder.addLines(lines)
            val headers = MessageHeaders(builder)
            LineJoiner(MessageUtil.lineBreak, 0).join(message.subList(bodyStart + 1, message.size))
            val cseq = Integer.parseInt(headers.value("CSeq")!!)
            val owner = messenger.extra as StreamClient
            // The reply carries the owner's user agent, the request's CSeq and the current session
            // id, with status 405 and an empty body.
            val responseHeaders = MessageHeaders(HeaderBuilder(owner.userAgent, cseq, owner.sessionId))
            val response = Messenger(405, responseHeaders, "")
            val sentHeaders = response.headers as MessageHeaders
            Checks.checkArgument(sentHeaders.value("CSeq") != null)
            val responseLines = ListBuilder(4)
            val status = response.number
            // Status codes missing from this table throw IllegalArgumentException; here the status
            // is always 405.
            val reason = when (status) {
                200 -> "OK"
                461 -> "Unsupported Transport"
                500 -> "Internal Server Error"
                505 -> "RTSP Version Not Supported"
                301 -> "Move Permanently"
                302 -> "Move Temporarily"
                400 -> "Bad Request"
                401 -> "Unauthorized"
                404 -> "Not Found"
                405 -> "Method Not Allowed"
                454 -> "Session Not Found"
                455 -> "Method Not Valid In This State"
                456 -> "Header Field Not Valid"
                457 -> "Invalid Range"
                else -> throw IllegalArgumentException()
            }
            // The wire form is a status line, one "Name: value" line per header value (a name with
            // two values gives two lines), an empty line, then the body; Locale.US keeps the
            // formatting the same whatever the device locale.
            responseLines.add("RTSP/1.0 $status $reason")
            val headerMap = sentHeaders.values
            val names = headerMap.map.keys.unmodifiableIterator()
            while (names.hasNext()) {
                val name = names.next()
                val headerValues = headerMap.getAll(name)
                for (i in 0 until headerValues.size) {
                    responseLines.add(String.format(Locale.US, "%s: %s", name, headerValues.get(i)))
                }
            }
            responseLines.add("")
            responseLines.add(response.extra as String)
            owner.connection.send(responseLines.build())
            // The counter never goes backwards: with number 3 and an incoming CSeq of 7 it becomes
            // max(3, 8) = 8.
            messenger.number = Math.max(messenger.number, cseq + 1)
        }
    }

    private fun writeMessage() {
        val writer = primary as MessageWriter
        val data = secondary as ByteArray
        try {
            // A failed write is passed to the channel callback only while the channel is open, so
            // write errors after close are dropped.
            writer.output.write(data)
        } catch (e: Exception) {
            if (!writer.channel.closed) {
                writer.channel.callback.onSendingFailed(e)
            }
        }
    }

    private fun acceptValue() {
        val consumer = primary as ValueConsumer<Any?>
        // The value is passed unchanged, including null.
        consumer.accept(secondary)
    }

    private fun deliverSeekIndex() {
        val callback = primary as ProgressivePeriod
        val payload = secondary as SeekIndex
        // Hands the loaded seek index to the progressive period.
        callback.applySeekIndex(payload)
    }

    private fun updateVideoSize() {
        val handler = primary as VideoEventRelay
        val currentState = secondary as VideoDimensions
        val currentSource = handler.listener
        // The size is stored on the player before the event goes out, so listeners that read the
        // player during event 25 see the new value.
        currentSource.player.videoSize = currentState
        val message = VideoSizeEvent(currentState)
        currentSource.player.listeners.sendEvent(25, message)
    }

    private fun updateVideoFormat() {
        val handler = primary as VideoEventRelay
        val newFormat = secondary as MediaFormat
        val currentSource = handler.listener
        // The new format is stored first, then analytics gets event 1017 stamped with the event
        // time of the period being read.
        currentSource.player.videoFormat = newFormat
        val analytics = currentSource.player.analytics
        val eventTime = analytics.readingEventTime()
        analytics.sendEvent(eventTime, 1017, IndexedEvent(27))
    }

    private fun flushPending() {
        val handler = primary as VideoEventRelay
        val counters = secondary as DecoderCounters
        // Entering and leaving the counters' monitor makes this thread wait for any thread holding
        // it and see the writes it made under that lock before the counters are reported.
        synchronized(counters) {}
        val currentChannel = handler.listener
        val player = currentChannel.player
        val analytics = player.analytics
        // The event time is taken for the analytics queue's reading period; the video format is
        // cleared only after event 1020 has been sent.
        val eventTime: EventTime = analytics.eventTimeFor(analytics.periodQueue.readingPeriod as PeriodId)
        analytics.sendEvent(eventTime, 1020, EventInvocation(eventTime, counters, 25))
        player.videoFormat = null
    }

    private fun attachBinding() {
        val controller = primary as SessionEntry
        val token = secondary as Binding
        // onAttach runs before the binding is stored and onBound after, so onBound sees the entry
        // already bound.
        token.onAttach.run()
        controller.binding = token
        controller.onBound.run()
    }

    private fun updateQueue() {
        val session = primary as SessionRegistry
        val targetController = secondary as SessionEntry
        // The whole update runs under the registry lock. The active set is copied before the
        // target is added, so the loop refreshes the entries that were active before while the
        // target is refreshed once on its own.
        synchronized(session) {
            val originalRecent = HashSet(session.active)
            session.pending.remove(targetController)
            session.active.add(targetController)
            val binding = targetController.binding
            val relay = binding?.relay
            // A key is removed from byKey only when a binding exists with a non-null key but has
            // no relay or an inactive target; an entry with no binding removes nothing.
            if (binding == null || relay == null || !relay.target.isActive()) {
                if (targetController.binding?.key() != null) {
                    session.byKey.remove(targetController.binding?.key())
                }
            }
            session.refresh(targetController)
            for (entry in originalRecent) {
                session.refresh(entry)
            }
        }
    }

    // Loads the stored App Check token into the manager's cache
    private fun restoreToken() {
        val storageHelper = primary as AppCheckManager
        val tag = TokenStorage.log.tag
        val prefsManager = storageHelper.storage.preferences
        // Both preference values must be present; if either is missing no token is loaded, but the
        // completion source is still resolved.
        val tokenTypeString = prefsManager.get().getString("com.google.firebase.appcheck.TOKEN_TYPE", null)
        val tokenString = prefsManager.get().getString("com.google.firebase.appcheck.APP_CHECK_TOKEN", null)
        var token: StoredToken? = null
        if (tokenTypeString != null && tokenString != null) {
            try {
                // "DEFAULT_APP_CHECK_TOKEN" gives index 1 and "UNKNOWN_APP_CHECK_TOKEN" gives 2;
                // Ordinals.ordinal then picks the parser, 0 meaning JSON and 1 the raw token
                // string.
                val typeIndex = if (tokenTypeString == "DEFAULT_APP_CHECK_TOKEN") {
                    1
                } else {
                    if (tokenTypeString != "UNKNOWN_APP_CHECK_TOKEN") {
                        throw IllegalArgumentException("No enum constant com.google.firebase.appcheck.internal.StorageHelper.TokenType." + tokenTypeString)
                    }
                    2
                }
                when (Ordinals.ordinal(typeIndex)) {
                    0 -> token = StoredToken.fromJson(tokenString)
                    1 -> token = StoredToken.fromRawToken(tokenString)
                    else -> Log.e(tag, "Reached unreachable section in #retrieveAppCheckToken()", null)
                }
            } catch (e: IllegalArgumentException) {
                // An unrecognized type string is logged and both keys are removed, so the same bad
                // entry is not parsed again on the next load.
                Log.e(tag, StringParts.startBuilder("Failed to parse TokenType of stored token  with type [", tokenTypeString, "] with exception: ").append(e.message).toString(), null)
                prefsManager.get().edit().remove("com.google.firebase.appcheck.APP_CHECK_TOKEN").remove("com.google.firebase.appcheck.TOKEN_TYPE").apply()
            }
        }
        // Only a parsed token replaces the cache; otherwise the current cache is kept, and the
        // completion source is resolved with null in every case that reaches this point.
        if (token != null) {
            storageHelper.cachedToken = token
        }
        (secondary as TaskCompletionSource<Any?>).setResult(null)
    }

    private fun storeToken() {
        val storage = (primary as AppCheckManager).storage
        val token = secondary as StoredToken
        val prefs = storage.preferences
        // These writes produce the two key and type pairs that restoreToken reads back: the JSON
        // form with type DEFAULT_APP_CHECK_TOKEN, or the raw token with type
        // UNKNOWN_APP_CHECK_TOKEN; apply() saves in the background.
        if (token is StoredToken) {
            val editor = prefs.get().edit()
            var serialized: String? = null
            try {
                // The JSON keeps token, receivedAt and expiresIn.
                val json = JSONObject()
                json.put("token", token.token)
                json.put("receivedAt", token.receivedAt)
                json.put("expiresIn", token.expiresIn)
                serialized = json.toString()
            } catch (e: JSONException) {
                Log.e(TokenStorage.log.tag, "Could not serialize token: " + e.message)
            }
            editor.putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", serialized)
                .putString("com.google.firebase.appcheck.TOKEN_TYPE", "DEFAULT_APP_CHECK_TOKEN")
                .apply()
        } else {
            prefs.get().edit()
                .putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", token.token)
                .putString("com.google.firebase.appcheck.TOKEN_TYPE", "UNKNOWN_APP_CHECK_TOKEN")
                .apply()
        }
    }

    private fun endContainerTransition() {
        val parent = primary as ViewGroup
        val delegate = secondary as ContainerTransition
        // The view is released from its parent's transition before the pending operation runs.
        parent.endViewTransition(delegate.view)
        val operation = delegate.operation
        operation.run()
    }

    private fun reportPlayServicesStatus() {
        val context = primary as Context
        // Only ConnectionResult.SUCCESS yields a client, built with an ApiExceptionMapper on the
        // main looper; every other status fails the source.
        val availability = Availability.instance.check(context, AvailabilityChecker.requiredVersion)
        val result = secondary as TaskCompletionSource<VerificationClient>
        if (availability == ConnectionResult.SUCCESS) {
            val mapper = ApiExceptionMapper()
            val settings = com.google.android.gms.common.api.k_2(mapper, Looper.getMainLooper())
            result.setResult(VerificationClient(context, null, VerificationApi.api, null, settings))
        } else {
            // Codes without a message of their own fall back to a generic one.
            val message = when (availability) {
                ConnectionResult.SERVICE_MISSING -> "Google Play services is missing on this device."
                ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> "The installed version of Google Play services is out of date."
                ConnectionResult.SERVICE_DISABLED -> "The installed version of Google Play services has been disabled on this device."
                ConnectionResult.SERVICE_INVALID -> "The version of the Google Play services installed on this device is not authentic."
                ConnectionResult.SERVICE_UPDATING -> "Google Play services is currently being updated on this device."
                else -> "Unknown error."
            }
            // The failure keeps the specific message for the known codes, each prefixed with the
            // same text.
            result.setException(IllegalStateException("SafetyNet unavailable; unable to connect to Google Play Services: $message"))
        }
    }

    private fun removeFromRegistry() {
        val registry = primary as com.google.firebase.storage.E_2
        val source = secondary
        // The source must be non-null, and all three removals happen under one lock, so no other
        // thread holding that lock sees the source in one place but not another.
        Preconditions.checkNotNull(source)
        synchronized(registry.d.a) {
            registry.c.remove(source)
            registry.b.remove(source)
            CallbackRegistry.instance.remove(source)
        }
    }

    private fun registerDialogCallback() {
        val dialog = primary as ActivityHost
        val delegate = secondary as DialogDelegate
        // The delegate is wrapped with its host and registered with the host's callbacks.
        val result = DelegateCallback(delegate, dialog)
        dialog.callbacks.register(result)
    }

    private fun provideResult() {
        val promise = primary as DeferredProvider
        val result = secondary as ValueProvider<Any?>
        // A provider can be set only once: the delegate must still be the unset sentinel.
        if (promise.delegate !== DeferredProvider.unset) {
            throw IllegalStateException("provide() can be called only once.")
        }
        // The pending handler is swapped out and the delegate set under the lock, and the handler
        // is called after the lock is released.
        val previous = synchronized(promise) {
            val pending = promise.pendingHandler
            promise.pendingHandler = null
            promise.delegate = result
            pending
        }
        previous.handle(result)
    }

    private fun addToList() {
        val list = primary as LazyCollection
        val result = secondary as ValueProvider<Any?>
        synchronized(list) {
            // A null values list means the collection has not been resolved yet, so the provider
            // is kept for later; otherwise it is resolved at once with get() and its value is
            // added.
            if (list.values == null) {
                list.providers.add(result)
            } else {
                list.values.add(result.get())
            }
        }
    }

    private fun runWithPriority() {
        val factory = primary as PriorityThreadFactory
        // The priority and the optional StrictMode policy are applied to the current thread before
        // the task runs and stay set afterwards.
        Process.setThreadPriority(factory.priority)
        val policy = factory.threadPolicy
        if (policy != null) {
            android.os.StrictMode.setThreadPolicy(policy)
        }
        val runnable = secondary as Runnable
        runnable.run()
    }

    private fun callAndComplete() {
        val callable = primary as Callable<Any>
        val call = secondary as PendingCall
        try {
            val result = callable.call()
            val future = call.future
            // null results are stored as a marker object
            val stored = result ?: BaseFuture.nullMarker
            // The compare-and-set from null lets only the first completion take effect; if the
            // future already holds a value, this result is dropped. Exceptions from the call go to
            // call.fail instead.
            if (BaseFuture.atomics.compareAndSetValue(future, null, stored)) {
                BaseFuture.complete(future)
            }
        } catch (e: Exception) {
            call.fail(e)
        }
    }

    private fun runAndRelease() {
        val runnable = secondary as Runnable
        val sem = primary as BoundedExecutor
        try {
            // The finally block returns the permit and schedules the next task even when the
            // runnable throws, so a failing task still frees its slot.
            runnable.run()
        } finally {
            sem.permits.release()
            sem.scheduleNext()
        }
    }

    private fun resetCaches() {
        val target = primary as AppPlugin
        val result = secondary as TaskCompletionSource<Any?>
        try {
            // The state is reset before the static instance list is cleared; any exception fails
            // the source instead of escaping.
            target.resetState()
            AppPlugin.instances.clear()
            result.setResult(null)
        } catch (e: Exception) {
            result.setException(e)
        }
    }

    private fun deliverValue() {
        val source = primary as Counter
        // The current count is read on this thread and passed to the observer.
        val value = source.current()
        val observer = secondary as IntObserver
        observer.onValue(value)
    }

    private fun closeHandle() {
        val handle = primary as String
        val result = secondary as TaskCompletionSource<Any?>
        try {
            // An IllegalStateException from delete() counts as success; a failure in looking up
            // the named instance fails the source.
            val closer = AppInstance.named(handle)
            try {
                closer.delete()
            } catch (e: IllegalStateException) {
                // already deleted
            }
            result.setResult(null)
        } catch (e: Exception) {
            result.setException(e)
        }
    }

    private fun terminateFirestore() {
        val result = secondary as TaskCompletionSource<Void>
        val firestore = primary as FirebaseFirestore
        try {
            // Only StoreException fails the source; other exceptions leave run().
            PersistenceCleaner.clear(firestore.b, firestore.c, firestore.d)
            result.setResult(null)
        } catch (e: StoreException) {
            result.setException(e)
        }
    }

    private fun unregisterListener() {
        val handle = primary as ListenerHandle
        val observer = secondary as QueryObserver
        val eventManager = handle.owner.eventManager
        // The observer is removed through the event manager of the handle's owner.
        eventManager.removeListener(observer)
    }

    private fun awaitStoreOperation() {
        val app = primary as StoreApp
        val deferred = secondary as ResultCallback
        try {
            // Tasks.await blocks the calling thread until the task ends, so this job must run off
            // the main thread; the outcome goes to the ResultCallback through success or
            // reportException.
            Tasks.await(StorePlugin.firestoreFor(app).a())
            deferred.success(null)
        } catch (e: Exception) {
            PluginUtils.reportException(deferred, e)
        }
    }

    private fun awaitSecondClientAction() {
        val app = primary as StoreApp
        val deferred = secondary as ResultCallback
        try {
            val provider = StorePlugin.firestoreFor(app).k
            // The client is created if needed and checked as active, and action 2 is queued, all
            // under the provider's lock; the returned task is awaited after the lock is released.
            val task = synchronized(provider) {
                provider.ensureClient()
                val client = provider.client as DatabaseClient
                client.ensureActive()
                val action = ClientAction(client, 2)
                client.queue.enqueue(action)
            }
            Tasks.await(task)
            deferred.success(null)
        } catch (e: Exception) {
            PluginUtils.reportException(deferred, e)
        }
    }

    private fun setLogging() {
        val enabled = primary as Boolean
        val deferred = secondary as ResultCallback
        try {
            if (enabled) {
                // true sets log level 1 and false sets level 2.
                Logger.logLevel = 1
            } else {
                Logger.logLevel = 2
            }
            deferred.success(null)
        } catch (e: Exception) {
            PluginUtils.reportException(deferred, e)
        }
    }

    private fun clearAllInstances() {
        val plugin = primary as StorePlugin
        val deferred = secondary as TaskCompletionSource<Any?>
        try {
            // Each instance's task is awaited and the instance forgotten while the static map
            // stays locked; if any await throws, cleanUp is skipped and the source fails.
            synchronized(StorePlugin.instances) {
                for (entry in StorePlugin.instances.entries) {
                    val instance = entry.key
                    Tasks.await(instance.j())
                    StorePlugin.forget(instance)
                }
            }
            plugin.cleanUp()
            deferred.setResult(null)
        } catch (e: Exception) {
            deferred.setException(e)
        }
    }

    private fun awaitFirstClientAction() {
        val app = primary as StoreApp
        val deferred = secondary as ResultCallback
        try {
            // Same steps as awaitSecondClientAction but with action 1; this is also the handler
            // for every kind outside 0 through 28.
            val provider = StorePlugin.firestoreFor(app).k
            val syncTask = synchronized(provider) {
                provider.ensureClient()
                val client = provider.client as DatabaseClient
                client.ensureActive()
                val action = ClientAction(client, 1)
                client.queue.enqueue(action)
            }
            Tasks.await(syncTask)
            deferred.success(null)
        } catch (e: Exception) {
            PluginUtils.reportException(deferred, e)
        }
    }
}
