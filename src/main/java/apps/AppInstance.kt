package apps

/** A named app instance: live in [instances] from its creation until [delete]. */
class AppInstance(val name: String) {
    init {
        instances[name] = this
    }

    fun delete() = check(instances.remove(name, this)) { "App $name was deleted" }

    companion object {
        val instances = HashMap<String, AppInstance>()

        fun named(name: String) = instances[name] ?: throw IllegalStateException("No app named $name")
    }
}
