// Stand-in for Material's bottom sheet behaviour, named by app.tasks.MultiTaskRunnable: called
// members only.
package com.google.android.material.bottomsheet

abstract class BottomSheetBehavior<V> {
    /** The drag helper, if any. */
    abstract val O: DragHelper?
    /** The current state. */
    abstract val N: Int
    abstract fun C(state: Int)

    interface DragHelper {
        fun continueSettling(): Boolean
    }

    companion object {
        const val STATE_SETTLING = 2
    }
}
