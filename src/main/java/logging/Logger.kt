package logging

import android.util.Log

/** Level 1 logs debug messages too, level 2 only warnings and errors. */
object Logger {
    var logLevel = 2
    fun isDebugEnabled() = logLevel <= 1
    fun log(level: Int, tag: String, format: String, vararg args: Any?) {
        if (level < logLevel) return
        val msg = String.format(format, *args)
        if (level == 1) Log.d(tag, msg) else Log.w(tag, msg)
    }
}
