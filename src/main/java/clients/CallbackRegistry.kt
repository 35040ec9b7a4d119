/*
 * One shared HashSet of arbitrary objects; null is allowed and there is no locking.
 */
package clients

object CallbackRegistry {
    val instance = HashSet<Any?>()
}
