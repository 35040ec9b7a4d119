package remote

import rpc.StreamStatus

enum class StreamState { Initial, Open, Error }

enum class NetworkStatus { REACHABLE, UNREACHABLE }

open class BaseStream {
    var state = StreamState.Initial
    /** The status of the last close. */
    var status: StreamStatus? = null

    fun start() {
        state = StreamState.Open
    }

    fun isStarted() = state == StreamState.Open

    fun stop() {
        if (isStarted()) close(StreamState.Initial, StreamStatus.OK)
    }

    fun close(state: StreamState, status: StreamStatus) {
        this.state = state
        this.status = status
    }
}

class WriteStream : BaseStream()

class WatchStream : BaseStream()

object HeaderWhitelist {
    val names = setOf("date", "x-google-backends", "x-google-netmon-label", "x-google-service", "x-google-gfe-request-trace")
}
