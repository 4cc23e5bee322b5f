package com.talretix.player;

import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.view.AttachedSurfaceControl;
import android.view.Surface;
import android.view.SurfaceControl;

/**
 * Static wrappers around Android graphics and surface calls: a fixed blur effect, a frame-rate
 * hint for a surface, and applying a transaction when the next frame is drawn.
 */
public abstract class SurfaceEffects {

    public static RenderEffect blurEffect() {
        // Both blur radii are 50, and CLAMP extends edge pixels past the content bounds.
        return RenderEffect.createBlurEffect(50f, 50f, Shader.TileMode.CLAMP);
    }

    public static void setFrameRate(Surface surface, float fps, int compatibility) {
        surface.setFrameRate(fps, compatibility, 0);
    }

    public static void applyTransactionOnDraw(AttachedSurfaceControl control, SurfaceControl.Transaction transaction) {
        control.applyTransactionOnDraw(transaction);
    }
}
