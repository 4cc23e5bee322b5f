/*
 * Extends Unity's player with direct access to its drawing surface and a hook for moving the
 * player between host activities. The surface lookup scans the frame's children on every read and
 * throws if none of them is a SurfaceView.
 */
package com.unity3d.player

import android.app.Activity
import android.content.Context
import android.view.SurfaceView

/**
 * The app's Unity player: exposes the SurfaceView inside Unity's frame and can be moved to another
 * host activity.
 */
abstract class AryoUnityPlayer(
    context: Context,
    lifecycleEvents: IUnityPlayerLifecycleEvents
) : UnityPlayerForActivityOrService(context, lifecycleEvents) {

    /** The surface Unity draws into: the SurfaceView child of [getFrameLayout]. */
    val surfaceView: SurfaceView
        get() = (0 until frameLayout.childCount)
            .map(frameLayout::getChildAt)
            .filterIsInstance<SurfaceView>()
            .first()

    abstract fun rebindHost(activity: Activity)
}
