/*
 * fail() completes the future with a Failure only if no value is set yet, so later calls change
 * nothing.
 */
package app.task

import concurrent.SettableTaskFuture
import futures.BaseFuture
import futures.Failure

class PendingCall {
    val future = SettableTaskFuture()

    fun fail(e: Throwable) {
        if (BaseFuture.atomics.compareAndSetValue(future, null, Failure(e))) BaseFuture.complete(future)
    }
}
