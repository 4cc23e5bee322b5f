package com.talretix.player;

import org.json.JSONObject;

/**
 * Hands a JSON payload to GameActivity as either an event or a state update.
 */
public final class GameEventTask implements Runnable {
    public final int caseIndex;
    public final JSONObject payload;
    public final GameActivity activity;

    public GameEventTask(GameActivity activity, JSONObject payload, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Case 0 handles an event. Any other index applies a state payload.
        switch (this.caseIndex) {
            case 0:
                GameActivity.Companion.handleEventPayload(this.activity, this.payload);
                return;
            default:
                GameActivity.Companion.applyStatePayload(this.activity, this.payload);
                return;
        }
    }
}
