package com.talretix.player

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** Clips the view to a rounded rectangle with a [cornerPx] radius. */
internal class RoundedOutlineProvider(private val cornerPx: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // Uses the view's current size at call time, anchored at its own origin.
        outline.setRoundRect(0, 0, view.width, view.height, cornerPx)
    }
}
