/*
 * Feeds reachability changes into the remote stream controller by queueing a kind-21
 * TaskDispatcher with REACHABLE or UNREACHABLE on the given executor. The change is therefore
 * handled there rather than on the callback's thread. ConnectivityCallback reacts to
 * default-network availability and loss, and ConnectivityReceiver to connectivity broadcasts.
 */
package connectivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import app.dispatch.TaskDispatcher
import player.RemoteStreamController
import remote.NetworkStatus
import java.util.concurrent.Executor

class ConnectivityCallback(val remoteStore: RemoteStreamController, val queue: Executor) :
    ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) = queue.execute(TaskDispatcher(21, remoteStore, NetworkStatus.REACHABLE))
    override fun onLost(network: Network) = queue.execute(TaskDispatcher(21, remoteStore, NetworkStatus.UNREACHABLE))
}

class ConnectivityReceiver(val remoteStore: RemoteStreamController, val queue: Executor) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val info = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        // No active network counts as unreachable.
        val status = if (info?.isConnected == true) NetworkStatus.REACHABLE else NetworkStatus.UNREACHABLE
        queue.execute(TaskDispatcher(21, remoteStore, status))
    }
}
