// Stand-in for the shrunk assertion helper: N throws with the message when the condition is false.
package android.support.v4.media.session

object b_2 {
    @JvmStatic
    fun N(message: String, condition: Boolean) {
        if (!condition) throw AssertionError(message)
    }
}
