/*
 * Moves a StreamClient along as responses arrive. A DESCRIBE response's media sections become the
 * tracks and start SETUP, a PAUSE response plays any pending seek, and a send failure goes to the
 * relay.
 */
package callback

import app.task.MessageHeaders
import app.task.SessionDescription
import app.task.StreamClient
import app.task.StreamException

// Kind 1 is a client's message listener, kind 2 a DESCRIBE response with its session description
class ResponseCallback(val kind: Int, val client: StreamClient?, val headers: MessageHeaders?, val session: SessionDescription?) {
    constructor(client: StreamClient) : this(1, client, null, null)
    constructor(kind: Int, headers: MessageHeaders, session: SessionDescription) : this(kind, null, headers, session)

    fun onDescribeResponse(response: ResponseCallback) {
        // Only instances built with a client have one; on the others this throws
        // NullPointerException.
        val client = client!!
        client.state = 0
        client.tracks = response.session!!.media
        client.continueSetup()
    }

    fun onSendingFailed(e: Exception) = StreamClient.reportError(client!!, StreamException(e))

    fun onPauseResponse() {
        val client = client!!
        client.state = 1
        if (client.pendingSeekPositionUs != StreamClient.TIME_UNSET) client.play(client.pendingSeekPositionUs)
    }
}
