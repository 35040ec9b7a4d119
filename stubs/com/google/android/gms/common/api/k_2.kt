// Replaces Play services' shrunk API client settings (k): an exception mapper and a looper.
package com.google.android.gms.common.api

import android.os.Looper
import com.google.android.gms.common.api.internal.a_2

class k_2(val mapper: a_2, val looper: Looper)
