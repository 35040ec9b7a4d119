// Replaces the Flutter engine's side of messaging.Messenger: each message goes to the handler set for its channel.
package messaging

import java.nio.ByteBuffer

class EngineMessenger : Messenger {
    val handlers = HashMap<String, Handler>()

    override fun send(channel: String, message: ByteBuffer?, reply: Messenger.Reply?) {
        val handler = handlers[channel]
        if (handler == null) reply?.reply(null) else handler.onMessage(message) { reply?.reply(it) }
    }

    fun interface Handler { fun onMessage(message: ByteBuffer?, reply: Messenger.Reply) }
}
