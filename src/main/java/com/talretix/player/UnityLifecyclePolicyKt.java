package com.talretix.player;

import com.talretix.player.bridge.UnityLeaseState;
import com.talretix.player.bridge.UnitySessionMode;

public final class UnityLifecyclePolicyKt {
    /**
     * Decides whether the main activity should pass its lifecycle events on to Unity.
     */
    public static final boolean shouldForwardMainActivityUnityLifecycle(boolean surfaceHosted, UnitySessionMode sessionMode, UnityLeaseState leaseState, boolean unityReady) {
        if (surfaceHosted) {
            // Unity not ready and no session at all: the main activity owns the Unity lifecycle.
            if (!unityReady && sessionMode == null && leaseState == null) {
                return true;
            }
            // Any session other than AVATAR, and a ready Unity whose session mode is still null,
            // owns the lifecycle itself.
            if (sessionMode != UnitySessionMode.AVATAR) {
                return false;
            }
            if (leaseState == null) {
                return false;
            }
            // An avatar session forwards while its lease is in any state except FAILED.
            if (leaseState != UnityLeaseState.FAILED) {
                return true;
            }
        }
        // When this activity does not host the surface, the answer is always false.
        return false;
    }
}
