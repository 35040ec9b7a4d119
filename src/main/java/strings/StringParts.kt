package strings

object StringParts {
    fun startBuilder(a: String?, b: String?, c: String?) = StringBuilder().append(a).append(b).append(c)
}
