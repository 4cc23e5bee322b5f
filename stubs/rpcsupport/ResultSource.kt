// Stand-in for Google Play services' task completion source, named by app.tasks.MultiTaskRunnable.
package rpcsupport

interface ResultSource {
    fun tryFail(error: Exception): Boolean
}
