// Replaces Play services' shrunk API client settings (k): an exception mapper and a looper.
package com.google.android.gms.common.api

import android.os.Looper
import com.google.android.gms.common.api.internal.ApiExceptionMapper

class k_2(val mapper: ApiExceptionMapper, val looper: Looper)
