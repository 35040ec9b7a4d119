package session

fun interface LinkTarget {
    fun isActive(): Boolean
}

class Relay(val target: LinkTarget)

class Binding(val onAttach: Runnable, val relay: Relay?, private val id: Any?) {
    fun key() = id
}

class SessionEntry(val onBound: Runnable) {
    var binding: Binding? = null
}

class SessionRegistry {
    val active = HashSet<SessionEntry>()
    val pending = HashSet<SessionEntry>()
    val byKey = HashMap<Any?, SessionEntry>()

    fun refresh(entry: SessionEntry) {
        val binding = entry.binding ?: return
        if (entry in active && binding.relay?.target?.isActive() == true) byKey[binding.key()] = entry
    }
}
