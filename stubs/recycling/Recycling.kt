// Stand-ins for RecyclerView's item animator internals, named by app.tasks.MultiTaskRunnable:
// called members only, not a working animator.
package recycling

import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewPropertyAnimator

interface ItemHolder {
    val itemView: View
}

interface MoveRecord {
    val holder: ItemHolder
}

interface ChangeRecord {
    val holder: ItemHolder
}

interface PendingItemAnimator {
    val pendingRemovals: MutableList<ItemHolder>
    val pendingMoves: MutableList<MoveRecord>
    val pendingChanges: MutableList<ChangeRecord>
    val pendingAdditions: MutableList<ItemHolder>
    val removeAnimations: MutableList<ItemHolder>
    val movesList: MutableList<ArrayList<MoveRecord>>
    val changesList: MutableList<ArrayList<ChangeRecord>>
    val additionsList: MutableList<ArrayList<ItemHolder>>
    val removeDuration: Long
    val moveDuration: Long
    val changeDuration: Long
}

class PendingBatchRunner(animator: PendingItemAnimator, batch: List<*>, kind: Int) : Runnable {
    override fun run() { throw UnsupportedOperationException() }
}

/**
 * Overrides no callback, so nothing happens when the animation ends; RecyclerView's
 * DefaultItemAnimator there resets alpha, drops the holder from removeAnimations and dispatches
 * remove finished.
 */
class RemoveAnimationListener(animator: PendingItemAnimator, holder: ItemHolder, animation: ViewPropertyAnimator, view: View) :
    AnimatorListenerAdapter()

interface ScrollbarFader {
    var animationState: Int
    val fadeAnimator: ValueAnimator
}
