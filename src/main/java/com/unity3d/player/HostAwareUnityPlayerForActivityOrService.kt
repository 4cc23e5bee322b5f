/*
 * Keeps the Unity player's context pointing at whichever activity currently hosts it.
 */
package com.unity3d.player

import android.app.Activity
import android.content.Context

/**
 * The Unity player that follows its host: after [rebindHost] its context and Unity's current
 * activity are the new host activity.
 */
class HostAwareUnityPlayerForActivityOrService(
    activity: Activity,
    lifecycleEvents: IUnityPlayerLifecycleEvents
) : AryoUnityPlayer(activity, lifecycleEvents) {

    /**
     * Volatile, so a rebind on one thread is seen by getContext on any other thread.
     */
    @Volatile
    private var host: Activity = activity

    override fun getContext(): Context = host

    override fun rebindHost(activity: Activity) {
        host = activity
        // Unity's static current activity and context follow the new host as well.
        UnityPlayer.currentActivity = activity
        UnityPlayer.currentContext = activity
    }
}
