package plugin

class AppPlugin {
    val state = HashMap<String, Any?>()

    fun resetState() = state.clear()

    companion object {
        val instances = HashMap<String, Any>()
    }
}

class PluginState {
    val values = HashMap<String, Any?>()

    fun reset() = values.clear()

    companion object {
        val instances = HashMap<String, PluginState>()
    }
}

/** What the plugin registered to be cleaned up. */
object PluginCleanup {
    val registered = ArrayList<Any>()

    fun clear() = registered.clear()
}
