// Stand-ins for CameraX camera2 compat internals named by the app.* library cases: called
// members only.
package androidx.camera.camera2.internal.compat

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraManager

interface e_2 {
    val a: CameraCaptureSession.StateCallback
}

interface m_2 {
    val b: CameraManager.AvailabilityCallback
}
