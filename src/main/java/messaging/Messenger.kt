package messaging

import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject

/** The engine's binary messenger: sends bytes on a named channel and hands the reply back. */
interface Messenger {
    fun send(channel: String, message: ByteBuffer?, reply: Reply?)

    fun interface Reply { fun reply(reply: ByteBuffer?) }
}

/** Encodes lists, strings, numbers, booleans and null as JSON bytes, and back. */
open class MessageCodec {
    protected open fun toJson(value: Any?): Any? =
        if (value is List<*>) JSONArray(value.map { toJson(it) }) else JSONObject.wrap(value)

    fun encode(message: Any?): ByteBuffer = ByteBuffer.wrap(JSONArray().put(toJson(message)).toString().toByteArray())

    fun decode(message: ByteBuffer?): Any? = message?.let { fromJson(JSONArray(Charsets.UTF_8.decode(it).toString()).get(0)) }

    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
        else -> value
    }
}
