/*
 * Packages a session-scoped UnityRuntimeOwner call as an Action. The first constructor sets up
 * markActiveRunningFor with a mode and a label, the second sets up markConnectFailedFor with two
 * strings, and invoke replays the chosen call with the stored values.
 */
package com.talretix.player.bridge;

import callbacks.Action;

public final class UnityRuntimeOwnerSessionAction implements Action {

    public final int variant;
    public final UnityRuntimeOwner owner;
    public final UnitySessionId sessionId;
    /**
     * Holds a UnitySessionMode for variant 0 or a String for variant 1. Invoke casts it back
     * according to variant, and the cast fits because only the constructors set both fields
     * together.
     */
    public final Object extra;
    public final String label;


    public UnityRuntimeOwnerSessionAction(UnityRuntimeOwner unityRuntimeOwner, UnitySessionId unitySessionId, UnitySessionMode unitySessionMode, String label) {
        variant = 0;
        this.owner = unityRuntimeOwner;
        this.sessionId = unitySessionId;
        this.extra = unitySessionMode;
        this.label = label;
    }

    public UnityRuntimeOwnerSessionAction(UnityRuntimeOwner unityRuntimeOwner, UnitySessionId unitySessionId, String label, String extra) {
        variant = 1;
        this.owner = unityRuntimeOwner;
        this.sessionId = unitySessionId;
        this.label = label;
        this.extra = extra;
    }

    @Override
    public final Object invoke() {
        switch (variant){
            case 0: return UnityRuntimeOwner.markActiveRunningFor(owner, sessionId, (UnitySessionMode)this.extra, this.label);
            default:
                // The second constructor takes label before extra, and the same order is kept here
                // when the values are passed on.
                return UnityRuntimeOwner.markConnectFailedFor(owner, sessionId, this.label, (String)this.extra);
        }
    }
}
