/*
 * Caches a token in memory and gives lazy access to a per-app SharedPreferences file. StoredToken
 * comes either from a stored JSON record or from a raw JWT, whose claims in seconds become
 * milliseconds.
 */
package appcheck

import android.content.Context
import android.content.SharedPreferences
import java.util.Base64
import java.util.function.Supplier
import org.json.JSONObject

class AppCheckManager(val storage: TokenStorage) {
    var cachedToken: StoredToken? = null
}

class TokenStorage(context: Context, appKey: String) {
    /**
     * The appKey in the name gives each app its own file, and the file is opened on first use
     * rather than at construction.
     */
    private val prefs by lazy { context.getSharedPreferences("com.google.firebase.appcheck.store.$appKey", Context.MODE_PRIVATE) }
    val preferences = Supplier<SharedPreferences> { prefs }

    object log { const val tag = "StorageHelper" }
}

class StoredToken(val token: String, val receivedAt: Long, val expiresIn: Long) {
    companion object {
        /**
         * A missing or mistyped field throws JSONException.
         */
        fun fromJson(json: String) = JSONObject(json).run { StoredToken(getString("token"), getLong("receivedAt"), getLong("expiresIn")) }

        // A raw JWT: the claims in its middle part give iat and exp in seconds.
        fun fromRawToken(raw: String): StoredToken = try {
            val parts = raw.split('.')
            require(parts.size == 3)
            val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
            val iat = claims.getLong("iat") * 1000
            // iat 1000 and exp 4600 give receivedAt 1000000 and expiresIn 3600000 ms.
            StoredToken(raw, iat, claims.getLong("exp") * 1000 - iat)
        } catch (e: Exception) {
            // A wrong part count, bad base64, bad JSON or a missing claim all surface here, with
            // the original as the cause.
            throw IllegalArgumentException("Not a JWT: $raw", e)
        }
    }
}
