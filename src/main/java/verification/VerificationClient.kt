package verification

import android.content.Context
import com.google.android.gms.common.api.k_2

class VerificationApi(val name: String) {
    companion object {
        val api = VerificationApi("SafetyNet.API")
    }
}

class VerificationClient(val context: Context, val activity: Any?, val api: VerificationApi, val options: Any?, val settings: k_2)
