package com.talretix.player;

/**
 * Posts one of two GameActivity updates.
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
                GameActivity.runPendingUpdate(this.activity);
                return;
            // Every index other than 0 runs the deferred update.
            default:
                GameActivity.runDeferredUpdate(this.activity);
                return;
        }
    }
}
