/*
 * Collects header values under canonical names in insertion order and trims each value. The
 * three-argument constructor adds CSeq, User-Agent and Session first.
 */
package headers

import app.task.MessageHeaders

// Kind 1 starts empty
class HeaderBuilder(val kind: Int) {
    val map = LinkedHashMap<String, MutableList<String>>()

    constructor(userAgent: String, cseq: Int, sessionId: String?) : this(1) {
        add("CSeq", cseq.toString())
        add("User-Agent", userAgent)
        sessionId?.let { add("Session", it) }
    }

    fun add(name: String, value: String) {
        map.getOrPut(MessageHeaders.canonicalName(name)) { ArrayList() }.add(value.trim())
    }

    /**
     * "Session: 12" becomes name "Session" and value "12"; a line without ':' gives a name with an
     * empty value.
     */
    fun addLines(lines: List<String>) = lines.forEach { add(it.substringBefore(':'), it.substringAfter(':', "")) }
}
