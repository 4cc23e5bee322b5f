package com.talretix.player;

import org.json.JSONObject;

/**
 * Has GameActivity render a JSON payload as either a live invite or a joined-you toast.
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
        // Case 0 renders a live invite. Any other index renders a joined-you toast.
        switch (this.caseIndex) {
            case 0:
                GameActivity.renderLiveInvite(this.activity, this.payload);
                return;
            default:
                GameActivity.renderJoinedYou(this.activity, this.payload);
                return;
        }
    }
}
