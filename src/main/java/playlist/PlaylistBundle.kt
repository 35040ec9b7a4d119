package playlist

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.dispatch.TaskDispatcher
import java.io.FileNotFoundException

class PlaylistBundle(val url: Uri, val context: Context) {
    val handler = Handler(Looper.getMainLooper())
    var loadPending = false
    var current = false
    var lines = emptyList<String>()
    var segmentUris = emptyList<Uri>()
    var error: Exception? = null

    fun invalidate(reload: Boolean) {
        current = false
        if (reload && !loadPending) {
            loadPending = true
            handler.post(TaskDispatcher(22, this, url))
        }
    }

    fun loadPlaylist(uri: Uri) {
        error = try {
            val stream = context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
            lines = stream.bufferedReader().use { it.readLines() }
            segmentUris = lines.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.map(Uri::parse)
            null
        } catch (e: Exception) {
            e
        }
        current = error == null
    }
}
