package util

import android.os.Build
import android.util.Log

object Assertions {
    fun checkArgument(expression: Boolean) = Checks.checkArgument(expression)
    fun logError(tag: String, message: String, e: Throwable?) = Log.e(tag, message, e)
}

object Util {
    val sdkInt get() = Build.VERSION.SDK_INT
}
