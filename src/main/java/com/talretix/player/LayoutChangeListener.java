/*
 * Handles layout changes for one of two targets. For caseIndex 0 it is GameActivity, which gets
 * all nine arguments. For any other value it is a CarouselLayoutManager, which gets a deferred
 * task only when the view's size changed.
 */
package com.talretix.player;

import app.tasks.TaskRunnable;

import android.view.View;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int caseIndex;
    public final Object target;

    public LayoutChangeListener(Object target, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(final View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        final int heightOld;
        final int widthNew;
        final int heightNew;
        switch (this.caseIndex) {
            case 0:
                GameActivity.onContainerLayoutChange((GameActivity) this.target, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                return;
            default:
                final CarouselLayoutManager carouselLayoutManager = (CarouselLayoutManager) this.target;
                // Sizes are edge differences, so a pure move keeps them equal: left going from 0
                // to 10 and right from 100 to 110 gives a width of 100 both times, and nothing is
                // posted.
                widthNew = right - left;
                final int widthOld = oldRight - oldLeft;
                heightNew = bottom - top;
                heightOld = oldBottom - oldTop;
                // Only re-run the carousel layout when the size actually changed.
                if (widthNew != widthOld || heightNew != heightOld) {
                    // Posting runs the task later on the view's thread instead of inside this
                    // layout callback.
                    view.post(new TaskRunnable(carouselLayoutManager, 26));
                }
                return;
        }
    }
}
