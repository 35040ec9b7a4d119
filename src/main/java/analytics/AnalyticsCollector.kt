/*
 * Stamps events with SystemClock.elapsedRealtime and an optional media period, and hands each one
 * to every listener in the order the listeners were added. readingEventTime uses whatever the
 * period queue's readingPeriod holds at call time. generateEventTime is the same as eventTimeFor.
 */
package analytics

import android.os.SystemClock
import media.PeriodId

class EventTime(val realtimeMs: Long, val periodId: PeriodId?)

fun interface AnalyticsListener {
    fun onEvent(eventTime: EventTime, id: Int, event: Any)
}

class PeriodQueue(var readingPeriod: PeriodId? = null)

class AnalyticsCollector {
    val listeners = LinkedHashSet<AnalyticsListener>()
    val periodQueue = PeriodQueue()
    val periodTracker get() = periodQueue

    fun eventTimeFor(periodId: PeriodId?) = EventTime(SystemClock.elapsedRealtime(), periodId)
    fun generateEventTime(periodId: PeriodId?) = eventTimeFor(periodId)
    fun readingEventTime() = eventTimeFor(periodQueue.readingPeriod)
    fun sendEvent(eventTime: EventTime, id: Int, event: Any) = listeners.forEach { it.onEvent(eventTime, id, event) }
}
