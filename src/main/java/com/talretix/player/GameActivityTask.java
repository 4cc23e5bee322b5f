package com.talretix.player;

/**
 * Hides GameActivity's live invite (case 0) or joined-you toast when its time is up.
 */
public final class GameActivityTask implements Runnable {
    public final int caseIndex;
    public final GameActivity activity;

    public GameActivityTask(GameActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0:
                GameActivity.hideLiveInvite(this.activity);
                return;
            // Every index other than 0 hides the joined-you toast.
            default:
                GameActivity.hideJoinedYou(this.activity);
                return;
        }
    }
}
