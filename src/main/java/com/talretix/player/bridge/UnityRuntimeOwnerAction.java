/*
 * Wraps one of six UnityRuntimeOwner calls as a no-argument Action. The owner and session are
 * fixed at construction, and dispatchIndex picks the call when invoke runs.
 */
package com.talretix.player.bridge;

import callbacks.Action;

public final class UnityRuntimeOwnerAction implements Action {

    public final int dispatchIndex;
    public final UnityRuntimeOwner owner;
    public final UnitySessionId sessionId;

    public UnityRuntimeOwnerAction(UnityRuntimeOwner unityRuntimeOwner, UnitySessionId unitySessionId, int dispatchIndex) {
        this.dispatchIndex = dispatchIndex;
        this.owner = unityRuntimeOwner;
        this.sessionId = unitySessionId;
    }

    @Override
    public final Object invoke() {
        // Indexes 0 to 4 each pick one call. Every other value, such as 5 or -1, falls through to
        // beginStopFromUnityFor.
        switch (dispatchIndex){
            case 0: return UnityRuntimeOwner.applyAvatarRevealAllowed(owner, sessionId);
            case 1: return UnityRuntimeOwner.markAbortAllowedFor(owner, sessionId);
            case 2: return UnityRuntimeOwner.cancelPendingLaunchFor(owner, sessionId);
            case 3: return UnityRuntimeOwner.markReturningToFlutterFor(owner, sessionId);
            case 4: return UnityRuntimeOwner.markGameOrientationRequestedFor(owner, sessionId);
            default: return UnityRuntimeOwner.beginStopFromUnityFor(owner, sessionId);
        }
    }
}
