// Stands in for Unity's Android player (com.unity3d.player.UnityPlayerForActivityOrService): a frame holding an
// empty SurfaceView. Nothing renders and Unity never unloads or quits here, so the lifecycle calls have nothing to
// act on and the lifecycle listener is never called.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class UnityPlayerForActivityOrService extends UnityPlayer {
    public enum MemoryUsage { Medium, High, Critical }

    private final Context context;
    private final FrameLayout frameLayout;
    private final SurfaceView surfaceView;

    public UnityPlayerForActivityOrService(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        this.context = context;
        currentContext = context;
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        frameLayout = new FrameLayout(context);
        surfaceView = new SurfaceView(context);
        frameLayout.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Context getContext() {
        return context;
    }

    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void newIntent(Intent intent) {
    }

    public void configurationChanged(Configuration config) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    /**
     * This drops its arguments, as addPermissionRequest does, so no permission result reaches a
     * PermissionRequest here; Unity's player forwards both to its engine.
     */
    public void permissionResponse(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    public void addPermissionRequest(PermissionRequest request) {
    }

    public void onTrimMemory(MemoryUsage usage) {
    }

    /** Input goes to the player's surface, as Unity takes it in; true when a view handled it. */
    public boolean injectEvent(InputEvent event) {
        if (event instanceof KeyEvent) {
            return surfaceView.dispatchKeyEvent((KeyEvent) event);
        }
        if (event instanceof MotionEvent) {
            return surfaceView.dispatchGenericMotionEvent((MotionEvent) event);
        }
        return false;
    }
}
