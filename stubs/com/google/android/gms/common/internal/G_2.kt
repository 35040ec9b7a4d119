// Replaces Play services' shrunk null check (G.h), handing on to basement's Preconditions.
package com.google.android.gms.common.internal

object G_2 {
    fun <T> h(value: T?): T = Preconditions.checkNotNull(value)
}
