// Stand-ins for CameraX's camera2 interop control, named by app.tasks2.DualActionRunnable.
package camera

import androidx.camera.camera2.internal.p_2
import androidx.concurrent.futures.h_2
import java.util.concurrent.Executor

abstract class InteropCameraControl(
    @JvmField val cameraControl: p_2,
    @JvmField val executor: Executor,
) {
    @JvmField var active = false
    @JvmField var pendingUpdate = false
    @JvmField var completer: h_2? = null
}

class ControlTask(control: InteropCameraControl, kind: Int) : Runnable {
    override fun run() { throw UnsupportedOperationException() }
}
