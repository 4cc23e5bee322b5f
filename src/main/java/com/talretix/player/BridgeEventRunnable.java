/*
 * Forwards an event map to one of two bridges when run: caseIndex 0 selects the avatar bridge, and
 * every other value selects the game bridge.
 */
package com.talretix.player;

import java.util.Map;

public final class BridgeEventRunnable implements Runnable {
    public final int caseIndex;
    /**
     * Passed on unchanged to whichever bridge caseIndex selects.
     */
    public final Map events;

    public BridgeEventRunnable(int caseIndex, Map map) {
        this.caseIndex = caseIndex;
        this.events = map;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0:
                AvatarEventBridge.deliverEvent(this.events);
                return;
            default:
                GameEventBridge.deliverEvent(this.events);
                return;
        }
    }
}
