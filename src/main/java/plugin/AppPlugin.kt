package plugin

class AppPlugin {
    val state = HashMap<String, Any?>()

    fun resetState() = state.clear()
    fun reset() = resetState()

    companion object {
        val instances = HashMap<String, Any>()
    }
}

typealias PluginState = AppPlugin

/** What the plugin registered to be cleaned up. */
object PluginCleanup {
    val registered = ArrayList<Any>()

    fun clear() = registered.clear()
}
