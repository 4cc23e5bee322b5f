// Stand-in for a RecyclerView drag helper, named by app.tasks.MultiTaskRunnable.
package dragging

interface DragTracker {
    fun setDragState(state: Int)
}
