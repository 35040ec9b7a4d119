package stream

/** The listener of one stream's call. */
class StreamCallback(val stream: remote.BaseStream)
