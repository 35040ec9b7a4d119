/*
 * Robolectric tests that run numbered D and T jobs against player, video, audio and playlist
 * objects, then check the state they leave and the events they record. Every player made by the
 * helper sends its listener events into the shared events list as [id, event] and its analytics
 * events as [periodId, id, event]. Later assertions index that list by position, so each test
 * depends on the order of its own runs. Work posted to the main looper is only seen after the test
 * drives the looper itself.
 */
package player

import android.net.Uri
import android.os.Looper
import app.dispatch.TaskDispatcher as D
import app.task.TaskDispatcher as T
import audio.*
import common.*
import events.*
import extractor.*
import hls.*
import java.io.File
import media.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import playlist.*
import renderer.*
import sink.*
import video.*

@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest : Assert() {
    // JUnit makes a new instance for each test, so this list starts empty every time. Entries have
    // two or three elements depending on which listener added them.
    val events = ArrayList<List<Any?>>()
    val looper get() = shadowOf(Looper.getMainLooper())
    // pending presets the acknowledgement count and items adds that many playlist entries. The
    // reading period "r" is why analytics entries begin with PeriodId("r").
    fun player(pending: Int = 0, items: Int = 0) = PlayerImpl(PlaybackInfo(Timeline(), PeriodId("a"), 0, 0)).apply {
        pendingOperationAcks = pending
        repeat(items) { playlist.add(PlaybackItem()) }
        listeners.add { id, e -> events += listOf(id, e) }
        analytics.listeners.add { t, id, e -> events += listOf(t.periodId, id, e) }
        analytics.periodQueue.readingPeriod = PeriodId("r")
    }

    @Test fun videoEvents() {
        val pp = ProgressivePeriod(); val si = SeekIndex(10_000_000)
        T(3, pp, si).run()
        assertSame(si, pp.seekIndex); assertEquals(10_000_000, pp.durationUs)
        // All relays here share player p, so events[0] through events[3] follow the order of the
        // runs below.
        val p = player(); val r = VideoEventRelay(ComponentListener(p)); val c = DecoderCounters()
        val size = VideoDimensions(1280, 720); val fmt = MediaFormat(1280, 720)
        T(4, r, size).run()
        assertSame(size, p.videoSize); assertEquals(25, events[0][0]); assertSame(size, (events[0][1] as VideoSizeEvent).dimensions)
        T(5, r, fmt).run()
        assertSame(fmt, p.videoFormat); assertEquals(listOf(PeriodId("r"), 1017), events[1].take(2))
        T(6, r, c).run()
        // Running with the counters is expected to clear the stored video format and record them
        // in an analytics event with id 1020.
        assertNull(p.videoFormat); assertEquals(1020, events[2][1]); assertSame(c, (events[2][2] as EventInvocation).counters)
        D(12, AudioEventDispatcher(null, ComponentListener(p)), c).run()
        assertEquals(listOf(PeriodId("r"), 1013), events[3].take(2))
    }

    @Test fun playbackUpdate() {
        // One pending acknowledgement and two playlist items match the two timelines in the
        // update, so the update is applied.
        val p = player(1, 2); val a = Timeline(mapOf("x" to 500_000L)); val b = Timeline(mapOf("y" to 0L))
        val info = PlaybackInfo(PlaylistTimeline(a, b), PeriodId("x"), 2_000_000, 2_000_000)
        D(2, p, PlaybackUpdate(1, true, 3, info)).run()
        assertSame(a, p.playlist[0].timeline); assertSame(b, p.playlist[1].timeline); assertSame(info, p.playbackInfo)
        val d = events.single()[1] as PositionDiscontinuity
        // 2_500_000 is the 2_000_000 position plus the 500_000 that timeline a maps to "x".
        assertEquals(listOf(11, 3), listOf(events[0][0], d.reason)); assertEquals(2_500_000, d.windowStartPositionUs)
        // With two pending acknowledgements, the update only lowers the count to 1. Playback info
        // stays the same and no event is added, so the size remains 1.
        val q = player(2, 2); val old = q.playbackInfo
        D(2, q, PlaybackUpdate(1, true, 3, info)).run()
        assertEquals(1, q.pendingOperationAcks); assertSame(old, q.playbackInfo); assertEquals(1, events.size)
        val three = PlaybackInfo(PlaylistTimeline(a, b, Timeline()), PeriodId("x"), 0, 0)
        // Three timelines against a two-item playlist must be rejected.
        assertThrows(IllegalArgumentException::class.java) { D(2, player(1, 2), PlaybackUpdate(1, false, 0, three)).run() }
    }

    @Test fun playerMessages() {
        val ok = PlayerMessage({ t, x -> events += listOf(t, x) }, 7, "x")
        D(3, null, ok).run()
        assertEquals(listOf(7, "x"), events[0]); assertTrue(ok.isProcessed)
        val bad = PlayerMessage({ _, _ -> throw PlayerException("no") }, 1, null)
        // A throwing target surfaces as a RuntimeException, yet the message is still marked
        // processed.
        assertThrows(RuntimeException::class.java) { D(3, null, bad).run() }
        assertTrue(bad.isProcessed)
    }

    @Test fun audioConfig() {
        val p = player(); val cfg = AudioConfig()
        // One run uses a handler on the main looper and the other uses none.
        for (h in listOf(android.os.Handler(Looper.getMainLooper()), null))
            D(13, RendererHolder(AudioRenderer(AudioEventDispatcher(h, ComponentListener(p)))), cfg).run()
        // Nothing arrives until the looper idles, and then exactly one entry appears, so only the
        // handler-backed run delivers the config.
        assertTrue(events.isEmpty()); looper.idle()
        assertSame(cfg, events.single()[2])
    }

    @Test fun playlists() {
        val ctx = org.robolectric.RuntimeEnvironment.getApplication()
        // b.ts has no EXTINF line before it and follows a blank line, yet it is still expected
        // among the segments.
        val f = File.createTempFile("pls", ".m3u8").apply { writeText("#EXTM3U\n#EXTINF:4,\na.ts\n\nb.ts\n#EXTINF:4,\nc.ts\n") }
        val u1 = Uri.fromFile(f); val u2 = Uri.parse("file:///nope.m3u8")
        val b1 = PlaylistBundle(u1, ctx); val b2 = PlaylistBundle(u2, ctx)
        D(22, b1, u1).run(); b2.current = true
        assertFalse(b1.loadPending); assertEquals(listOf("a.ts", "b.ts", "c.ts"), b1.segmentUris.map(Uri::toString))
        val vh = ViewHolder(ChunkSource(TrackerHolder(TrackerState(mapOf(u1 to b1, u2 to b2)))))
        // Two chunk runs on u1 move current from b1 to b2 and mark b1 for reloading.
        repeat(2) { D(16, vh, MediaChunk(u1)).run() }
        assertFalse(b1.current); assertTrue(b2.current); assertTrue(b1.loadPending)
        // The single posted task reloads b1 and makes it current again.
        looper.runOneTask()
        assertTrue(looper.isIdle); assertTrue(b1.current); assertFalse(b1.loadPending)
        // Loading a file that does not exist clears current and records an error.
        D(22, b2, u2).run()
        assertFalse(b2.current); assertNotNull(b2.error)
    }
}
