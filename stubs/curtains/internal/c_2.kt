// Stand-in for a window-callbacks library internal (a draw listener on a view), named by
// app.tasks.MultiTaskRunnable.
package curtains.internal

import android.view.View
import android.view.ViewTreeObserver

abstract class c_2 : ViewTreeObserver.OnDrawListener {
    abstract val b: View
}
