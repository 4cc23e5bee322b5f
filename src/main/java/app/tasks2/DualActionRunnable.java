/*
 * Runnable that, depending on kind, either sends a boolean back through a Flutter MethodChannel
 * result or switches a camera control between active and inactive. For kind 0 the target is the
 * channel result. Every other kind treats the target as an InteropCameraControl and flag as its
 * new active state. Turning the control on replays a deferred update through its camera control on
 * the control's executor. Turning it off fails the outstanding completer.
 */
package app.tasks2;

import app.tasks.ChainedFuture;

import androidx.camera.camera2.internal.j_2;
import androidx.camera.camera2.internal.p_2;
import androidx.camera.core.CameraControl$OperationCanceledException;
import androidx.concurrent.futures.h_2;

import camera.ControlTask;
import camera.InteropCameraControl;

import com.talretix.player.notifications.NativeNotificationBridge;
import com.google.android.gms.internal.mlkit_vision_common.H2_2;

import io.flutter.plugin.common.MethodChannel;

public final class DualActionRunnable implements java.lang.Runnable {
    /**
     * Selects the branch in run: 0 sends flag as a channel result, and any other value, including
     * negatives, runs the camera-control toggle.
     */
    public final int kind;
    public final Object target;
    public final boolean flag;

    public DualActionRunnable(int kind, Object target, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MethodChannel.Result result = (MethodChannel.Result) this.target;
                NativeNotificationBridge.sendResult(result, this.flag);
                return;
            default:
                InteropCameraControl control = (InteropCameraControl) this.target;
                boolean active = this.flag;
                // Nothing happens when the state is unchanged, so a repeated call with the same
                // flag neither replays the update nor cancels anything a second time.
                if (control.active != active) {
                    control.active = active;
                    if (active) {
                        // Apply the update that was deferred while inactive
                        if (control.pendingUpdate) {
                            p_2 cameraControl = control.cameraControl;
                            // getClass() throws NullPointerException here if the control has no
                            // camera control, before any future is built.
                            cameraControl.getClass();
                            ChainedFuture.of(H2_2.a(new j_2(cameraControl, 1))).addListener(new ControlTask(control, 0), control.executor);
                            control.pendingUpdate = false;
                        }
                    } else {
                        CameraControl$OperationCanceledException cancelled = new CameraControl$OperationCanceledException("The camera control has became inactive.");
                        h_2 completer = control.completer;
                        if (completer != null) {
                            // Fails the waiting future with the cancellation exception so its
                            // listeners see why it ended; clearing the field keeps a later
                            // deactivation from completing it again.
                            completer.b(cancelled);
                            control.completer = null;
                        }
                    }
                }
                return;
        }
    }
}
