package observe

fun interface IntObserver {
    fun onValue(value: Int)
}
