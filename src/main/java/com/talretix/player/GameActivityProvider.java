package com.talretix.player;

import callbacks.Action;

/**
 * Supplies one of three GameActivity values, chosen by caseIndex.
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
                return GameActivity.provideStartupValue(this.activity);
            case 1:
                return GameActivity.provideReadiness(this.activity);
            // Any index other than 0 or 1 yields the viewport value.
            default:
                return GameActivity.provideViewportValue(this.activity);
        }
    }
}
