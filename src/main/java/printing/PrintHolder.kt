package printing

import android.print.PrintJob
import messaging.MessageCodec
import messaging.Messenger
import network.NetworkHolder

/** A print job of [plugin], by its index, with the platform's job once printing started. */
class PrintHolder(val plugin: PrintPlugin, val index: Int, val printJob: PrintJob?)

class PrintPlugin(val messenger: Messenger) {
    fun reportPrintResult(holder: PrintHolder, completed: Boolean, error: String?) =
        NetworkHolder(messenger, NAME, MessageCodec(), null, 12).send(listOf(holder.index, completed, error), null)

    companion object {
        const val NAME = "printing"
    }
}
