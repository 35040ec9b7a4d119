// Replaces Play services' shrunk API exception mapper (a), which the verification client's settings carry.
package com.google.android.gms.common.api.internal

class a_2
