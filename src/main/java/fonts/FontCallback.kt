/*
 * A single-method callback that takes a Typeface and can be written as a Kotlin lambda.
 */
package fonts

import android.graphics.Typeface

fun interface FontCallback {
    fun onTypefaceReady(typeface: Typeface)
}
