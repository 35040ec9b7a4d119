package availability

import android.content.Context
import android.content.pm.PackageManager

object AvailabilityChecker {
    const val requiredVersion = 12451000
}

class Availability {
    // 0 available, 1 missing, 2 out of date, 3 disabled.
    fun check(context: Context, requiredVersion: Int): Int {
        val info = try {
            context.packageManager.getPackageInfo("com.google.android.gms", 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return 1
        }
        return when {
            info.longVersionCode < requiredVersion -> 2
            info.applicationInfo?.enabled == false -> 3
            else -> 0
        }
    }

    companion object {
        val instance = Availability()
    }
}
