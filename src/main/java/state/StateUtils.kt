package state

object StateUtils {
    fun isState(state: Int, code: Int) = state == code
}
