/*
 * Robolectric tests for plugin jobs: clearing state and registrations, closing named app
 * instances, reporting print-job results and posting channel messages. The tests share messenger
 * and got. listen installs a handler for a channel that decodes each incoming message into got and
 * replies with the encoded reply value. Later assertions compare got against every message sent in
 * that test, in order. ResultCallback is also checked directly through ReplyHandler replies.
 */
package plugin

import android.print.IPrintManager
import android.print.PrintJob
import android.print.PrintJobInfo
import android.print.PrintJobInfo.*
import android.print.PrintManager
import apps.AppInstance
import com.google.android.gms.tasks.TaskCompletionSource
import messaging.EngineMessenger
import messaging.MessageCodec
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import printing.PrintHolder
import printing.PrintPlugin
import webview.*

@RunWith(RobolectricTestRunner::class)
class PluginCallsTest {
    // If a channel has no handler, the messenger replies null.
    private val messenger = EngineMessenger()
    private val got = ArrayList<Any?>()

    private fun src() = TaskCompletionSource<Any?>()

    private fun listen(name: String, reply: Any? = null) {
        // The message is decoded before the reply is sent, so got already holds it when the
        // sender's reply callback runs.
        messenger.handlers[name] = EngineMessenger.Handler { m, r -> got.add(MessageCodec().decode(m)); r.reply(MessageCodec().encode(reply)) }
    }

    @Test fun resetStateAndCleanUp() {
        val plugin = AppPlugin().apply { state["k"] = 1 }
        AppPlugin.instances["a"] = plugin
        val t20 = src()
        app.task.TaskDispatcher(20, plugin, t20).run()
        assertTrue(plugin.state.isEmpty() && AppPlugin.instances.isEmpty() && t20.task.isSuccessful)
        val holder = PluginState().apply { state["k"] = 1 }
        PluginCleanup.registered.add(Any())
        val d11 = src()
        app.dispatch.TaskDispatcher(11, holder, d11).run()
        assertTrue(PluginCleanup.registered.isEmpty() && holder.state.isEmpty() && d11.task.isSuccessful)
    }

    @Test fun closeHandle() {
        // Building the instance registers it under "one". After job 22, named("one") throws, so
        // the job removed it.
        AppInstance("one")
        val one = src()
        app.task.TaskDispatcher(22, "one", one).run()
        assertTrue(one.task.isSuccessful)
        assertThrows(IllegalStateException::class.java) { AppInstance.named("one") }
        val missing = src()
        // An unknown name fails the task with IllegalStateException instead of throwing.
        app.task.TaskDispatcher(22, "missing", missing).run()
        assertTrue(missing.task.exception is IllegalStateException)
        val two = AppInstance("two").apply { delete() }
        assertThrows(IllegalStateException::class.java) { two.delete() }
    }

    @Test fun printResults() {
        val manager = PrintManager(RuntimeEnvironment.getApplication(), IPrintManager.Default(), 0, 0)
        // The PrintJob constructor is reached by reflection, with accessibility forced.
        val job = { state: Int -> PrintJob::class.java.getDeclaredConstructor(PrintJobInfo::class.java, PrintManager::class.java)
            .apply { isAccessible = true }.newInstance(PrintJobInfo().apply { setState(state) }, manager) }
        listen(PrintPlugin.NAME)
        val plugin = PrintPlugin(messenger)
        // The flag starts true. Only STATE_STARTED leaves it true, and only the three finished
        // states produce a report in got.
        for (state in intArrayOf(STATE_COMPLETED, STATE_CANCELED, STATE_FAILED, STATE_STARTED)) {
            val flag = booleanArrayOf(true)
            app.dispatch.TaskDispatcher(9, PrintHolder(plugin, state, job(state)), flag).run()
            assertEquals(state == STATE_STARTED, flag[0])
        }
        // The error path reports state 0, false and the exception's message.
        app.dispatch.TaskDispatcher(10, PrintHolder(plugin, 0, null), Exception("boom")).run()
        assertEquals(listOf(listOf(STATE_COMPLETED, true, null), listOf(STATE_CANCELED, false, null),
            listOf(STATE_FAILED, false, "Unable to print"), listOf(0, false, "boom")), got)
    }

    @Test fun postMessage() {
        val registrar = Registrar(messenger)
        // Identifier 5 is why the posted message starts with 5.
        val c1 = JsChannel(ChannelApi(registrar)).also { registrar.identifiers[it] = 5L }
        listen("dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", listOf<Any>())
        app.dispatch.TaskDispatcher(29, c1, "hello").run()
        assertEquals(listOf(listOf(5, "hello")), got)
        // An empty reply list is success. A three-element list becomes a ChannelError whose code
        // is the first element.
        val ok = ResultCallback(0).also { ReplyHandler(it, 11).reply(listOf<Any>()) }
        assertTrue(ok.result!!.isSuccess)
        val failed = ResultCallback(0).also { ReplyHandler(it, 11).reply(listOf("c", "m", null)) }
        assertEquals("c", (failed.result!!.exceptionOrNull() as ChannelError).code)
    }
}
