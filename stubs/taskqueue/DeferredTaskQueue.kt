// Stand-in for a deferred task queue of one of the bundled libraries (case 3 of app.tasks.TaskRunnable,
// its only caller, doesn't tell which one), named by app.tasks.TaskRunnable.
package taskqueue

interface DeferredTaskQueue {
    val pendingTasks: MutableList<Any?>
    val activeOperation: Any?
}
