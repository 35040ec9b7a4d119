package app.task

import android.net.Uri
import android.os.Looper
import collect.FixedList
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val U = "rtsp://127.0.0.1/s"

@RunWith(RobolectricTestRunner::class)
class StreamClientTest {
    val out = ByteArrayOutputStream()
    val failures = ArrayList<String?>()
    var started: Pair<Long, List<TrackTiming>>? = null
    val client = StreamClient(Uri.parse("rtsp://user:pass@127.0.0.1/s"), "ua", { m, _ -> failures.add(m) }, { us, t -> started = us to t }, out)

    fun receive(vararg lines: String) = TaskDispatcher(0, client.connection.callback, FixedList.copyOf(lines.toList())).run()
    fun ok(cseq: Int, vararg headers: String) = receive("RTSP/1.0 200 OK", "CSeq: $cseq", *headers, "")
    fun sent() = out.toString().also { out.reset() }

    @Test
    fun writeMessage() {
        TaskDispatcher(1, MessageWriter(out, client.connection), "abc".toByteArray()).run()
        assertEquals("abc", sent())
        val broken = StreamClient(Uri.parse(U), "ua", { m, _ -> failures.add(m) }, { _, _ -> }, object : OutputStream() {
            override fun write(b: Int) = throw IOException("gone")
        })
        TaskDispatcher(1, broken.connection.writer, "abc".toByteArray()).run()
        broken.connection.closed = true
        TaskDispatcher(1, broken.connection.writer, "abc".toByteArray()).run()
        assertEquals(listOf("java.io.IOException: gone"), failures)
    }

    @Test
    fun handshakeAndDigestRetry() {
        client.sendOptions()
        assertEquals("OPTIONS $U RTSP/1.0\r\nCSeq: 1\r\nUser-Agent: ua\r\n\r\n", sent())
        ok(1, "Public: OPTIONS, DESCRIBE, SETUP, PLAY")
        assertEquals("DESCRIBE $U RTSP/1.0\r\nCSeq: 2\r\nUser-Agent: ua\r\nAccept: application/sdp\r\n\r\n", sent())
        val challenge = "WWW-Authenticate: Digest realm=\"r\", nonce=\"n\""
        receive("RTSP/1.0 401 Unauthorized", "CSeq: 2", challenge, "")
        assertTrue(sent().startsWith("DESCRIBE $U RTSP/1.0\r\nCSeq: 3\r\nUser-Agent: ua\r\nAccept: application/sdp\r\n" +
            "Authorization: Digest username=\"user\", realm=\"r\", nonce=\"n\", uri=\"$U\", response=\"b49771a4f92592cae05975ece82df44f\"\r\n"))
        receive("RTSP/1.0 401 Unauthorized", "CSeq: 3", challenge, "")
        assertEquals(listOf("DESCRIBE 401"), failures)
    }

    @Test
    fun setupTracksThenPlayWithKeepAlive() {
        client.sendOptions()
        ok(1)
        receive("RTSP/1.0 200 OK", "CSeq: 2", "", "v=0", "m=video 0 RTP/AVP 96", "a=control:track1", "m=audio 0 RTP/AVP 97", "a=control:track2")
        assertTrue(sent().contains("SETUP $U/track1 RTSP/1.0\r\nCSeq: 3\r\n"))
        ok(3, "Session: abc;timeout=30", "Transport: RTP/AVP/TCP;interleaved=0-1")
        assertEquals(listOf(1, "abc", 30000L), listOf(client.state, client.sessionId, client.sessionTimeoutMs))
        assertTrue(sent().startsWith("SETUP $U/track2 RTSP/1.0\r\nCSeq: 4\r\nUser-Agent: ua\r\nSession: abc\r\n"))
        ok(4, "Session: abc;timeout=30", "Transport: RTP/AVP/TCP;interleaved=2-3")
        assertTrue(sent().startsWith("PLAY $U RTSP/1.0\r\nCSeq: 5"))
        ok(5, "Range: npt=5.0-", "RTP-Info: url=track1;seq=7;rtptime=9")
        assertEquals(listOf(2, 5000000L, "$U/track1"), listOf(client.state, started!!.first, started!!.second.single().uri.toString()))
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(14999))
        assertEquals("", sent())
        looper.idleFor(Duration.ofMillis(1))
        assertTrue(sent().startsWith("OPTIONS $U RTSP/1.0\r\nCSeq: 6"))
    }

    @Test
    fun failuresRedirectAndIncomingRequest() {
        client.sendOptions()
        ok(1, "Public: OPTIONS, SETUP")
        client.sendOptions()
        ok(2)
        receive("RTSP/1.0 302 Found", "CSeq: 3", "Location: rtsp://u2:p2@127.0.0.1/t", "")
        assertEquals("u2" to "p2", client.credentials)
        assertTrue(sent().contains("DESCRIBE rtsp://127.0.0.1/t RTSP/1.0\r\nCSeq: 4"))
        receive("RTSP/1.0 404 Not Found", "CSeq: 4", "")
        client.sendOptions()
        receive("RTSP/1.0 302 Found", "CSeq: 5", "")
        assertEquals(listOf("DESCRIBE not supported.", "DESCRIBE 404", "Redirection without new location."), failures)
        receive("OPTIONS $U RTSP/1.0", "CSeq: 7", "")
        assertTrue(sent().endsWith("RTSP/1.0 405 Method Not Allowed\r\nCSeq: 7\r\nUser-Agent: ua\r\n\r\n"))
        client.sendOptions()
        assertTrue(sent().startsWith("OPTIONS rtsp://127.0.0.1/t RTSP/1.0\r\nCSeq: 8"))
    }
}
