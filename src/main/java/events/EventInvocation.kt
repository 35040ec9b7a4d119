/*
 * Bundles an event time, decoder counters and a kind number; it has no behavior.
 */
package events

class EventInvocation(val eventTime: analytics.EventTime, val counters: player.DecoderCounters, val kind: Int)
