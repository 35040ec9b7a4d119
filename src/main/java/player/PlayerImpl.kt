package player

import analytics.AnalyticsCollector
import common.MediaFormat
import common.VideoDimensions
import media.PeriodId

fun interface PlayerListener {
    fun onEvent(id: Int, event: Any)
}

class ListenerSet : LinkedHashSet<PlayerListener>() {
    fun sendEvent(id: Int, event: Any) = forEach { it.onEvent(id, event) }
}

class ComponentListener(val player: PlayerImpl)

class VideoSizeEvent(val dimensions: VideoDimensions)

class PositionDiscontinuity(val reason: Int, val windowStartPositionUs: Long)

class DecoderCounters

class Period {
    var positionInWindowUs = 0L
}

/** A timeline holding each period's position in its window, keyed by the period's uid. */
open class Timeline(val periodPositions: Map<Any?, Long> = emptyMap()) {
    fun isEmpty() = periodPositions.isEmpty()
    fun getPeriodByUid(uid: Any?, period: Period) = period.apply { positionInWindowUs = periodPositions.getValue(uid) }
}

class PlaylistTimeline(vararg val timelines: Timeline) :
    Timeline(timelines.fold(emptyMap()) { all, t -> all + t.periodPositions })

class PlaybackItem(var timeline: Timeline? = null)

class PlaybackInfo(val timeline: Timeline, val periodId: PeriodId, val startPositionUs: Long, val positionUs: Long)

class PlaybackUpdate(
    val operationAcks: Int, val hasDiscontinuity: Boolean, val discontinuityReason: Int, val playbackInfo: PlaybackInfo,
)

class PlayerImpl(var playbackInfo: PlaybackInfo) {
    val listeners = ListenerSet()
    val analytics = AnalyticsCollector()
    val analyticsCollector get() = analytics
    val playlist = ArrayList<PlaybackItem>()
    val period = Period()
    var videoSize: VideoDimensions? = null
    var videoFormat: MediaFormat? = null
    var pendingOperationAcks = 0
    var pendingDiscontinuityReason = 0
    var hasPendingDiscontinuity = false
    var maskingWindowIndex = -1
    var maskingWindowPositionMs = 0L

    fun updatePlaybackInfo(
        info: PlaybackInfo, changeReason: Int, positionDiscontinuity: Boolean, discontinuityReason: Int,
        windowStartPositionUs: Long, transitionReason: Int, repeat: Boolean,
    ) {
        playbackInfo = info
        if (positionDiscontinuity) listeners.sendEvent(11, PositionDiscontinuity(discontinuityReason, windowStartPositionUs))
    }
}

class PlayerException(message: String?) : Exception(message)

fun interface MessageTarget {
    fun handleMessage(type: Int, payload: Any?)
}

class PlayerMessage(val target: MessageTarget, val type: Int, val payload: Any?) {
    var isProcessed = false
    var isDelivered = false

    @Synchronized
    fun markAsProcessed(delivered: Boolean) {
        isDelivered = delivered
        isProcessed = true
        (this as Object).notifyAll()
    }
}
