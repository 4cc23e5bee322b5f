// Stand-in for CameraX's operation-cancelled exception, named by app.tasks2.DualActionRunnable.
package androidx.camera.core;

public final class CameraControl$OperationCanceledException extends Exception {
    public CameraControl$OperationCanceledException(String message) {
        super(message);
    }
}
