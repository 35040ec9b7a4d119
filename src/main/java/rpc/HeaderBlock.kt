package rpc

/** Header names and values as bytes, in order. */
class HeaderBlock(val names: List<ByteArray>, val values: List<ByteArray>) {
    val size: Int get() = names.size

    fun nameAt(i: Int) = names[i]

    fun get(key: HeaderPair): Any? {
        val i = names.indexOfFirst { String(it, Charsets.ISO_8859_1) == key.name }
        return if (i < 0) null else key.marshaller(values[i])
    }

    companion object {
        val asciiMarshaller: (ByteArray) -> Any? = { String(it, Charsets.US_ASCII) }
    }
}

class HeaderPair(val name: String, val marshaller: (ByteArray) -> Any?)

data class StreamStatus(val code: Int) {
    fun isOk() = code == 0

    companion object {
        val OK = StreamStatus(0)
    }
}
