/*
 * Wraps a case index and two untyped arguments as a no-argument function, so callers can schedule
 * a call now and run it later. invoke casts both arguments to the types its case expects and then
 * passes them to one helper: a GameActivity animation helper, the startup deadline handler, a
 * UnityRuntimeOwner update, or a viewport publish or notify step. Case 7 runs a guarded session
 * replay callback, and any other index falls through to an analytics check. Each case reads
 * firstArg and secondArg in its own order, so the values passed to the constructor must match the
 * case.
 */
package com.talretix.player

import android.view.View
import android.widget.ImageView
import com.talretix.player.bridge.OrientationAuthority
import com.talretix.player.bridge.UnityRuntimeOwner
import com.talretix.player.bridge.UnitySurfaceState
import com.talretix.player.bridge.UnityViewportMetricsPublisher
import com.talretix.player.bridge.ViewportRuntimeEventDispatcher
import com.talretix.player.bridge.ViewportRuntimeStateChanged
import com.google.android.gms.internal.mlkit_vision_common.M_2
import kotlin.jvm.internal.Ref
import m3.SessionReplayOwner
import n3.AnalyticsTracker

// Runs one of several callbacks, chosen by caseIndex, with the two stored arguments.
class ArgumentForwarder(
    val caseIndex: Int,
    val firstArg: Any?,
    val secondArg: Any?
) : () -> Any? {

    /**
     * The casts run only when invoke is called, so a mismatched argument pair fails here with
     * ClassCastException rather than when the object is built.
     */
    override fun invoke(): Any? {
        return when (caseIndex) {
            0 -> GameActivity.stopLogoShimmerAnimation(secondArg as View, firstArg as GameActivity)
            1 -> GameActivity.startLoadingBgAnimationAfterLayout(secondArg as ImageView, firstArg as GameActivity)
            2 -> {
                val supervisor = firstArg as UnityStartupSupervisor
                // A LongRef is a mutable holder, so handleDeadline sees whatever value it holds
                // when the callback runs, not the value it held when the callback was created.
                val expectedAttempt = secondArg as Ref.LongRef
                UnityStartupSupervisor.handleDeadline(supervisor, expectedAttempt)
            }
            3 -> UnityRuntimeOwner.updateOrientationAuthorityFor(
                firstArg as UnityRuntimeOwner,
                secondArg as OrientationAuthority
            )
            4 -> UnityRuntimeOwner.updateSurfaceStateFor(
                firstArg as UnityRuntimeOwner,
                secondArg as UnitySurfaceState
            )
            // The argument order flips between cases 5 and 6: here the state change is firstArg,
            // while in case 6 the dispatcher is firstArg.
            5 -> UnityViewportMetricsPublisher.publishStateChange(
                firstArg as ViewportRuntimeStateChanged,
                secondArg as UnityViewportMetricsPublisher
            )
            6 -> ViewportRuntimeEventDispatcher.notifyObservers(
                firstArg as ViewportRuntimeEventDispatcher,
                secondArg as ViewportRuntimeStateChanged
            )
            7 -> {
                val replay = firstArg as SessionReplayOwner
                try {
                    // A null handler skips the call. Any Throwable the listener throws is handed
                    // to M_2.j along with secondArg's A instead of being rethrown.
                    replay.sessionReplayHandler?.onSessionIdChanged()
                } catch (throwable: Throwable) {
                    val logger = secondArg as com.posthog.android.e_2
                    M_2.j("onSessionIdChanged listener failed: ", throwable, '.', logger.A)
                }
                // Unit is returned explicitly so both the try path and the catch path give the
                // same result.
                Unit
            }
            else -> handleAnalytics()
        }
    }

    /**
     * This runs for every caseIndex outside 0 to 7.
     */
    private fun handleAnalytics() {
        val tracker = firstArg as AnalyticsTracker
        val view = secondArg as View

        // Only a tracker whose sdkName is exactly "posthog-flutter" and which is not stopped goes
        // on to inspect the view.
        if (tracker.config.sdkName == "posthog-flutter" && !tracker.isStopped) {
            val hasTransient = view.hasTransientState()

            if (hasTransient || tracker.isViewChanging(view)) {
                if (view.animation?.hasStarted() == true) {
                    view.animation?.hasEnded()
                }
            }
        }
    }

    /**
     * Builds case 1 with the activity as firstArg and the image view as secondArg, which is the
     * order case 1 casts them in.
     */
    constructor(imageView: ImageView, activity: GameActivity) : this(1, activity, imageView)
}
