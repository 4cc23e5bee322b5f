// Stand-ins for a library's observer registry, named by app.tasks.TaskRunnable.
package observers

interface ObserverEntry

interface ObserverKey

abstract class ObserverRegistry {
    @JvmField val lock = Any()
    abstract val entries: Map<Any?, Any?>
    abstract fun notifyEntry(entry: ObserverEntry)
}

interface ObserverSession {
    val registry: Any
    val selectedKeys: Any?
    fun prepare()
}
