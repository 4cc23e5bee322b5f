// Stand-ins for CameraX core impl internals named by the app.* library cases: called members
// only.
package androidx.camera.core.impl

import androidx.camera.core.CameraUnavailableException
import androidx.lifecycle.W_2

interface L_2 {
    fun b()
}

/** A camera-availability callback holder. */
interface a_2 {
    val b: Target

    interface Target {
        fun u(error: CameraUnavailableException)
        fun v(cameras: List<*>?)
    }
}

/** A camera: its id and its observable state. */
interface x_2 {
    fun d(): String?
    fun o(): Observable?

    interface Observable {
        fun removeObserver(observer: W_2)
    }
}
