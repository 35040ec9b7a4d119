/*
 * Read-only wrappers. FixedList.copyOf snapshots a collection into an ArrayFixedList, and
 * ListBuilder snapshots its items the same way.
 */
package collect

interface FixedList<out E> : List<E> {
    companion object {
        fun <E> copyOf(items: Collection<E>): FixedList<E> = ArrayFixedList(items.toList())
    }
}

class ArrayFixedList<out E>(items: List<E>) : FixedList<E>, List<E> by items {
    companion object {
        val EMPTY = ArrayFixedList<Nothing>(emptyList())
    }
}

// An unmodifiable map from each key to its values, in order
class ArrayFixedMap<K, V>(val map: Map<K, List<V>>) {
    /**
     * An absent key gives an empty list, not null.
     */
    fun getAll(key: K) = map[key] ?: emptyList()

    companion object {
        // Pairs up the first size * 2 entries, so ["Range", "npt=0-"] with size 1 gives
        // {Range=[npt=0-]}. A repeated key keeps only its last value, and the third argument isn't
        // read.
        fun <T> create(size: Int, keysAndValues: Array<out T>, unused: Any?) =
            ArrayFixedMap((0 until size).associate { keysAndValues[2 * it] to listOf(keysAndValues[2 * it + 1]) })
    }
}

class ListBuilder(capacity: Int) {
    private val items = ArrayList<Any?>(capacity)
    fun add(item: Any?) = items.add(item)
    fun build() = FixedList.copyOf(items)
}
