/*
 * Parses and formats the text parts of RTSP messages: method codes, Session, Public and
 * authentication values, npt ranges, per-track RTP info, SDP bodies, and credentials carried in a
 * URI. Malformed values throw the exception that MessageUtil.malformed builds, naming the
 * offending text, while unknown method names or codes throw IllegalArgumentException. AuthInfo
 * turns a parsed challenge into an Authorization value, and MessageHeaders looks values up through
 * canonical header names.
 */
package app.task

import android.net.Uri
import collect.ArrayFixedMap
import collect.FixedList
import common.MalformedDataException
import headers.HeaderBuilder
import java.security.MessageDigest
import java.util.Base64
import java.util.regex.Pattern

object MessageUtil {
    /**
     * Group 1 captures the status code, so "RTSP/1.0 200 OK" yields "200"; the line also needs a
     * reason phrase of at least one character.
     */
    val statusLinePattern: Pattern = Pattern.compile("RTSP/1\\.0 (\\d+) .+")
    /**
     * Group 1 is the method name, made only of uppercase letters and underscores; group 2 is the
     * request URI.
     */
    val requestLinePattern: Pattern = Pattern.compile("([A-Z_]+) (\\S+) RTSP/1\\.0")
    const val lineBreak = "\r\n"
    // Method codes are these names' positions from 1
    private val methods = listOf("ANNOUNCE", "DESCRIBE", "GET_PARAMETER", "OPTIONS", "PAUSE", "PLAY", "PLAY_NOTIFY", "RECORD", "REDIRECT", "SETUP", "SET_PARAMETER", "TEARDOWN")

    /**
     * Codes start at 1, so 1 gives ANNOUNCE and 12 gives TEARDOWN, while 0 or 13 throw
     * IllegalArgumentException.
     */
    fun methodName(method: Int) = methods.getOrElse(method - 1) { throw IllegalArgumentException() }

    /**
     * The inverse of methodName with an exact, case-sensitive match: "PLAY" gives 6, while "play"
     * fails require.
     */
    fun parseMethod(name: String) = methods.indexOf(name).also { require(it >= 0) } + 1

    /**
     * A null header gives an empty list and "OPTIONS, PLAY" gives [4, 6]; an empty string or any
     * unknown name throws from parseMethod.
     */
    fun parsePublicHeader(value: String?) = value?.split(",")?.map { parseMethod(it.trim()) } ?: emptyList()

    /**
     * "abc;timeout=30" gives id "abc" and 30000 ms, and "abc" alone gets the 60-second default.
     * Any other parameter after the semicolon, or an empty value, fails the match and throws.
     */
    fun parseSessionHeader(value: String): SessionInfo {
        val m = Regex("([^;]+)(?:;\\s*timeout=(\\d+))?").matchEntire(value) ?: throw malformed(value)
        return SessionInfo(m.groupValues[1], m.groupValues[2].ifEmpty { "60" }.toLong() * 1000)
    }

    /**
     * The scheme is chosen by case-sensitive prefix. Every name="value" pair is collected, a
     * repeated name keeps its last value, and an absent realm, nonce or opaque becomes an empty
     * string.
     */
    fun parseAuthenticate(value: String): AuthInfo {
        val scheme = when {
            value.startsWith("Basic") -> 1
            value.startsWith("Digest") -> 2
            else -> throw malformed(value)
        }
        val params = Regex("(\\w+)=\"([^\"]*)\"").findAll(value).associate { it.groupValues[1] to it.groupValues[2] }
        return AuthInfo(scheme, params["realm"] ?: "", params["nonce"] ?: "", params["opaque"] ?: "")
    }

    fun stripUserInfo(uri: Uri): Uri = uri.buildUpon().encodedAuthority(uri.encodedAuthority?.substringAfter('@')).build()

    /**
     * Splits at the first colon only: "u:p:q" gives ("u", "p:q"), "u" gives ("u", ""), and a URI
     * without user info gives null.
     */
    fun parseUserInfo(uri: Uri) = uri.userInfo?.split(':', limit = 2)?.let { it[0] to it.getOrElse(1) { "" } }

    /**
     * A null url returns base and an absolute url is used as is. A relative one such as
     * "trackID=1" is appended to base's path as an already-encoded segment.
     */
    fun resolve(base: Uri, url: String?): Uri {
        val uri = Uri.parse(url ?: return base)
        return if (uri.isAbsolute) uri else base.buildUpon().appendEncodedPath(url).build()
    }

    fun malformed(value: String) = MalformedDataException.create("Malformed value: $value", null)
}

// The 405 writer walks header names through this
fun <E> Set<E>.unmodifiableIterator(): Iterator<E> = iterator()

class SessionInfo(val sessionId: String, val timeoutMs: Long)

class AuthInfo(val scheme: Int, val realm: String, val nonce: String, val opaque: String) {
    // The digest depends on the method and URI, so the value has to be rebuilt for each request.
    fun header(credentials: Pair<String, String>, method: Int, uri: Uri): String {
        val (user, password) = credentials
        // For user "a" and password "b" this gives "Basic YTpi".
        if (scheme == 1) return "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
        // RFC 2617 without qop: MD5(MD5(user:realm:password):nonce:MD5(method:uri))
        val response = md5("${md5("$user:$realm:$password")}:$nonce:${md5("${MessageUtil.methodName(method)}:$uri")}")
        // The uri field repeats the exact text that was hashed, and opaque is echoed only when the
        // challenge had one.
        return "Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", response=\"$response\"" +
            if (opaque.isEmpty()) "" else ", opaque=\"$opaque\""
    }

    // Lowercase hex with two digits per byte, so each digest is 32 characters long.
    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}

/**
 * Each value list is copied here, so values added to the builder afterwards don't appear.
 */
class MessageHeaders(builder: HeaderBuilder) {
    val values = ArrayFixedMap(builder.map.mapValues { it.value.toList() })

    /**
     * Returns the first value or null; canonicalName lets "cseq" find the "CSeq" entry.
     */
    fun value(name: String) = values.getAll(canonicalName(name)).firstOrNull()

    companion object {
        private val names = listOf("Accept", "Authorization", "CSeq", "Content-Type", "Location", "Public", "Range", "RTP-Info", "Session", "Transport", "User-Agent", "WWW-Authenticate")

        // Known names match ignoring case, so "session" becomes "Session"; unknown names come back
        // unchanged and stay case-sensitive in lookups.
        fun canonicalName(name: String) = names.firstOrNull { it.equals(name, true) } ?: name
    }
}

class SessionTiming(val startTimeMs: Long) {
    companion object {
        val DEFAULT = SessionTiming(0)

        /**
         * "npt=12.5-" gives 12500 ms, and "npt=0-30" gives 0 because the end time is ignored.
         * Milliseconds are truncated, and forms like "npt=now-" throw.
         */
        fun parse(value: String): SessionTiming {
            val m = Regex("npt=(\\d+(?:\\.\\d*)?)-(\\d+(?:\\.\\d*)?)?").matchEntire(value) ?: throw MessageUtil.malformed(value)
            return SessionTiming((m.groupValues[1].toDouble() * 1000).toLong())
        }
    }
}

class TrackTiming(val uri: Uri, val sequenceNumber: Int, val rtpTimestamp: Long) {
    companion object {
        /**
         * Each comma-separated entry needs url, seq and rtptime. A value is everything after a
         * parameter's first '=', so "url=trackID=1;seq=5;rtptime=900" yields url "trackID=1",
         * which is resolved against the session URI.
         */
        fun parse(sessionUri: Uri, value: String) = FixedList.copyOf(value.split(",").map { entry ->
            val params = entry.split(";").associate { it.trim().substringBefore('=') to it.substringAfter('=', "") }
            val url = params["url"]
            val seq = params["seq"]?.toIntOrNull()
            val time = params["rtptime"]?.toLongOrNull()
            // A missing field, or a seq or rtptime that isn't a number, throws and names only that
            // entry.
            if (url == null || seq == null || time == null) throw MessageUtil.malformed(entry)
            TrackTiming(MessageUtil.resolve(sessionUri, url), seq, time)
        })
    }
}

class SessionDescription(val attributes: Map<String, String>, val media: List<Map<String, String>>)

object SdpParser {
    // Lines before the first m= line are the session's; a= lines are keyed by attribute name
    fun parse(body: String): SessionDescription {
        val attributes = LinkedHashMap<String, String>()
        val media = ArrayList<Map<String, String>>()
        var current: MutableMap<String, String> = attributes
        // Splitting on '\n' and trimming '\r' accepts both LF and CRLF bodies; empty lines are
        // skipped.
        for (line in body.split('\n').map { it.trimEnd('\r') }.filter { it.isNotEmpty() }) {
            // Any non-empty line without '=' rejects the whole body.
            if (!line.contains('=')) throw MessageUtil.malformed(line)
            val type = line.substringBefore('=')
            val value = line.substringAfter('=')
            // An m= line opens a new media map that takes every following line. "a=rtpmap:96
            // H264/90000" stores rtpmap → "96 H264/90000", and "a=recvonly" stores an empty value.
            // A repeated key overwrites the earlier one.
            when (type) {
                "m" -> current = linkedMapOf("m" to value).also { media.add(it) }
                "a" -> current[value.substringBefore(':')] = value.substringAfter(':', "")
                else -> current[type] = value
            }
        }
        return SessionDescription(attributes, media)
    }
}
