package enums

object Ordinals {
    // Type indexes start at 1; branches at 0.
    fun ordinal(index: Int) = index - 1
}
