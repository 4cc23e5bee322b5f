/*
 * Routes a view click to one of five static GameActivity handlers, chosen by the caseIndex fixed
 * at construction, and passes along the clicked view and the activity.
 */
package com.talretix.player;

import android.view.View;

public final class ClickListener implements View.OnClickListener {
    /**
     * 0 is back, 1 exit, 2 rejoin and 3 ignore; any other value, negatives included, falls through
     * to the join handler.
     */
    public final int caseIndex;
    public final GameActivity activity;

    public ClickListener(GameActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.caseIndex) {
            case 0:
                GameActivity.onBackButtonClick(view, this.activity);
                return;
            case 1:
                GameActivity.onExitButtonClick(view, this.activity);
                return;
            case 2:
                GameActivity.onRejoinButtonClick(view, this.activity);
                return;
            case 3:
                GameActivity.onIgnoreButtonClick(view, this.activity);
                return;
            default:
                GameActivity.onJoinButtonClick(view, this.activity);
                return;
        }
    }
}
