/*
 * Reports as a ConnectionResult code whether the Google Play services package is installed, recent
 * enough and enabled.
 */
package availability

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.common.ConnectionResult

object AvailabilityChecker {
    const val requiredVersion = 12451000
}

class Availability {
    /**
     * A missing package gives SERVICE_MISSING. The version test runs before the enabled test, so
     * an old, disabled install reports SERVICE_VERSION_UPDATE_REQUIRED, and a null applicationInfo
     * counts as enabled.
     */
    fun check(context: Context, requiredVersion: Int): Int {
        val info = try {
            context.packageManager.getPackageInfo("com.google.android.gms", 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return ConnectionResult.SERVICE_MISSING
        }
        return when {
            info.longVersionCode < requiredVersion -> ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
            info.applicationInfo?.enabled == false -> ConnectionResult.SERVICE_DISABLED
            else -> ConnectionResult.SUCCESS
        }
    }

    companion object {
        val instance = Availability()
    }
}
