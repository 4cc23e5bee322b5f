/*
 * Publishes the geometry of a bound activity's SurfaceView to the native Unity runtime through the
 * runtime facade. Binding installs layout, attach, insets, surface and display listeners. Most of
 * them call markDirty, which merges requests into one main-thread post, while destructive events
 * (surface destroyed, detach, display removal, host transfer, unbind) publish at once as
 * destroying. publishNow samples the physical state between two runtime projections, builds a
 * candidate, lets the sequencer decide whether it is new, and sends only while the protocol is
 * ready. All mutable state belongs to the main looper, and sampling yields nothing until bind has
 * run.
 */
package com.talretix.player.bridge

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewTreeObserver

import androidx.core.graphics.Insets
import app.tasks.TaskRunnable
import callbacks.Action
import com.talretix.player.ArgumentForwarder
import com.talretix.player.StartupTask
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class UnityViewportMetricsPublisher(
    private val runtime: UnityBridgeRuntimeFacade,
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
) {
    /**
     * update returns a fresh publication or null, and retained() supplies the last accepted one
     * when a replay or retry must be resent.
     */
    private val sequencer = ViewportMetricsSequencer()
    /**
     * Subscribed at construction and closed in close(); the callback goes through runOnMain, so it
     * may arrive on any thread.
     */
    private val runtimeObservation: AutoCloseable = runtime.owner.observeViewportRuntime(::onRuntimeChanged)

    private var boundActivity: Activity? = null
    private var boundHost: WindowHost? = null
    private var boundFrame: View? = null
    private var boundSurfaceView: SurfaceView? = null
    private var boundHolder: SurfaceHolder? = null
    private var boundDisplayManager: DisplayManager? = null
    /**
     * Null id or rotation means unknown, which refreshBoundDisplay and onDisplayChanged both treat
     * as a change.
     */
    private var boundDisplayId: Int? = null
    private var boundDisplayRotation: Int? = null
    private var surfaceAvailable = false
    /**
     * True while a publish post is outstanding, so later markDirty calls skip posting until
     * publishMetrics or clearBinding resets it.
     */
    private var samplePosted = false
    /**
     * Only the reason of the request that created the post is kept; reasons merged into the same
     * post are dropped.
     */
    private var postedReason = ""
    /**
     * Forces the retained publication to be resent even when the sequencer has nothing new. It is
     * cleared after any send attempt.
     */
    private var replayRequested = false
    /**
     * Set when the last send failed. No timer exists, so the retry happens only on the next
     * publishNow.
     */
    private var retryPending = false
    /**
     * Starts true, and any candidate built while it is true is marked destroying. Only a markDirty
     * with liftValiditySuppression clears it.
     */
    private var validitySuppressed = true
    /**
     * Fallbacks passed to buildCandidate. They are updated only by a finite positive density or a
     * rotation within ROTATION_0..ROTATION_270.
     */
    private var lastDensity = 1.0
    private var lastRotation = Surface.ROTATION_0
    /**
     * Kept together so that a rebind or a new schedule can remove a still-pending pre-draw
     * listener from the right observer.
     */
    private var pendingPreDrawListener: ViewTreeObserver.OnPreDrawListener? = null
    private var pendingPreDrawFrame: View? = null

    fun bind(
        activity: Activity,
        host: WindowHost,
        frame: View,
        surfaceView: SurfaceView
    ) {
        assertMainThread()
        // Rebinding the identical four objects keeps every listener and only requests a fresh
        // sample.
        if (boundActivity === activity && boundHost === host && boundFrame === frame && boundSurfaceView === surfaceView) {
            markDirty("hostRebound")
            return
        }
        // An existing binding first gets a destroying publish, so Unity sees the old viewport
        // invalidated before the listeners move to the new views.
        if (boundActivity != null) {
            publishNow(
                reason = "hostTransfer",
                suppressValidity = true
            )
        }
        clearBinding()
        boundActivity = activity
        boundHost = host
        boundFrame = frame
        boundSurfaceView = surfaceView
        boundHolder = surfaceView.holder
        boundDisplayId = currentDisplayId(activity)
        boundDisplayRotation = currentDisplayRotation(activity)
        // A new binding starts suppressed and without a surface until a callback or the direct
        // check below proves otherwise.
        validitySuppressed = true
        surfaceAvailable = false
        boundDisplayManager = activity.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        boundDisplayManager?.registerDisplayListener(displayListener, mainHandler)

        frame.addOnLayoutChangeListener(frameLayoutListener)
        surfaceView.addOnLayoutChangeListener(surfaceLayoutListener)
        surfaceView.addOnAttachStateChangeListener(attachStateListener)
        ViewCompat.setOnApplyWindowInsetsListener(frame) { _, insets ->
            markDirty("windowInsets", liftValiditySuppression = surfaceAvailable)
            insets
        }
        surfaceView.holder.addCallback(surfaceCallback)
        // The surface may already exist before the callback is added, in which case surfaceCreated
        // never fires, so its validity is read directly; a valid surface lifts suppression at
        // once.
        surfaceAvailable = surfaceView.holder.surface?.isValid == true
        markDirty("bindBootstrap", liftValiditySuppression = surfaceAvailable)
        // Requesting insets makes the listener above fire with current values, which queues
        // another dirty mark.
        ViewCompat.requestApplyInsets(frame)
    }

    /**
     * No-op when unbound. Otherwise a destroying publish goes out before the listeners and
     * references are dropped.
     */
    fun unbind(reason: String) {
        assertMainThread()
        if (boundActivity == null) {
            return
        }
        publishNow(reason, suppressValidity = true)
        clearBinding()
    }

    fun onHostResume(activity: Activity) {
        if (boundActivity !== activity) {
            return
        }
        // A display change already runs invalidateForViewportTransition inside
        // refreshBoundDisplay; otherwise resume just resamples with suppression lifted.
        if (!refreshBoundDisplay(activity, "hostResume")) {
            markDirty("hostResume", liftValiditySuppression = true)
        }
    }

    fun onConfigurationChanged(activity: Activity, config: Configuration) {
        if (boundActivity !== activity) {
            return
        }
        assertMainThread()
        // invalidate = false only updates the stored id and rotation, because the next line
        // invalidates unconditionally and a second destroying publish would be redundant.
        refreshBoundDisplay(activity, reason = "configurationChanged", invalidate = false)
        invalidateForViewportTransition("configurationChanged")
    }

    /**
     * Returns true only when the orientation really differs for the bound activity and host and an
     * active lease is in GAME or AVATAR mode. In that case a destroying publish is sent before the
     * change.
     */
    fun beforeRequestedOrientationChange(
        activity: Activity,
        host: WindowHost,
        fromOrientation: Int,
        toOrientation: Int,
        reason: String
    ): Boolean {
        assertMainThread()
        if (fromOrientation == toOrientation || boundActivity !== activity || boundHost !== host) {
            return false
        }
        val lease = runtime.owner.snapshot().activeLease ?: return false
        if (lease.mode != UnitySessionMode.GAME && lease.mode != UnitySessionMode.AVATAR) {
            return false
        }
        invalidateForViewportTransition("orientation:$reason")
        return true
    }

    fun onBridgeReady() {
        // May be called from any thread; the replay makes the retained publication go out again
        // even if the sample is unchanged.
        runOnMain {
            replayRequested = true
            markDirty("bridgeReady")
        }
    }

    fun close() {
        // clearBinding asserts the main looper, so other threads post it; the runtime observation
        // is closed immediately in both cases.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            clearBinding()
        } else {
            mainHandler.post { clearBinding() }
        }
        runtimeObservation.close()
    }

    private fun assertMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "Unity viewport metrics must run on Android's main looper"
        }
    }

    private fun clearBinding() {
        assertMainThread()
        // Resetting this lets the next bind post a fresh sample even if an older post is still
        // queued; that post then finds no binding and samples null.
        samplePosted = false
        clearPendingPreDrawListener()
        boundDisplayManager?.unregisterDisplayListener(displayListener)
        boundHolder?.removeCallback(surfaceCallback)
        boundSurfaceView?.removeOnLayoutChangeListener(surfaceLayoutListener)
        boundSurfaceView?.removeOnAttachStateChangeListener(attachStateListener)
        boundFrame?.removeOnLayoutChangeListener(frameLayoutListener)
        boundFrame?.let { ViewCompat.setOnApplyWindowInsetsListener(it, null) }
        boundActivity = null
        boundHost = null
        boundFrame = null
        boundSurfaceView = null
        boundHolder = null
        boundDisplayManager = null
        boundDisplayId = null
        boundDisplayRotation = null
        surfaceAvailable = false
        validitySuppressed = true
    }

    private fun clearPendingPreDrawListener() {
        val frame = pendingPreDrawFrame
        val listener = pendingPreDrawListener
        // Removing a listener from a dead ViewTreeObserver throws, so an observer that is no
        // longer alive is skipped and only the references are dropped.
        if (frame != null && listener != null && frame.viewTreeObserver.isAlive) {
            frame.viewTreeObserver.removeOnPreDrawListener(listener)
        }
        pendingPreDrawFrame = null
        pendingPreDrawListener = null
    }

    // A true flag lifts the validity suppression; samples are coalesced into one posted publish.
    private fun markDirty(reason: String, liftValiditySuppression: Boolean = false) {
        runOnMain {
            if (liftValiditySuppression) {
                validitySuppressed = false
            }
            // Later requests can still lift suppression before the queued publish runs, so it
            // samples with the latest flag.
            if (samplePosted) {
                return@runOnMain
            }
            samplePosted = true
            postedReason = reason
            mainHandler.post(TaskRunnable(this, 24))
        }
    }

    private fun publishNow(reason: String, suppressValidity: Boolean) {
        assertMainThread()
        // Projections taken around the sample reveal runtime changes that happened while sampling.
        val beforeProjection = runtime.owner.snapshot().viewportProjection()
        val sample = samplePhysicalState()
        val afterProjection = runtime.owner.snapshot().viewportProjection()
        // A zero or NaN density, or an out-of-range rotation, keeps the last accepted value
        // instead of overwriting it.
        sample?.also { physical ->
            physical.density.takeIf { it.isFinite() && it > 0.0 }?.let { lastDensity = it }
            physical.displayRotation.takeIf { it in Surface.ROTATION_0..Surface.ROTATION_270 }?.let {
                lastRotation = it
            }
        }
        // Destroying when the caller asks for it, when suppression is active, or when the runtime
        // projection moved during sampling.
        val candidate = ViewportMetricsContract.buildCandidate(
            runtime = afterProjection,
            sample = sample,
            destroying = suppressValidity || validitySuppressed || beforeProjection != afterProjection,
            lastAcceptedDensity = lastDensity,
            lastAcceptedRotation = lastRotation
        )
        val freshPublication = sequencer.update(candidate)
        // If nothing has ever been accepted, there is nothing to send and the call ends here.
        val publication = freshPublication ?: sequencer.retained() ?: return
        // Example: freshPublication null, replayRequested false, retryPending true, protocol
        // ready, so the retained publication is resent. With all three false it stops here.
        if (!afterProjection.protocolReady || (freshPublication == null && !replayRequested && !retryPending)) {
            return
        }
        val command = runtime.buildViewportMetricsCommand(publication)
        val result = runtime.sendNativeUnityCommand(command)
        // Any send attempt consumes the replay request, and a failure leaves retryPending set for
        // the next publish.
        replayRequested = false
        retryPending = !result.sent
        if (result.sent) {
            return
        }
        Log.w(
            TAG,
            "Viewport publish retained for retry. revision=${publication.revision} reason=${result.reason} " +
                "error=${result.errorMessage}"
        )
    }

    /**
     * Returns null when any binding reference is missing; buildCandidate receives that null.
     */
    private fun samplePhysicalState(): ViewportPhysicalSample? {
        val activity = boundActivity ?: return null
        val host = boundHost ?: return null
        val frame = boundFrame ?: return null
        val surfaceView = boundSurfaceView ?: return null
        val holder = boundHolder ?: return null
        val decor = activity.window.decorView
        val location = IntArray(2)
        surfaceView.getLocationInWindow(location)
        val frameInsets = ViewCompat.getRootWindowInsets(frame)
        val cutoutInsets = frameInsets?.getInsets(WindowInsetsCompat.Type.displayCutout()) ?: Insets.NONE
        val waterfallInsets = frameInsets?.displayCutout?.waterfallInsets ?: Insets.NONE
        // The per-side maximum of cutout and waterfall insets. Example: cutout top 80 and
        // waterfall left 12 give left 12, top 80.
        val safeInsets = toViewportInsets(cutoutInsets).componentWiseMax(toViewportInsets(waterfallInsets))
        return ViewportPhysicalSample(
            host = host,
            attached = surfaceView.isAttachedToWindow && frame.isAttachedToWindow && surfaceView.isDescendantOf(frame),
            hasLayoutBounds = surfaceView.width > 0 && surfaceView.height > 0,
            surfaceAvailable = surfaceAvailable && holder.surface?.isValid == true,
            surfaceXInWindowPx = location[0],
            surfaceYInWindowPx = location[1],
            surfaceWidthPx = surfaceView.width,
            surfaceHeightPx = surfaceView.height,
            windowWidthPx = decor.width,
            windowHeightPx = decor.height,
            density = activity.resources.displayMetrics.density.toDouble(),
            hardwareUnsafeInsetsPx = safeInsets,
            displayRotation = currentDisplayRotation(activity)
        )
    }

    /**
     * Returns true when the id or rotation differs from the stored value or either is unknown, and
     * stores the new values in every case. Example: stored ROTATION_0 and current ROTATION_90 give
     * changed = true, followed by an invalidation.
     */
    private fun refreshBoundDisplay(
        activity: Activity,
        reason: String,
        invalidate: Boolean = true
    ): Boolean {
        val displayId = currentDisplayId(activity)
        val rotation = currentDisplayRotation(activity)
        val changed = boundDisplayId == null ||
            boundDisplayRotation == null ||
            displayId != boundDisplayId ||
            rotation != boundDisplayRotation
        boundDisplayId = displayId
        boundDisplayRotation = rotation
        if (changed && invalidate) {
            invalidateForViewportTransition(reason)
        }
        return changed
    }

    /**
     * Publishes destroying now and leaves suppression on until the next pre-draw, so valid metrics
     * follow only once layout has settled. Unbound calls do nothing.
     */
    private fun invalidateForViewportTransition(reason: String) {
        assertMainThread()
        if (boundActivity == null) {
            return
        }
        validitySuppressed = true
        publishNow(reason, suppressValidity = true)
        schedulePostLayoutResample("$reason:stabilized")
    }

    /**
     * From API 30 activity.display is used, falling back to the default display when it is null;
     * older levels use the deprecated defaultDisplay.
     */
    private fun currentDisplayId(activity: Activity): Int =
        if (Build.VERSION.SDK_INT >= 30) activity.display?.displayId ?: Display.DEFAULT_DISPLAY
        else @Suppress("DEPRECATION") activity.windowManager.defaultDisplay.displayId

    private fun currentDisplayRotation(activity: Activity): Int =
        if (Build.VERSION.SDK_INT >= 30) activity.display?.rotation ?: Surface.ROTATION_0
        else @Suppress("DEPRECATION") activity.windowManager.defaultDisplay.rotation

    private fun toViewportInsets(insets: Insets) = ViewportInsetsPx(
        left = insets.left,
        top = insets.top,
        right = insets.right,
        bottom = insets.bottom
    )

    /**
     * At most one resample is pending, and a new schedule replaces the old one.
     */
    private fun schedulePostLayoutResample(reason: String) {
        val frame = boundFrame ?: return
        clearPendingPreDrawListener()
        val listener = object : ViewTreeObserver.OnPreDrawListener {
            // Removes itself on the first pre-draw and returns true so drawing proceeds. The
            // resample is dropped if the frame was unbound or replaced in the meantime.
            override fun onPreDraw(): Boolean {
                if (frame.viewTreeObserver.isAlive) {
                    frame.viewTreeObserver.removeOnPreDrawListener(this)
                }
                if (pendingPreDrawListener === this) {
                    pendingPreDrawFrame = null
                    pendingPreDrawListener = null
                }
                if (boundFrame === frame) {
                    markDirty(reason, liftValiditySuppression = true)
                }
                return true
            }
        }
        pendingPreDrawFrame = frame
        pendingPreDrawListener = listener
        frame.viewTreeObserver.addOnPreDrawListener(listener)
        // Forcing a draw pass ensures onPreDraw runs even if the transition causes no layout
        // change.
        frame.invalidate()
    }

    /**
     * Runs inline on the main looper and otherwise posts to mainHandler, so callers from any
     * thread reach main-thread state.
     */
    private fun runOnMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post(StartupTask(action, 2))
        }
    }

    private fun onRuntimeChanged(changed: ViewportRuntimeStateChanged) {
        runOnMain(ArgumentForwarder(5, changed, this)::invoke)
    }

    private val surfaceCallback = object : SurfaceHolder.Callback2 {
        override fun surfaceCreated(holder: SurfaceHolder) {
            // Callbacks from a holder other than the bound one are ignored in each method here.
            if (holder !== boundHolder) return
            surfaceAvailable = true
            markDirty("surfaceCreated", liftValiditySuppression = true)
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            if (holder !== boundHolder) return
            surfaceAvailable = true
            markDirty("surfaceChanged", liftValiditySuppression = true)
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            if (holder !== boundHolder) return
            surfaceAvailable = false
            validitySuppressed = true
            // Publishes synchronously because the surface must not be used after this callback
            // returns.
            publishNow("surfaceDestroyed", suppressValidity = true)
        }

        override fun surfaceRedrawNeeded(holder: SurfaceHolder) {
            if (holder === boundHolder) {
                markDirty("surfaceRedrawNeeded")
            }
        }

        override fun surfaceRedrawNeededAsync(holder: SurfaceHolder, drawingFinished: Runnable) {
            if (holder === boundHolder) {
                markDirty("surfaceRedrawNeededAsync")
            }
            // drawingFinished is run immediately for any holder, so the system is never left
            // waiting; the redraw only marks the state dirty.
            drawingFinished.run()
        }
    }

    private val surfaceLayoutListener = UnityViewportMetricsListener(this, 0)

    private val frameLayoutListener = UnityViewportMetricsListener(this, 1)

    private val attachStateListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            markDirty("surfaceAttached", liftValiditySuppression = true)
        }

        override fun onViewDetachedFromWindow(v: View) {
            validitySuppressed = true
            // Detach publishes at once with suppression on, rather than waiting for a coalesced
            // post.
            publishNow("surfaceDetached", suppressValidity = true)
        }
    }

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {
        }

        override fun onDisplayRemoved(displayId: Int) {
            // Only removal of the stored display matters. Clearing the id and rotation makes the
            // next refresh count as changed.
            if (boundDisplayId == displayId) {
                boundDisplayId = null
                boundDisplayRotation = null
                validitySuppressed = true
                publishNow("displayRemoved", suppressValidity = true)
            }
        }

        override fun onDisplayChanged(displayId: Int) {
            val activity = boundActivity ?: return
            val currentId = currentDisplayId(activity)
            // Reacts to events for the stored display or the activity's current display, updating
            // both stored values and invalidating on any difference.
            if (displayId == boundDisplayId || displayId == currentId) {
                val nextRotation = currentDisplayRotation(activity)
                val displayChanged = boundDisplayId == null || currentId != boundDisplayId
                val rotationChanged = boundDisplayRotation == null || nextRotation != boundDisplayRotation
                boundDisplayId = currentId
                boundDisplayRotation = nextRotation
                if (displayChanged || rotationChanged) {
                    invalidateForViewportTransition("displayRotationChanged")
                }
            }
        }
    }

    /**
     * Walks the parent chain until it reaches the ancestor or a parent that is not a View.
     */
    private fun View.isDescendantOf(ancestor: View): Boolean {
        var current: Any? = this
        while (current is View) {
            if (current === ancestor) return true
            current = current.parent
        }
        return false
    }

    companion object {
        private const val TAG = "UnityViewportMetrics"

        @JvmStatic
        fun onSurfaceLayoutChange(
            publisher: UnityViewportMetricsPublisher,
            v: View,
            left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            publisher.markDirty("surfaceLayout", liftValiditySuppression = true)
        }

        @JvmStatic
        fun onFrameLayoutChange(
            publisher: UnityViewportMetricsPublisher,
            v: View,
            left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            publisher.markDirty("frameLayout", liftValiditySuppression = true)
        }

        fun publishStateChange(changed: ViewportRuntimeStateChanged, publisher: UnityViewportMetricsPublisher) {
            // A transition of the protocol from not ready to ready requests a replay, so the
            // retained publication is resent once sending can succeed.
            if (!changed.previous.protocolReady && changed.current.protocolReady) {
                publisher.replayRequested = true
            }
            publisher.markDirty("runtime:${changed.reason}")
        }

        @JvmStatic
        fun runPublishCallback(callback: Action) {
            callback.invoke()
        }

        /**
         * samplePosted is cleared before publishing, so requests made during or after this publish
         * queue a new post; suppressValidity is false, so only the stored suppression or a
         * projection change marks the candidate destroying.
         */
        fun publishMetrics(publisher: UnityViewportMetricsPublisher) {
            publisher.samplePosted = false
            publisher.publishNow(publisher.postedReason, suppressValidity = false)
        }
    }
}
