// Stand-ins for RecyclerView internals named by app.tasks.MultiTaskRunnable: called members only,
// not working widgets.
package androidx.recyclerview.widget

abstract class RecyclerView {
    /** The item animator, if any. */
    abstract val F0: Any?
    abstract var d1: Boolean
}

abstract class StaggeredGridLayoutManager {
    abstract fun B0()
}
