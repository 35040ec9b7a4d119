package provider

fun interface ValueProvider<T> {
    fun get(): T
}
