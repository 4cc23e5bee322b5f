/*
 * Runs one of many small deferred actions, chosen by an integer index, against a single object
 * passed in at construction. Each branch of run() casts content to the type that branch expects,
 * so a content that does not match its index fails with a ClassCastException only when the task
 * runs. Branches cancel work, release resources, settle UI state or flush queues. Only the
 * auto-scroll branch posts itself back for the next animation frame. It keeps running until its
 * own checks stop it. Content and index are fixed once constructed, so the same instance always
 * repeats the same action.
 */
package app.tasks

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.SearchView.SearchAutoComplete
import androidx.appcompat.widget.Toolbar
import androidx.camera.camera2.internal.r0_2
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.google.android.gms.internal.mlkit_vision_barcode.A8
import com.google.android.gms.internal.mlkit_vision_barcode.zzrc
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.google.common.util.concurrent.P_2
import com.google.crypto.tink.internal.t_2

import io.flutter.embedding.engine.FlutterEngine
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.util.AutoClosableReentrantLock

import apiclient.ClientConnection
import apiclient.SignInTracker
import autoscroll.ListAutoScroller
import connection.ConnectionOutcome
import dragging.DragTracker
import holders.ValuePair
import popupwidgets.PopupListView
import recycling.ChangeRecord
import recycling.ItemHolder
import recycling.MoveRecord
import recycling.PendingBatchRunner
import recycling.PendingItemAnimator
import recycling.RemoveAnimationListener
import recycling.ScrollbarFader
import rpcsupport.ResultSource
import sheets.StateSettler
import wakelocks.TimedWakeLock

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Future

import me.carda.awesome_notifications.DartBackgroundExecutor
import me.carda.awesome_notifications.core.logs.Logger

/**
 * Single Runnable type used for many unrelated callbacks, with the index selecting the behaviour
 * and content supplying the object that behaviour acts on.
 */
class MultiTaskRunnable : Runnable {
    val content : Any
    val index: Int

    /**
     * The index is not range-checked here; any value not matched by an earlier branch falls
     * through to the StaggeredGridLayoutManager branch.
     */
    constructor(content : Any, index: Int) {
        this.content = content
        this.index = index
    }

    /**
     * Each call performs exactly one branch; nothing is shared between branches except the fields.
     */
    override fun run() {
        when (index) {
            0 -> (content as P_2<*>).cancel(true)

            1 -> {
                // Clears both references so the pair no longer keeps either object reachable.
                val content = content as ReferencePair
                content.second = null
                content.first = null
            }

            2 -> {
                val content = content as TimedWakeLock
                // Holding the wake lock's own lock keeps the held check, the release of holders
                // and the final release from interleaving with other users of the same lock.
                synchronized(content.lock) {
                    if (content.isHeld()) {
                        Log.e(
                            "WakeLock",
                            content.tag.toString() + " ** IS FORCE-RELEASED ON TIMEOUT **"
                        )
                        content.releaseAllHolders()
                        // If releasing all holders still leaves it held, the count is forced to 1
                        // so that the single release() below drops the last hold instead of only
                        // decrementing.
                        if (content.isHeld()) {
                            content.refCount = 1
                            content.release()
                        }
                    }
                }
            }

            3 -> {
                val content = content as StateSettler
                // Cleared first so that a later request can post this settler again, even when
                // this run ends without settling.
                content.posted = false
                val behavior = content.behavior as BottomSheetBehavior<*>
                // While O exists and its continueSettling() returns true, settle is requested
                // again with the same target. Otherwise, if N still equals STATE_SETTLING, C
                // receives the target state.
                if (behavior.O != null && behavior.O!!.continueSettling()) {
                    content.settle(content.targetState)
                } else if (behavior.N == BottomSheetBehavior.STATE_SETTLING) {
                    behavior.C(content.targetState)
                }
            }

            4 -> {
                val analyzer = content as A8
                // All checks and the reset call happen under the lock held in c, so the state read
                // cannot change between the checks and the call.
                synchronized(analyzer.c) {
                    if (analyzer.q == 2 && !analyzer.b.get()) {
                        val future: Future<*>? = analyzer.n
                        if (future != null && !future.isCancelled) {
                            // The reset to 1.0 happens only when q is 2, b is false, the future in
                            // n is present and not cancelled, j exceeds 1.0, and a() has reached
                            // a.h; if any of these fails, nothing is done.
                            if (analyzer.j > 1.0f) {
                                if (analyzer.a() >= analyzer.a.h) {
                                    A8.s.b("Reset zoom = 1")
                                    analyzer.c(1.0f, zzrc.SCANNER_AUTO_ZOOM_AUTO_RESET, null)
                                }
                            }
                        }
                    }
                }
            }

            5 -> {
                val content = content as curtains.internal.c_2
                val targetViewTreeObserver = content.b.viewTreeObserver
                // A ViewTreeObserver that is no longer alive throws on listener removal, so
                // removal is skipped in that case.
                if (targetViewTreeObserver.isAlive) {
                    targetViewTreeObserver.removeOnDrawListener(content)
                }
            }

            6 -> {
                val content = content as ListAutoScroller
                // Nothing happens once animating is false; the branches below set it to false to
                // end the self-reposting loop.
                if (content.animating) {
                    if (content.needsReset) {
                        // A pending reset restarts the scroller clock: stopTime of -1 means no
                        // stop has been requested, and lastTime equals startTime so the first
                        // delta is measured from the restart.
                        content.needsReset = false
                        val scroller = content.scroller
                        scroller.startTime =
                            AnimationUtils.currentAnimationTimeMillis()
                        scroller.stopTime = -1
                        scroller.lastTime = scroller.startTime
                        scroller.stopValue = .5f
                    }
                    // Scrolling continues while no stop time is set, or until the ramp-down period
                    // after the stop time has elapsed; e.g. stopTime 1000 with rampDownDuration
                    // 500 keeps scrolling up to time 1500.
                    if (content.scroller.stopTime <= 0 || AnimationUtils.currentAnimationTimeMillis()
                          <= content.scroller.stopTime + content.scroller.rampDownDuration
                    ) {
                        if (content.shouldAnimate()) {
                            // Cancels the touch sequence on the target once before scrolling starts
                            if (content.needsCancel) {
                                content.needsCancel = false
                                val now = SystemClock.uptimeMillis()
                                val cancelEvent =
                                    MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
                                content.target.onTouchEvent(cancelEvent)
                                cancelEvent.recycle()
                            }
                            val scroller = content.scroller
                            // A lastTime of 0 means the scroller was never started, so no elapsed
                            // time can be computed.
                            if (scroller.lastTime == 0L) {
                                throw RuntimeException("Cannot compute scroll delta before calling start()")
                            }
                            val time = AnimationUtils.currentAnimationTimeMillis()
                            val easedTimeRatio = scroller.valueAt(time)
                            val timePassed = time - scroller.lastTime
                            scroller.lastTime = time

                            // h(x) = -4x^2 + 4x
                            val velocity = easedTimeRatio * 4.0f + -4.0f * easedTimeRatio * easedTimeRatio
                            // Example: ratio 0.5 gives velocity 1; with 16 ms elapsed and
                            // targetVelocity 2 the list scrolls by 32 pixels. The toInt() drops
                            // fractions, so very small steps become 0.
                            val dt = (timePassed * velocity * scroller.targetVelocity).toInt()
                            content.targetList.scrollListBy(dt)
                            // Reposting this same runnable drives the next frame; the loop ends
                            // only through the else branches clearing animating.
                            content.target.postOnAnimation(this)
                        } else content.animating = false
                    } else content.animating = false
                }
            }

            // Passes 0 to setDragState.
            7 -> (content as DragTracker).setDragState(0)


            8 -> {
                val content = content as TextInputLayout
                val endIconView = content.c.g
                // jumpDrawablesToCurrentState() runs after the click so the icon's drawables show
                // their final state without playing transition animations.
                endIconView.performClick()
                endIconView.jumpDrawablesToCurrentState()
            }

            9 -> {
                val options = content as SentryOptions
                val cacheDirPath = options.cacheDirPath
                // Without a cache directory there is nowhere to find session files, so the move is
                // skipped with an informational log.
                if (cacheDirPath == null) {
                    options.logger.k(
                        SentryLevel.INFO,
                        "Cache dir is not set, not moving the previous session."
                    )
                } else {
                    val envelopeDiskCache = options.envelopeDiskCache
                    // Only a disk cache of type c_2 is handled; with any other cache type, neither
                    // the file move nor the countDown() on e occurs.
                    if (envelopeDiskCache is io.sentry.cache.c_2) {
                        val sourceFile = File(
                            cacheDirPath,
                            "session.json"
                        )
                        val targetFile = File(
                            cacheDirPath,
                            "previous_session.json"
                        )
                        // Moves the current session.json to previous_session.json in the same
                        // cache directory, then signals e through countDown().
                        envelopeDiskCache.c(sourceFile, targetFile)
                        envelopeDiskCache.e.countDown()
                    }
                }
            }

            // Drains the queue in batches, then flushes the rest under the lock
            10 -> {
                val batcher = content as t_2
                do {
                    // The loop body runs at least once; it repeats while 100 or more items remain
                    // queued after a call.
                    batcher.i()
                } while ((batcher.d as ConcurrentLinkedQueue<*>).size >= 100)
                (batcher.f as AutoClosableReentrantLock).acquire().use {
                    if (!(batcher.d as ConcurrentLinkedQueue<*>).isEmpty()) {
                        batcher.l(false)
                    }
                }
            }

            // Drains the queue in batches, then flushes the rest under the lock
            11 -> {
                val requestBatcher = content as r0_2
                do {
                    // Same pattern as the branch above, with a threshold of 1000 items and the
                    // lock held in e.
                    requestBatcher.k()
                } while ((requestBatcher.c as ConcurrentLinkedQueue<*>).size >= 1000)
                (requestBatcher.e as AutoClosableReentrantLock).acquire().use {
                    if (!(requestBatcher.c as ConcurrentLinkedQueue<*>).isEmpty()) {
                        requestBatcher.n(false)
                    }
                }
            }

            12 -> {
                val content = content as PopupListView
                // Clearing the pending animation before drawableStateChanged() lets the view
                // recompute its drawable state without that animation.
                content.pendingClickAnimation = null
                content.drawableStateChanged()
            }

            // SearchAutoComplete
            13 -> {
                val content = content as SearchAutoComplete
                // The flag makes this a one-shot request: the keyboard is shown only if f was set,
                // and clearing it afterwards stops repeat runs from showing it again.
                if (content.f) {
                    (content.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .showSoftInput(content, 0)
                    content.f = false
                }
            }

            // Toolbar
            14 -> {
                val actionMenuView: ActionMenuView? = (content as Toolbar).a
                // Both the action menu view and its z may be absent; in that case nothing is shown
                // and no error occurs.
                if (actionMenuView != null) {
                    val menu = actionMenuView.z
                    menu?.showOverflowMenu()
                }
            }

            15 -> {
                Logger.i("DartBackgroundExec", "Shutting down background FlutterEngine instance.")
                val backgroundExecutor = content as DartBackgroundExecutor
                val backgroundFlutterEngine: FlutterEngine? =
                    backgroundExecutor.backgroundFlutterEngine
                // Setting the field to null after destroy() means a second run finds no engine and
                // only logs the two messages.
                if (backgroundFlutterEngine != null) {

                    // Destroy current engine
                    backgroundFlutterEngine.destroy()
                    backgroundExecutor.backgroundFlutterEngine = null
                }
                Logger.i("DartBackgroundExec", "FlutterEngine instance terminated.")
            }

            16 -> {
                // The warning is logged only when tryFail returns true; when it returns false, the
                // timeout leaves no log entry.
                if ((content as ResultSource).tryFail(IOException("TIMEOUT"))) {
                    Log.w("Rpc", "No response")
                }
            }


            17 -> (content as ClientConnection).processPending()

            18 -> {
                // Only the second value of the pair is used; it must be a ClientConnection.
                val client = (content as ValuePair).second as ClientConnection
                val apiClient = client.apiClient
                apiClient.d(
                    apiClient.javaClass.name + " disconnecting because it was signed out."
                )
            }

            19 -> {
                val signInTracker = content as SignInTracker
                // Reports a ConnectionOutcome built with code 4 to the tracker's failure handler.
                signInTracker.failureHandler.reportFailure(ConnectionOutcome(4))
            }

            20 -> {
                val fader = content as ScrollbarFader
                val state = fader.animationState
                val anim = fader.fadeAnimator
                // State 1 cancels the running animation first, state 2 proceeds directly, and any
                // other state returns without changing anything.
                when (state) {
                    1 -> {
                        anim.cancel()
                    }
                    2 -> {
                    }
                    else -> return
                }
                fader.animationState = 3
                // The fade starts from the current animated value rather than from a fixed value,
                // so a cancelled animation continues smoothly towards 0 over 500 ms.
                anim.setFloatValues(anim.animatedValue as Float, 0f)
                anim.setDuration(500)
                anim.start()
            }

            21 -> {
                val recyclerView = content as RecyclerView
                // With no item animator, no pending animations are run, but d1 is still cleared
                // below.
                val animator = recyclerView.F0
                if (animator != null) {
                    val itemAnimator = animator as PendingItemAnimator
                    val pendingRemovals = itemAnimator.pendingRemovals
                    val pendingMoves = itemAnimator.pendingMoves
                    val pendingChanges = itemAnimator.pendingChanges
                    val pendingAdditions = itemAnimator.pendingAdditions
                    val removalsPending = !pendingRemovals.isEmpty()
                    val movesPending = !pendingMoves.isEmpty()
                    val changesPending = !pendingChanges.isEmpty()
                    val additionsPending = !pendingAdditions.isEmpty()
                    // When all four pending lists are empty, no animation is started.
                    if (additionsPending || movesPending || removalsPending || changesPending) {
                        val removeDuration: Long = itemAnimator.removeDuration
                        val moveDuration: Long = itemAnimator.moveDuration
                        val changeDuration: Long = itemAnimator.changeDuration
                        // First, remove stuff
                        for (holder in pendingRemovals) {
                            val view: View = (holder as ItemHolder).itemView
                            val animation = view.animate()
                            // Each holder is recorded in removeAnimations before its fade-out
                            // starts; the listener receives the animator, holder, animation and
                            // view.
                            itemAnimator.removeAnimations.add(holder)
                            animation.setDuration(removeDuration).alpha(0f).setListener(RemoveAnimationListener(
                                itemAnimator, holder, animation, view
                            )).start()
                        }
                        pendingRemovals.clear()
                        // Next, move stuff
                        if (movesPending) {
                            val moves = ArrayList<MoveRecord>()
                            // The pending moves are copied into a new list and the pending list is
                            // cleared. Entries queued after this point go into a later batch
                            // rather than this one.
                            moves.addAll(pendingMoves)
                            itemAnimator.movesList.add(moves)
                            pendingMoves.clear()
                            val mover = PendingBatchRunner(itemAnimator, moves, 0)
                            if (removalsPending) {
                                // The first move's view is used only as something to post on;
                                // moves is non-empty here because movesPending was true.
                                val view: View = moves[0].holder.itemView
                                view.postOnAnimationDelayed(mover, removeDuration)
                            } else mover.run()
                        }
                        // Next, change stuff, to run in parallel with move animations
                        if (changesPending) {
                            val changes = ArrayList<ChangeRecord>()
                            changes.addAll(pendingChanges)
                            itemAnimator.changesList.add(changes)
                            pendingChanges.clear()
                            val changer: Runnable = com.google.android.gms.internal.mlkit_vision_barcode.W_2(
                                itemAnimator, 14, changes, false
                            )
                            // Changes wait for removals just as moves do, so moves and changes
                            // both start after removeDuration and overlap each other.
                            if (removalsPending) {
                                val view: View = changes[0].holder.itemView
                                view.postOnAnimationDelayed(
                                    changer,
                                    removeDuration
                                )
                            } else changer.run()
                        }
                        // Next, add stuff
                        if (additionsPending) {
                            val additions = ArrayList<ItemHolder>()
                            additions.addAll(pendingAdditions)
                            itemAnimator.additionsList.add(additions)
                            pendingAdditions.clear()
                            val additioner = PendingBatchRunner(itemAnimator, additions, 1)
                            if (removalsPending || movesPending || changesPending) {
                                val removeDelay = if (removalsPending) removeDuration else 0L
                                val moveDelay = if (movesPending) moveDuration else 0L
                                val changeDelay = if (changesPending) changeDuration else 0L
                                // Additions wait for removals plus the longer of moves and
                                // changes; e.g. remove 120 ms, move 250 ms, change 180 ms gives
                                // 120 + 250 = 370 ms.
                                val totalDelay = removeDelay + maxOf(moveDelay, changeDelay)
                                val view: View = additions[0].itemView
                                view.postOnAnimationDelayed(additioner, totalDelay)
                            } else additioner.run()
                        }
                    }
                }
                // Cleared whether or not an animator was present.
                recyclerView.d1 = false
            }

            else -> (content as StaggeredGridLayoutManager).B0()

        }
    }
}
