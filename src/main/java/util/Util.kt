package util

import android.util.Log

object Assertions {
    fun checkArgument(expression: Boolean) = Checks.checkArgument(expression)
    fun logError(tag: String, message: String, e: Throwable?) = Log.e(tag, message, e)
}
