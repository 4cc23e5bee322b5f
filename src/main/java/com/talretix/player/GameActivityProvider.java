package com.talretix.player;

import callbacks.Action;

/**
 * Runs one of three GameActivity callbacks, chosen by caseIndex.
 */
public final class GameActivityProvider implements Action {
    public final int caseIndex;
    public final GameActivity activity;

    public GameActivityProvider(GameActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.caseIndex) {
            case 0:
                return GameActivity.handleStartupTimeout(this.activity);
            case 1:
                return GameActivity.retryUnityStartupHandshake(this.activity);
            // Any index other than 0 or 1 re-applies the game orientation.
            default:
                return GameActivity.applyResolvedGameOrientation(this.activity);
        }
    }
}
