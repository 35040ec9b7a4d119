package core

/** An analytics event named only by its kind. */
class IndexedEvent(val kind: Int)

typealias ListenerInvoker = IndexedEvent
