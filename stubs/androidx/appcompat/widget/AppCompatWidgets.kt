// Stand-ins for AppCompat widget internals named by app.tasks.MultiTaskRunnable: called members
// only, not working widgets.
package androidx.appcompat.widget

import android.content.Context
import android.view.View

abstract class ActionMenuView {
    /** The menu presenter, if any. */
    abstract val z: Presenter?

    interface Presenter {
        fun showOverflowMenu(): Boolean
    }
}

abstract class Toolbar {
    /** The menu view, if inflated. */
    abstract val a: ActionMenuView?
}

abstract class SearchView {
    /** The search text field; f says a soft-input request is pending. */
    abstract class SearchAutoComplete(context: Context) : View(context) {
        abstract var f: Boolean
    }
}
