// Stand-in for Google Play services' wake lock, named by app.tasks.MultiTaskRunnable.
package wakelocks

abstract class TimedWakeLock {
    @JvmField val lock = Any()
    abstract val tag: Any?
    abstract var refCount: Int
    abstract fun isHeld(): Boolean
    abstract fun releaseAllHolders()
    abstract fun release()
}
