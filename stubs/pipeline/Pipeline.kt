// Stand-ins for camera pipeline internals, named by app.tasks.TaskRunnable.
package pipeline

interface OutputRequestTracker {
    var cancelled: Boolean
    fun notifyStateChanged()
}

interface Quadruple {
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?
}
