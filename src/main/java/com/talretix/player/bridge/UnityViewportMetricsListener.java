/*
 * Routes Android layout-change callbacks to one of two UnityViewportMetricsPublisher handlers,
 * chosen once by the variant given at construction, so a single listener class covers both
 * handlers.
 */
package com.talretix.player.bridge;

import android.view.View;

public final class UnityViewportMetricsListener implements View.OnLayoutChangeListener {

    public final UnityViewportMetricsPublisher publisher;

    /**
     * 0 selects onSurfaceLayoutChange. Any other value selects onFrameLayoutChange.
     */
    public final int variant;
    public UnityViewportMetricsListener(UnityViewportMetricsPublisher publisher, int variant) {
        this.variant = variant;
        this.publisher = publisher;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // All nine layout arguments pass through unchanged, with the new bounds first and the old
        // bounds after. A variant of 1 and a variant of -1 both reach onFrameLayoutChange.
        switch (variant) {
            case 0:
                UnityViewportMetricsPublisher.onSurfaceLayoutChange(publisher, v,
                        left, top, right, bottom,
                        oldLeft, oldTop, oldRight, oldBottom);
                break;
            default:
                UnityViewportMetricsPublisher.onFrameLayoutChange(publisher, v,
                        left, top, right, bottom,
                        oldLeft, oldTop, oldRight, oldBottom);
                break;
        }
    }

}
