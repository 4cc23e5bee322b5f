// Stand-in for Material's bottom sheet settling task, named by app.tasks.MultiTaskRunnable.
package sheets

interface StateSettler {
    var posted: Boolean
    val behavior: Any
    val targetState: Int
    fun settle(state: Int)
}
