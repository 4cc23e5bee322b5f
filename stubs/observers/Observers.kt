// Stand-ins for an observer registry of one of the bundled libraries (case 12 of app.tasks.TaskRunnable,
// its only caller, doesn't tell which one), named by app.tasks.TaskRunnable.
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
