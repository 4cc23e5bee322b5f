// Stand-in for a library's queued task, named by app.tasks.TaskRunnable.
package queuedtasks

interface QueuedTask {
    val action: Runnable
}
