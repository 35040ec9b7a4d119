package player

import io.flutter.plugin.platform.x_2
import remote.WatchStream
import remote.WriteStream

/** The remote store: its write and watch streams and the online state. */
class RemoteStreamController {
    val onlineStateTracker = x_2()
    val writeStream = WriteStream()
    val watchStream = WatchStream()
    var networkEnabled = false

    fun enableNetwork() {
        networkEnabled = true
        writeStream.start()
        watchStream.start()
    }

    fun disableNetworkInternal() {
        writeStream.stop()
        watchStream.stop()
    }
}
