// Stand-ins for CameraX camera2 internals named by the app.* library cases: called members only,
// not a working camera.
package androidx.camera.camera2.internal

import android.hardware.camera2.CameraCaptureSession

interface A_2 {
    fun a()
}

interface B_2 {
    fun a()
}

/** A capture session holding a list of pending requests. */
interface g0_2 {
    val b: Any?
}

/** A camera control. */
interface p_2

/** A resolver over a camera control, built with a kind. */
class j_2(cameraControl: p_2, kind: Int)

/** Holds the capture callback that the session forwards to. */
abstract class n(@JvmField val b: CameraCaptureSession.CaptureCallback)

/** A request queue drained in batches. */
interface r0_2 {
    val c: Any?
    val e: Any?
    fun k()
    fun n(force: Boolean)
}
