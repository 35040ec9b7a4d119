package util

class Counter(var count: Int = 0) {
    fun current() = count
}

fun interface ValueConsumer<T> {
    fun accept(value: T)
}
