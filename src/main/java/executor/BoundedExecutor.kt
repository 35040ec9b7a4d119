/*
 * Limits how many submitted commands the delegate runs at once. execute queues a command, then
 * scheduleNext starts as many as the free semaphore permits allow, each wrapped in a kind-19
 * TaskDispatcher.
 */
package executor

import app.task.TaskDispatcher
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore

class BoundedExecutor(private val delegate: Executor, permits: Int) : Executor {
    val permits = Semaphore(permits)
    private val queue = ConcurrentLinkedQueue<Runnable>()

    override fun execute(command: Runnable) {
        queue.add(command)
        scheduleNext()
    }

    fun scheduleNext() {
        while (queue.isNotEmpty() && permits.tryAcquire()) {
            val next = queue.poll()
            // Another thread can drain the queue between the emptiness check and poll; the permit
            // is then given back.
            if (next == null) permits.release() else delegate.execute(TaskDispatcher(19, this, next))
        }
    }
}

class SerialExecutor(val semaphore: Semaphore)

class TimedExecutor(var lastRunMs: Long = 0)
