package util

object Checks {
    fun checkArgument(condition: Boolean) = require(condition)
    fun checkState(condition: Boolean) = check(condition)
}

object Conversions {
    fun millisToMicros(ms: Long) = ms * 1000
}
