package webview

import java.util.IdentityHashMap
import messaging.MessageCodec
import messaging.Messenger
import network.NetworkHolder

/** Holds the objects shared with the engine's side by identifier; its codec sends them as that identifier. */
class Registrar(val messenger: Messenger) {
    val identifiers = IdentityHashMap<Any?, Long>()

    fun codec() = object : MessageCodec() {
        override fun toJson(value: Any?): Any? = identifiers[value] ?: super.toJson(value)
    }
}

class ChannelApi(val registrar: Registrar)

class JsChannel(val api: ChannelApi)

class ChannelError(val code: String?, message: String?, val details: Any?) : Exception(message)

/** Kind 11: a reply [code, message, details] is a failure, a shorter list a success, no list a channel error. */
class ReplyHandler(val callback: (Result<Unit>) -> Unit, kind: Int) : NetworkHolder.Reply {
    override fun reply(reply: Any?) {
        val list = reply as? List<*> ?: listOf("channel-error", "No reply", null)
        callback(if (list.size > 1) Result.failure(ChannelError(list[0] as String?, list[1] as String?, list[2])) else Result.success(Unit))
    }
}

/** Kind 0: keeps the result it got. */
class ResultCallback(kind: Int) : (Result<Unit>) -> Unit {
    var result: Result<Unit>? = null

    override fun invoke(result: Result<Unit>) {
        this.result = result
    }
}
