// Stand-in for a library's deferred task queue, named by app.tasks.TaskRunnable.
package taskqueue

interface DeferredTaskQueue {
    val pendingTasks: MutableList<Any?>
    val activeOperation: Any?
}
