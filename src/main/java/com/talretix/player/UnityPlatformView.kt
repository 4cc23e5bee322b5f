package com.talretix.player

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.talretix.player.bridge.UnityBridgeRuntime
import com.talretix.player.bridge.UnityLeaseState
import com.talretix.player.bridge.UnitySessionMode
import com.talretix.player.bridge.UnitySurfaceState
import com.talretix.player.bridge.WindowHost
import io.flutter.plugin.platform.PlatformView

class UnityPlatformView(
    private val activity: Activity,
    context: Context
) : PlatformView {

    private val container = FrameLayout(context).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
    }

    init {
        // Attach Unity to this PlatformView's container frame
        val state = UnityBridgeRuntime.current().owner.snapshot()
        val activeLease = state.activeLease
        // Unity is left in front only while a RUNNING AVATAR lease and a visible avatar surface
        // coincide; in every other state it is parked behind.
        val unityOwnsSurface =
            activeLease != null &&
                activeLease.mode == UnitySessionMode.AVATAR &&
                activeLease.state == UnityLeaseState.RUNNING &&
                state.surfaceState == UnitySurfaceState.AVATAR_SURFACE_VISIBLE
        // Readiness is sampled before attaching, so a freshly started Unity is not paused.
        val unityReady = UnityHolder.isUnityReady()
        UnityHolder.attachTo(
            activity,
            container,
            WindowHost.AVATAR_PLATFORM_VIEW,
            showCover = !unityOwnsSurface
        )
        UnityHolder.onStart(activity)
        // An already-ready player gets a pause before the resume, so onResume follows a pause
        // instead of arriving twice in a row.
        if (unityReady) {
            UnityHolder.onPause(activity)
        }
        UnityHolder.onResume(activity)
        // Seed Unity window focus from current activity focus snapshot.
        UnityHolder.onWindowFocusChanged(activity, activity.hasWindowFocus())
        // Restore input focus when this view appears
        UnityHolder.restoreInputFocus(activity)
    }

    override fun getView(): View = container

    override fun dispose() {
        // Detach but do NOT destroy.
        UnityHolder.onPause(activity)
        UnityHolder.onStop(activity)
        // Pause and stop are sent before detaching, so the player is idle when it leaves this
        // container and can be attached to the next view.
        UnityHolder.detachFrom(activity, container)
    }
}
