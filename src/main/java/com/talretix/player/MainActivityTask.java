/*
 * Defers one of two MainActivity routines until the runnable is executed, selected by the
 * caseIndex fixed at construction; 0 reapplies portrait. The activity is handed to a static
 * routine rather than called on directly.
 */
package com.talretix.player;

public final class MainActivityTask implements Runnable {
    public final int caseIndex;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0:
                MainActivity.reapplyPortrait(this.activity);
                return;
            // Every index other than 0 applies the high refresh rate.
            default:
                MainActivity.applyFlutterHighRefreshRate(this.activity);
                return;
        }
    }
}
