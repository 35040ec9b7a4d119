/*
 * Copies an array into a new List, so later changes to the array don't show in it.
 */
package collections

object CollectionUtils {
    fun <T> listOf(array: Array<T>): List<T> = array.toList()
}
