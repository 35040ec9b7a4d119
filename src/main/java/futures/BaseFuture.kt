/*
 * get waits on a one-count latch until complete is called. It then returns the value, turning
 * nullMarker into null and a Failure into an ExecutionException around its cause. Atomics does the
 * compare-and-set while holding the future's monitor.
 */
package futures

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

class Failure(val cause: Throwable)

/** A future whose value is set once, by compare-and-set from null. */
open class BaseFuture {
    var value: Any? = null
    private val done = CountDownLatch(1)

    fun get(): Any? {
        done.await()
        return when (val v = value) {
            // Because null means unset, a null result has to be stored as nullMarker.
            nullMarker -> null
            is Failure -> throw ExecutionException(v.cause)
            else -> v
        }
    }

    companion object {
        val nullMarker = Any()
        val atomics = Atomics
        fun complete(future: BaseFuture) = future.done.countDown()
    }
}

object Atomics {
    fun compareAndSetValue(future: BaseFuture, expected: Any?, value: Any?) = synchronized(future) {
        (future.value === expected).also { if (it) future.value = value }
    }
}
