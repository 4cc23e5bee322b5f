/*
 * Keeps one process-wide Unity player and moves its frame view between host activities and
 * containers, so the surface can be reused across screens. The player is created once by
 * initialize(), or by attachTo(), which calls it. attachTo() records the host activity, container
 * and window kind, rebinds the viewport metrics publisher, and can lay a loading cover over the
 * frame. Lifecycle, configuration, focus and input calls are forwarded to the player only when the
 * caller is the recorded host. Focus restores run now or later through a main-looper handler
 * tagged with one token, and detaching or activating an avatar overlay cancels them.
 */
package com.talretix.player

import android.app.Activity
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.InputEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar

import app.dispatch.DispatchTask
import com.talretix.player.bridge.RequestedOrientationMutation
import com.talretix.player.bridge.UnityBridgeRuntime
import com.talretix.player.bridge.UnityViewportMetricsPublisher
import com.talretix.player.bridge.WindowHost
import com.unity3d.player.AryoUnityPlayer
import com.unity3d.player.HostAwareUnityPlayerForActivityOrService
import com.unity3d.player.IUnityPlayerLifecycleEvents
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerForActivityOrService

/**
 * Passed as the lifecycle listener when the player is built, so Unity's unload and quit callbacks
 * arrive in the two overrides at the end.
 */
object UnityHolder : IUnityPlayerLifecycleEvents {

    /**
     * Null until the first initialize() call; nothing in this object sets it back to null, so once
     * created the same player serves every later host.
     */
    @Volatile
    private var player: AryoUnityPlayer? = null
    /**
     * Created together with the player; every use goes through ?., so calls made before
     * initialization do nothing.
     */
    private var viewportMetricsPublisher: UnityViewportMetricsPublisher? = null

    /**
     * Set only by markUnityReady() and never cleared here.
     */
    @Volatile
    private var unityReady = false

    /**
     * The lifecycle host, compared by identity (===). detachViewFrom() keeps it, and only
     * detachFrom() clears it.
     */
    @Volatile
    private var hostActivity: Activity? = null
    /**
     * Null once the view is detached, even while hostActivity remains set; isSurfaceHostedBy()
     * then reports false.
     */
    @Volatile
    private var hostContainer: FrameLayout? = null
    @Volatile
    private var hostWindow: WindowHost? = null
    /**
     * Delayed focus restores are posted with inputFocusToken, so
     * removeCallbacksAndMessages(inputFocusToken) cancels only those posts and leaves other work
     * on the main looper alone.
     */
    private val inputFocusHandler = Handler(Looper.getMainLooper())
    private val inputFocusToken = Any()
    /**
     * Matters only for the AVATAR_PLATFORM_VIEW host; attaching to any other host resets it to
     * false.
     */
    @Volatile
    private var avatarOverlayActive = false
    /**
     * Null means nothing is recorded. It is written only while no host activity is bound and is
     * used and cleared by the next attachTo().
     */
    @Volatile
    private var pendingAvatarOverlayActive: Boolean? = null

    /** Loading cover shown over the Unity surface until [hideCover] removes it. */
    private var cover: View? = null

    val isInitialized: Boolean get() = player != null

    /**
     * Calls UnityBridgeRuntime.initialize and consumeStaleCrashSentinel on every call, including
     * calls made after the player already exists; only the player creation is guarded.
     */
    fun initialize(activity: Activity, host: WindowHost? = null) {
        val bridgeFacade = UnityBridgeRuntime.initialize(activity)
        bridgeFacade.consumeStaleCrashSentinel()
        // Lock-free fast path; the @Volatile read ensures a player published by another thread is
        // seen.
        if (player != null) {
            return
        }

        // Checks again under the lock so two callers racing past the fast path still build only
        // one player and one publisher.
        synchronized(this) {
            if (player == null) {
                player = HostAwareUnityPlayerForActivityOrService(activity, this)
                viewportMetricsPublisher = UnityViewportMetricsPublisher(bridgeFacade)
                UnityPlayer.currentActivity = activity
                // The host argument matters only on the call that creates the player; later calls
                // with the avatar host do not touch the window flags.
                if (host == WindowHost.AVATAR_PLATFORM_VIEW) {
                    clearUnityConstructorFullscreen(activity)
                }
            }
        }
    }

    private fun clearUnityConstructorFullscreen(activity: Activity) {
        // Clears FLAG_FULLSCREEN only when it is set, leaving the window's other flags as they
        // are.
        if (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0) {
            @Suppress("DEPRECATION")
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    /**
     * Throws IllegalStateException through error() when no player exists, rather than returning
     * null.
     */
    fun require(): UnityPlayerForActivityOrService =
        player ?: error("UnityHolder.initialize(...) was not called")

    /**
     * Detaches the shared Unity frame from the previous host and attaches it
     * into the target host.
     */
    fun attachTo(
        activity: Activity,
        container: FrameLayout,
        host: WindowHost,
        showCover: Boolean = false
    ) {
        // Creates the player on the first attach, so callers do not have to call initialize()
        // separately.
        initialize(activity, host)
        val unityPlayer = player ?: error("UnityHolder.initialize(...) was not called")
        logAttach(activity, unityPlayer)
        unityPlayer.rebindHost(activity)
        logAttach(activity, unityPlayer)
        val frame = unityPlayer.frameLayout
        // True when the frame sits in another parent or in none. When it is already in this
        // container, the view is neither removed nor re-added and the publisher is not unbound,
        // but bind() below still runs.
        val needsParentTransfer = frame.parent !== container

        // Detach from previous parent (Activity/Fragment/View)
        if (needsParentTransfer) {
            // Unbinds the publisher before the frame leaves its old parent.
            viewportMetricsPublisher?.unbind("hostTransfer")
            (frame.parent as? ViewGroup)?.removeView(frame)
        }

        hostActivity = activity
        hostContainer = container
        hostWindow = host
        if (host == WindowHost.AVATAR_PLATFORM_VIEW) {
            // The avatar host takes its overlay state from the policy, given whatever was left
            // pending while unattached; the pending value is then cleared so one event is never
            // applied twice.
            avatarOverlayActive = UnityFocusPolicy.avatarOverlayOnAttach(pendingAvatarOverlayActive)
            pendingAvatarOverlayActive = null
        } else {
            avatarOverlayActive = false
            pendingAvatarOverlayActive = null
        }
        // Runs after the host fields change and, on a transfer, before the frame is added to the
        // new container.
        viewportMetricsPublisher?.bind(activity, host, frame, unityPlayer.surfaceView)

        if (needsParentTransfer) {
            container.addView(frame, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }

        // Remove previous cover
        cover?.let { (it.parent as? ViewGroup)?.removeView(it) }
        cover = null

        // Handle Show Cover logic
        if (showCover) {
            val newCover = FrameLayout(activity).apply {
                setBackgroundColor(Color.WHITE)
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                alpha = 1f
                visibility = View.VISIBLE
            }
            val spinner = ProgressBar(activity).apply { isIndeterminate = true }
            newCover.addView(
                spinner,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
            // Added after the frame, so the white cover with its centred spinner draws above the
            // Unity surface until hideCover() fades it.
            container.addView(newCover)
            cover = newCover
        }

        // Runs last, after the frame is in the container, so the isSurfaceHostedBy() check inside
        // can pass.
        restoreInputFocus(activity)
    }

    /**
     * Maps fromOrientation to hostRequestedOrientation and toOrientation to
     * currentRequestedOrientation. It differs from the game variant only in calling applyAvatar
     * and in the integer given to QuadArgumentForwarder.
     */
    fun applyAvatarRequestedOrientationChange(
        activity: Activity,
        fromOrientation: Int,
        toOrientation: Int,
        reason: String,
        delegate: (Int) -> Unit
    ): Boolean = RequestedOrientationMutation.applyAvatar(
        hostRequestedOrientation = fromOrientation,
        currentRequestedOrientation = toOrientation,
        reason = reason,
        invalidate = QuadArgumentForwarder(activity, 0)::invoke,
        delegate = delegate
    )

    /**
     * Has the same body as forwardGameOrientationChange: both go straight to
     * beforeRequestedOrientationChange.
     */
    fun forwardAvatarOrientationChange(
        activity: Activity,
        host: WindowHost,
        requestedFrom: Int,
        requestedTo: Int,
        mutationReason: String
    ): Boolean = beforeRequestedOrientationChange(activity, host, requestedFrom, requestedTo, mutationReason)

    fun applyGameRequestedOrientationChange(
        activity: Activity,
        fromOrientation: Int,
        toOrientation: Int,
        reason: String,
        delegate: (Int) -> Unit
    ): Boolean = RequestedOrientationMutation.applyGame(
        hostRequestedOrientation = fromOrientation,
        currentRequestedOrientation = toOrientation,
        reason = reason,
        invalidate = QuadArgumentForwarder(activity, 1)::invoke,
        delegate = delegate
    )

    fun forwardGameOrientationChange(
        activity: Activity,
        host: WindowHost,
        requestedFrom: Int,
        requestedTo: Int,
        mutationReason: String
    ): Boolean = beforeRequestedOrientationChange(activity, host, requestedFrom, requestedTo, mutationReason)

    /**
     * Returns false when no publisher exists; == true turns the nullable result into a plain
     * Boolean.
     */
    fun beforeRequestedOrientationChange(
        activity: Activity,
        host: WindowHost,
        fromOrientation: Int,
        toOrientation: Int,
        reason: String
    ): Boolean = viewportMetricsPublisher?.beforeRequestedOrientationChange(
        activity = activity,
        host = host,
        fromOrientation = fromOrientation,
        toOrientation = toOrientation,
        reason = reason
    ) == true

    fun debugState(activity: Activity? = null): String {
        val unityPlayer = player
        val frame = unityPlayer?.frameLayout
        val frameParent = frame?.parent as? View
        val lifecycleHost = activity != null && isLifecycleHost(activity)
        val surfaceHost = activity != null && isSurfaceHostedBy(activity)
        // The fields are read one at a time without a lock, so the string is a diagnostic view and
        // not an atomic snapshot.
        return "initialized=${unityPlayer != null} ready=$unityReady target=${activity.debugName()} host=${hostActivity.debugName()} lifecycleHost=$lifecycleHost surfaceHost=$surfaceHost container=${hostContainer.debugName()} frame=${frame.debugName()} frameParent=${frameParent.debugName()} cover=${cover.debugName()}"
    }

    // Debug names of the current host bindings; the results are not kept.
    private fun logAttach(
        activity: Activity,
        unityPlayer: AryoUnityPlayer
    ) {
        activity.debugName()
        unityPlayer.context.debugName()
        UnityPlayer.currentContext.debugName()
        UnityPlayer.currentActivity.debugName()
    }

    /**
     * Gives the simple class name and the identity hash in hex, so two instances of one class can
     * be told apart; null gives "null".
     */
    private fun Activity?.debugName(): String =
        if (this == null) "null" else "${javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(this))}"

    private fun Context?.debugName(): String =
        if (this == null) "null" else "${javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(this))}"

    private fun View?.debugName(): String =
        if (this == null) "null" else "${javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(this))}"

    /**
     * Always false below API 30 (R), and false when the decor view has no root insets yet.
     */
    private val Activity.isImeVisible: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            window.decorView.rootWindowInsets?.isVisible(WindowInsets.Type.ime()) == true

    /** Fade + remove the cover. */
    fun hideCover(durationMs: Long = 220L) {
        // Does nothing when no cover is showing.
        val fadingCover = cover ?: return
        fadingCover.animate()
            .alpha(0f)
            .setDuration(durationMs)
            .withEndAction {
                (fadingCover.parent as? ViewGroup)?.removeView(fadingCover)
                // Clears the field only if it still points at this cover, so a new cover added by
                // attachTo() during the fade is kept.
                if (cover === fadingCover) cover = null
            }
            .start()
    }

    /**
     * Removes the Unity surface and the cover from the current host container
     * while keeping the lifecycle host.
     */
    fun detachViewFrom(activity: Activity, container: FrameLayout? = null): Boolean {
        // Only the current lifecycle host may detach; other activities get false and change
        // nothing.
        if (hostActivity !== activity) return false
        // A null container matches any container; a non-null one must be the recorded container.
        if (container != null && hostContainer !== container) return false

        // Cancels queued focus restores first, even when the player check below returns false.
        inputFocusHandler.removeCallbacksAndMessages(inputFocusToken)
        val frame = player?.frameLayout ?: return false
        viewportMetricsPublisher?.unbind("detachView")
        (frame.parent as? ViewGroup)?.removeView(frame)
        cover?.let { (it.parent as? ViewGroup)?.removeView(it) }
        cover = null
        hostContainer = null
        // hostActivity and hostWindow are kept, so onPause and onStop still reach the player while
        // onStart and onResume do not.
        if (hostWindow == WindowHost.AVATAR_PLATFORM_VIEW) {
            avatarOverlayActive = false
            pendingAvatarOverlayActive = null
        }
        return true
    }

    fun detachFrom(activity: Activity, container: FrameLayout? = null): Boolean {
        if (hostActivity !== activity) return false
        // Unlike detachViewFrom(), a null hostContainer passes, so an activity whose view is
        // already detached can still release its lifecycle binding.
        if (container != null && hostContainer != null && hostContainer !== container) return false
        // Passes the recorded container so the container check inside always passes; its result is
        // ignored because the view may already be gone.
        detachViewFrom(activity, hostContainer)
        hostActivity = null
        hostContainer = null
        hostWindow = null
        avatarOverlayActive = false
        pendingAvatarOverlayActive = null
        return true
    }

    fun restoreInputFocus(activity: Activity) {
        val container = hostContainer ?: return
        val windowHost = hostWindow ?: return
        if (!isSurfaceHostedBy(activity)) return
        // Returns before cancelling, so when the policy refuses, restores already queued stay
        // scheduled.
        if (!UnityFocusPolicy.shouldRestoreFocus(windowHost, avatarOverlayActive, activity.isImeVisible)) return

        // Cancels the previous batch so repeated calls do not stack restores.
        inputFocusHandler.removeCallbacksAndMessages(inputFocusToken)
        // Each delay gets its own task: a delay of 0 runs at once on the calling thread, and any
        // other delay is posted at uptime plus that delay under the shared token.
        UnityFocusPolicy.restoreDelaysFor(windowHost).forEach { delay ->
            val task = DispatchTask(activity, 13, container, windowHost)
            if (delay == 0L) task.run()
            else {
                inputFocusHandler.postAtTime(
                    task,
                    inputFocusToken,
                    SystemClock.uptimeMillis() + delay
                )
            }
        }
    }

    /**
     * Public entry that runs the restore with the same arguments captured when it was scheduled.
     */
    fun runScheduledInputFocusRestore(activity: Activity, container: FrameLayout, windowHost: WindowHost) =
        restoreInputFocusNow(activity, container, windowHost)

    // Re-checks the host binding at run time, since the restore may be delayed.
    private fun restoreInputFocusNow(activity: Activity, container: FrameLayout, windowHost: WindowHost) {
        if (!isSurfaceHostedBy(activity) || hostContainer !== container || hostWindow != windowHost) return
        if (!UnityFocusPolicy.shouldRestoreFocus(windowHost, avatarOverlayActive, activity.isImeVisible)) return
        val frame = player?.frameLayout ?: return
        // A frame with no parent is not on screen, so requesting focus would do nothing.
        if (frame.parent == null) return
        UnityPlayer.currentActivity = activity
        frame.isFocusable = true
        frame.isFocusableInTouchMode = true
        frame.requestFocus()
        // The avatar host gets plain requestFocus only; every other host also calls
        // requestFocusFromTouch.
        if (windowHost != WindowHost.AVATAR_PLATFORM_VIEW) {
            frame.requestFocusFromTouch()
        }
    }

    /**
     * Records whether an overlay covers the avatar surface. While no host is
     * attached, the value is kept as pending for the next attach.
     */
    fun setAvatarOverlayActive(activity: Activity, active: Boolean) {
        // When this activity is not the bound avatar host, the event is kept only if no host
        // activity is bound at all; if another activity or a non-avatar host is bound, it is
        // dropped.
        if (hostActivity !== activity || hostWindow != WindowHost.AVATAR_PLATFORM_VIEW) {
            if (hostActivity == null) {
                pendingAvatarOverlayActive =
                    UnityFocusPolicy.pendingAvatarOverlayAfterEvent(active)
            }
            return
        }
        avatarOverlayActive = active
        // Becoming active cancels queued restores; becoming inactive does not schedule a new one.
        if (active) inputFocusHandler.removeCallbacksAndMessages(inputFocusToken)
    }

    fun isHostedBy(activity: Activity): Boolean = isSurfaceHostedBy(activity)

    fun isLifecycleHost(activity: Activity): Boolean =
        hostActivity === activity

    /**
     * True only when all three hold: the activity is the lifecycle host, a container is recorded,
     * and the frame has a parent.
     */
    fun isSurfaceHostedBy(activity: Activity): Boolean {
        val frame = player?.frameLayout ?: return false
        return isLifecycleHost(activity) &&
            hostContainer != null &&
            frame.parent != null
    }

    /**
     * Whether this activity hosts the Unity surface and the active session lease
     * allows it to forward its Unity lifecycle events.
     */
    fun shouldForwardMainActivityUnityLifecycle(activity: Activity): Boolean {
        // Reads the active lease from the bridge runtime owner; with no lease, null mode and state
        // go to the policy.
        val activeLease = UnityBridgeRuntime.current().owner.snapshot().activeLease
        return UnityLifecyclePolicyKt.shouldForwardMainActivityUnityLifecycle(
            isSurfaceHostedBy(activity),
            activeLease?.mode,
            activeLease?.state,
            isUnityReady()
        )
    }

    /** Marks Unity as ready and notifies the viewport metrics publisher. */
    fun markUnityReady() {
        unityReady = true
        // Notifies the publisher after the flag is set, so a readiness check it makes finds Unity
        // ready.
        viewportMetricsPublisher?.onBridgeReady()
    }
    fun isUnityReady(): Boolean = unityReady

    // ---- Unity lifecycle passthroughs (call from your Activity/Fragment) ----

    fun onStart(activity: Activity) {
        if (!isSurfaceHostedBy(activity)) return
        player?.onStart()
    }

    fun onResume(activity: Activity) {
        if (!isSurfaceHostedBy(activity)) return
        player?.onResume()
        viewportMetricsPublisher?.onHostResume(activity)
    }

    /**
     * Pause and stop need only the lifecycle binding, unlike start and resume, so a host whose
     * view was detached can still stop the player.
     */
    fun onPause(activity: Activity) {
        if (!isLifecycleHost(activity)) return
        player?.onPause()
    }

    fun onStop(activity: Activity) {
        if (!isLifecycleHost(activity)) return
        player?.onStop()
    }

    /**
     * Not gated on any host; any caller reaches the player if one exists.
     */
    fun newIntent(intent: Intent) { player?.newIntent(intent) }

    fun onConfigurationChanged(activity: Activity, config: Configuration) {
        if (!isSurfaceHostedBy(activity)) return
        viewportMetricsPublisher?.onConfigurationChanged(activity, config)
        player?.configurationChanged(config)
    }

    fun onViewportConfigurationChanged(activity: Activity, config: Configuration) {
        if (!isSurfaceHostedBy(activity)) return
        viewportMetricsPublisher?.onConfigurationChanged(activity, config)
    }

    fun onViewportHostResume(activity: Activity) {
        if (!isSurfaceHostedBy(activity)) return
        viewportMetricsPublisher?.onHostResume(activity)
    }

    fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        if (!isSurfaceHostedBy(activity)) return
        player?.windowFocusChanged(hasFocus)
    }

    /**
     * Also ungated: every caller's result reaches the player.
     */
    fun permissionResponse(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) { player?.permissionResponse(activity, requestCode, permissions, grantResults) }

    fun onTrimMemory(level: Int) {
        val unityPlayer = player ?: return
        // MODERATE maps to Medium, LOW to High and CRITICAL to Critical; any other level is
        // ignored.
        when (level) {
            TRIM_MEMORY_RUNNING_MODERATE -> unityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.Medium)
            TRIM_MEMORY_RUNNING_LOW -> unityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.High)
            TRIM_MEMORY_RUNNING_CRITICAL -> unityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.Critical)
        }
    }
    /**
     * Treated the same as a critical trim.
     */
    fun onLowMemory() { player?.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.Critical) }
    fun injectEvent(event: InputEvent): Boolean {
        val player = player ?: return false
        // Returns false when no player exists; otherwise returns whatever the player's injectEvent
        // returns.
        return player.injectEvent(event)
    }

    override fun onUnityPlayerUnloaded() {
        // Records the unload in the bridge runtime and passes its health decision on to the
        // timeout dispatcher with the same reason label.
        val decision = UnityBridgeRuntime.current()
            .markUnityPlayerUnloaded(reason = "onUnityPlayerUnloaded")
        UnityRuntimeTimeoutDispatcher.onHealthDecision(decision, "onUnityPlayerUnloaded")
    }

    override fun onUnityPlayerQuitted() {
        // Follows the same pattern as the unload callback, but records a quit.
        val decision = UnityBridgeRuntime.current()
            .markUnityPlayerQuitted(reason = "onUnityPlayerQuitted")
        UnityRuntimeTimeoutDispatcher.onHealthDecision(decision, "onUnityPlayerQuitted")
    }
}
