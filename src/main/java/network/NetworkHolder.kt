package network

import android.content.Context
import android.net.ConnectivityManager
import messaging.MessageCodec
import messaging.Messenger

/** The network monitor's context and connectivity manager, or (kind 12) a message channel on a messenger. */
class NetworkHolder private constructor(
    val context: Context?,
    val manager: ConnectivityManager?,
    private val messenger: Messenger?,
    private val name: String,
    private val codec: MessageCodec?,
) {
    constructor(context: Context, manager: ConnectivityManager) : this(context, manager, null, "", null)

    constructor(messenger: Messenger, name: String, codec: MessageCodec, taskQueue: Any?, kind: Int) :
        this(null, null, messenger, name, codec)

    fun send(message: Any?, reply: Reply?) = messenger!!.send(
        name, codec!!.encode(message), reply?.let { r -> Messenger.Reply { r.reply(codec.decode(it)) } })

    fun interface Reply { fun reply(reply: Any?) }
}
