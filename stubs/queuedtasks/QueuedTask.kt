// Stand-in for a queued task of one of the bundled libraries (case 3 of app.tasks.TaskRunnable, its
// only caller, doesn't tell which one), named by app.tasks.TaskRunnable.
package queuedtasks

interface QueuedTask {
    val action: Runnable
}
