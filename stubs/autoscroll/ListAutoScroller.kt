// Stand-in for the core library's list auto-scroll helper, named by app.tasks.MultiTaskRunnable.
package autoscroll

import android.view.View
import android.widget.ListView

interface ListAutoScroller {
    var animating: Boolean
    var needsReset: Boolean
    var needsCancel: Boolean
    val scroller: Scroller
    val target: View
    val targetList: ListView
    fun shouldAnimate(): Boolean

    interface Scroller {
        var startTime: Long
        var stopTime: Long
        var lastTime: Long
        var stopValue: Float
        val rampDownDuration: Long
        val targetVelocity: Float
        fun valueAt(time: Long): Float
    }
}
