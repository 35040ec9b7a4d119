/*
 * Runs the client side of an RTSP session. StreamClient builds requests, and Messenger gives each
 * one the next CSeq, adds headers and credentials, records it in pendingRequests and turns it into
 * lines. StreamConnection joins those lines with CRLF and hands the bytes, with the writer, to a
 * TaskDispatcher. After a DESCRIBE response, continueSetup sends one SETUP per track and then PLAY
 * from zero, while KeepAlive resends OPTIONS on the main looper.
 */
package app.task

import android.net.Uri
import android.os.Handler
import android.os.Looper
import callback.ResponseCallback
import collect.ArrayFixedMap
import collect.ListBuilder
import headers.HeaderBuilder
import java.io.IOException
import java.io.OutputStream
import java.util.Locale
import text.LineJoiner

fun interface StreamRelay {
    fun reportFailure(message: String?, cause: Throwable?)
}

fun interface PlaybackListener {
    fun onPlaybackStarted(startUs: Long, trackTimings: List<TrackTiming>)
}

class StreamClient(uri: Uri, val userAgent: String, val relay: StreamRelay, val playbackListener: PlaybackListener, output: OutputStream) {
    var uri: Uri = MessageUtil.stripUserInfo(uri)
    /**
     * This reads the constructor's uri, which still has its user info; the property above is
     * stripped, so request lines built from it omit the credentials.
     */
    var credentials = MessageUtil.parseUserInfo(uri)
    var authenticationInfo: AuthInfo? = null
    var authRequested = false
    var state = -1
    var sessionId: String? = null
    var sessionTimeoutMs = 60000L
    var keepAlive: KeepAlive? = null
    /**
     * TIME_UNSET means no seek is pending; otherwise onPauseResponse plays from this position.
     */
    var pendingSeekPositionUs = TIME_UNSET
    var tracks: List<Map<String, String>> = emptyList()
    /**
     * Index of the next track to set up; it also picks that track's interleaved channel pair.
     */
    private var tracksSetUp = 0
    val pendingRequests = HashMap<Int, PendingRequest>()
    /**
     * CSeq numbering starts at 1, and this client is the object Messenger casts extra back to.
     */
    val messenger = Messenger(1, null, this)
    val connection = StreamConnection(output, ResponseCallback(this))

    /**
     * headers are flat name, value pairs, so ("Range", "npt=0.000-") makes one field. An odd
     * trailing name is dropped by the size / 2 count.
     */
    fun request(method: Int, uri: Uri, vararg headers: String) =
        messenger.send(messenger.buildRequest(method, sessionId, ArrayFixedMap.create(headers.size / 2, headers, null), uri))

    /**
     * Method code 4 is OPTIONS.
     */
    fun sendOptions() = request(4, uri)

    /**
     * Code 6 is PLAY. startUs 1500000 gives "npt=1.500-", and Locale.US keeps the decimal point in
     * any device locale.
     */
    fun play(startUs: Long) = request(6, uri, "Range", String.format(Locale.US, "npt=%.3f-", startUs / 1e6))

    /**
     * Track i gets channels 2i and 2i+1, so track 0 uses 0-1 and track 1 uses 2-3. Past the last
     * track, PLAY from zero is sent instead, and since the counter keeps rising, each further call
     * sends PLAY again.
     */
    fun continueSetup() {
        val i = tracksSetUp++
        val track = tracks.getOrNull(i) ?: return play(0)
        // Code 10 is SETUP; a track without a control attribute is set up on the session URI
        // itself.
        request(10, MessageUtil.resolve(uri, track["control"]), "Transport", "RTP/AVP/TCP;unicast;interleaved=${2 * i}-${2 * i + 1}")
    }

    companion object {
        const val TIME_UNSET = -9223372036854775807L

        fun reportError(client: StreamClient, error: StreamException) = client.relay.reportFailure(error.message, error)
    }
}

// Sends OPTIONS every interval so the server keeps the session
class KeepAlive(val client: StreamClient, val intervalMs: Long) : Runnable {
    var started = false
    val handler = Handler(Looper.getMainLooper())

    /**
     * Sends OPTIONS on the main thread, then reposts itself, so this repeats every intervalMs
     * until the callback is removed from the handler.
     */
    override fun run() {
        client.sendOptions()
        handler.postDelayed(this, intervalMs)
    }
}

class StreamConnection(output: OutputStream, val callback: ResponseCallback) {
    var closed = false
    val writer = MessageWriter(output, this)

    fun send(lines: List<*>) = TaskDispatcher(1, writer, LineJoiner(MessageUtil.lineBreak, 0).join(lines).toByteArray()).run()
}

class MessageWriter(val output: OutputStream, val channel: StreamConnection)

/**
 * Messenger.send sets headers before storing the request; reading it earlier throws
 * UninitializedPropertyAccessException.
 */
class PendingRequest(val method: Int, val uri: Uri, val sessionId: String?, val fields: ArrayFixedMap<String, String>) {
    lateinit var headers: MessageHeaders
}

// As a client's sender: number is the next CSeq, extra the StreamClient. As a response: number is
// the status, extra the body.
class Messenger(var number: Int, val headers: MessageHeaders?, val extra: Any?) {
    private var last: PendingRequest? = null

    fun buildRequest(method: Int, sessionId: String?, headers: ArrayFixedMap<String, String>, uri: Uri) =
        PendingRequest(method, uri, sessionId, headers)

    /**
     * extra must be the StreamClient here, or the cast throws ClassCastException. With number at
     * 1, the first request gets CSeq 1 and leaves 2 for the next.
     */
    fun send(request: PendingRequest) {
        val client = extra as StreamClient
        val cseq = number++
        val builder = HeaderBuilder(client.userAgent, cseq, request.sessionId)
        // Request fields follow CSeq, User-Agent and Session, which the builder's constructor
        // added first.
        request.fields.map.forEach { (name, values) -> values.forEach { builder.add(name, it) } }
        val credentials = client.credentials
        // Added only when a challenge has been parsed and the URI carried credentials.
        client.authenticationInfo?.let { if (credentials != null) builder.add("Authorization", it.header(credentials, request.method, request.uri)) }
        request.headers = MessageHeaders(builder)
        // The request is stored under its CSeq before anything is written, so a response bearing
        // that CSeq can be matched to it.
        client.pendingRequests[cseq] = request
        last = request
        val lines = ListBuilder(8)
        lines.add("${MessageUtil.methodName(request.method)} ${request.uri} RTSP/1.0")
        // Each value gets its own "Name: value" line, in the order names were first added.
        builder.map.forEach { (name, values) -> values.forEach { lines.add("$name: $it") } }
        lines.add("")
        lines.add("")
        client.connection.send(lines.build())
    }

    /**
     * Sends the last request again with a new CSeq and an Authorization built from the current
     * authenticationInfo. It throws NullPointerException if nothing was sent yet.
     */
    fun resendLast() = send(last!!)
}

open class StreamException : IOException {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}

class UdpTransportException(message: String) : StreamException(message)
