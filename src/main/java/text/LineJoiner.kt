package text

// Kind 0 joins every part as its string
class LineJoiner(val separator: String, val kind: Int) {
    fun join(parts: List<*>) = parts.joinToString(separator)
}
