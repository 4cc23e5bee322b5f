package com.talretix.player;

import com.talretix.player.bridge.UnityLeaseState;
import com.talretix.player.bridge.UnitySessionMode;

public final class UnityLifecyclePolicyKt {
    /**
     * Decides whether the main activity should pass its lifecycle events on to Unity.
     */
    public static final boolean shouldForwardMainActivityUnityLifecycle(boolean lifecycleEnabled, UnitySessionMode sessionMode, UnityLeaseState leaseState, boolean sessionRequested) {
        if (lifecycleEnabled) {
            // No session at all: the main activity owns the Unity lifecycle.
            if (!sessionRequested && sessionMode == null && leaseState == null) {
                return true;
            }
            // Any session other than AVATAR, including a requested session whose mode is still
            // null, owns the lifecycle itself.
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
        // With lifecycle forwarding disabled, the answer is always false.
        return false;
    }
}
