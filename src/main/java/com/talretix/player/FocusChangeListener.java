/*
 * Passes focus changes to one of three targets chosen by caseIndex: GameActivity for 0, a
 * clear-button controller for 1, and a dropdown-icon controller for any other value.
 */
package com.talretix.player;

import android.view.View;

public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final Object target;
    public final int caseIndex;

    public FocusChangeListener(Object target, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.caseIndex) {
            case 0:
                GameActivity.onFocusChanged((GameActivity) this.target, view, hasFocus);
                return;
            case 1:
                // Ignores hasFocus here; icon visibility is recomputed from the controller's own
                // shouldShowIcon.
                textinput.ClearButtonController clearController = (textinput.ClearButtonController) this.target;
                clearController.setIconVisible(clearController.shouldShowIcon());
                return;
            default:
                textinput.DropdownIconController dropdownController = (textinput.DropdownIconController) this.target;
                dropdownController.editTextFocused = hasFocus;
                dropdownController.refreshIconState();
                // Losing focus also unchecks the icon and clears popupDirty, while gaining focus
                // leaves both as they are.
                if (!hasFocus) {
                    dropdownController.setIconChecked(false);
                    dropdownController.popupDirty = false;
                    return;
                }
                return;
        }
    }
}
