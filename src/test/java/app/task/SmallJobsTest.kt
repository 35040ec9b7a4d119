package app.task

import android.graphics.Typeface
import android.os.Looper
import android.os.Process
import android.os.StrictMode
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.tasks.TaskCompletionSource
import concurrent.PriorityThreadFactory
import executor.BoundedExecutor
import executor.SerialExecutor
import executor.TimedExecutor
import inject.DeferredProvider
import inject.LazyCollection
import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import provider.ValueProvider
import session.*
import tasks.GatedExecutor
import transition.ActivityHost
import transition.ContainerTransition
import ui.DialogDelegate
import util.Counter
import util.ValueConsumer
import app.dispatch.TaskDispatcher as D

@RunWith(RobolectricTestRunner::class)
class SmallJobsTest {
    @Test fun handsValuesOn() {
        val got = ArrayList<Any?>()
        TaskDispatcher(2, ValueConsumer<Any?> { got.add(it) }, "v").run()
        TaskDispatcher(21, Counter(5), observe.IntObserver { got.add(it) }).run()
        D(28, fonts.FontCallback { got.add(it) }, Typeface.DEFAULT).run()
        assertEquals(listOf("v", 5, Typeface.DEFAULT), got)
        val host = ActivityHost()
        val delegate = object : DialogDelegate {}
        TaskDispatcher(14, host, delegate).run()
        assertEquals(1, host.callbacks.size)
        assertSame(delegate, host.callbacks[0].delegate)
        assertSame(host, host.callbacks[0].host)
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        val child = View(parent.context).also { parent.addView(it); parent.startViewTransition(it); parent.removeView(it) }
        TaskDispatcher(11, parent, ContainerTransition(child) { got.add("completed") }).run()
        assertEquals(listOf(null, "completed"), listOf(child.parent, got.last()))
    }

    @Test fun bindsAndQueuesSessions() {
        val seen = ArrayList<Boolean>()
        val entry = SessionEntry { seen.add(true) }
        val binding = Binding({ seen.add(entry.binding == null) }, Relay { true }, "k1")
        TaskDispatcher(7, entry, binding).run()
        assertEquals(listOf(true, true), seen)
        assertSame(binding, entry.binding)

        val reg = SessionRegistry()
        val old = SessionEntry {}.apply { this.binding = Binding({}, Relay { true }, "k0") }
        reg.active.add(old)
        reg.pending.add(entry)
        TaskDispatcher(8, reg, entry).run()
        assertEquals(setOf(old, entry), reg.active)
        assertTrue(reg.pending.isEmpty())
        assertEquals(mapOf("k0" to old, "k1" to entry), reg.byKey)
        entry.binding = Binding({}, Relay { false }, "k1")
        TaskDispatcher(8, reg, entry).run()
        assertEquals(mapOf("k0" to old), reg.byKey)
    }

    @Test fun providesDeferredValues() {
        var handed: Any? = null
        val deferred = DeferredProvider { handed = it }
        val p = ValueProvider<Any?> { 3 }
        TaskDispatcher(15, deferred, p).run()
        assertSame(p, handed)
        assertSame(p, deferred.delegate)
        val e = assertThrows(IllegalStateException::class.java) { TaskDispatcher(15, deferred, p).run() }
        assertEquals("provide() can be called only once.", e.message)

        val list = LazyCollection()
        TaskDispatcher(16, list, p).run()
        assertEquals(listOf(p), list.providers)
        list.values = ArrayList()
        TaskDispatcher(16, list, p).run()
        assertEquals(listOf(3), list.values)
    }

    @Test fun runsWorkUnderPriorityPermitsAndFutures() {
        val policy = StrictMode.ThreadPolicy.Builder().detectDiskReads().build()
        val seen = ArrayList<Any>()
        val t = Thread(TaskDispatcher(17, PriorityThreadFactory(10, policy), Runnable {
            seen += Process.getThreadPriority(Process.myTid())
            seen += StrictMode.getThreadPolicy().toString()
        }))
        t.start(); t.join()
        assertEquals(listOf(10, policy.toString()), seen)

        val calls = List(3) { PendingCall() }
        TaskDispatcher(18, Callable { 7 }, calls[0]).run()
        TaskDispatcher(18, Callable { null }, calls[1]).run()
        val boom = Exception("boom")
        TaskDispatcher(18, Callable { throw boom }, calls[2]).run()
        assertEquals(7, calls[0].future.get())
        assertNull(calls[1].future.get())
        assertSame(boom, assertThrows(ExecutionException::class.java) { calls[2].future.get() }.cause)

        val bounded = BoundedExecutor(Executors.newFixedThreadPool(3), 1)
        val running = AtomicInteger()
        val order = Collections.synchronizedList(ArrayList<Int>())
        for (i in 1..3) bounded.execute {
            order += if (running.incrementAndGet() == 1) i else -i
            Thread.sleep(20)
            running.decrementAndGet()
        }
        repeat(200) { if (order.size < 3 || bounded.permits.availablePermits() < 1) Thread.sleep(10) }
        assertEquals(listOf(1, 2, 3), order)
        assertEquals(1, bounded.permits.availablePermits())
    }

    @Test fun dispatchCompletesAndReleases() {
        val ok = TaskCompletionSource<Any?>()
        D(23, ok, Callable { 7 }).run()
        assertEquals(7, ok.task.result)
        val failed = TaskCompletionSource<Any?>()
        val boom = Exception("boom")
        D(23, failed, Callable { throw boom }).run()
        assertSame(boom, failed.task.exception)

        val ran = ArrayList<Any>()
        val serial = SerialExecutor(Semaphore(0))
        D(24, serial, Runnable { ran += 24 }).run()
        val gated = GatedExecutor(Semaphore(0))
        D(26, gated, Runnable { ran += 26 }).run()
        assertThrows(IllegalStateException::class.java) { D(24, serial, Runnable { throw IllegalStateException() }).run() }
        assertThrows(IllegalStateException::class.java) { D(26, gated, Runnable { throw IllegalStateException() }).run() }
        val timed = TimedExecutor()
        D(25, timed, Runnable { ran += timed.lastRunMs > 0 }).run()
        assertEquals(listOf(24, 26, true), ran)
        assertEquals(2, serial.semaphore.availablePermits())
        assertEquals(2, gated.permits.availablePermits())
    }

    @Test fun schedulesProfileInstall() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime = 4242L
        D(27, null, app).run()
        val looper = shadowOf(Looper.getMainLooper())
        val delay = looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
        assertTrue("delay $delay", delay in 5000..5999)
        looper.idleFor(Duration.ofMillis(6000))
        assertEquals("4242", File(app.filesDir, "profile_installed_for.txt").readText())
    }
}
