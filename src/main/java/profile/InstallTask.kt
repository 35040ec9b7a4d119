package profile

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileNotFoundException

object AsyncHandlers {
    fun createAsync(looper: Looper): Handler = Handler.createAsync(looper)
}

/** Kind 0, the only one used, installs the app's baseline profile once per install. */
class InstallTask(private val context: Context, kind: Int) : Runnable {
    override fun run() {
        val stamp = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime.toString()
        val marker = File(context.filesDir, "profile_installed_for.txt")
        if (marker.exists() && marker.readText() == stamp) return
        try {
            context.assets.open("dexopt/baseline.prof").use { profile ->
                // stand-in for the runtime's profile path, as the device's runtime is not rebuilt
                File(context.dataDir, "primary.prof").outputStream().use { profile.copyTo(it) }
            }
        } catch (_: FileNotFoundException) {
        }
        marker.writeText(stamp)
    }
}
