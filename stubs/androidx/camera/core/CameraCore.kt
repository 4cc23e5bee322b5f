// Stand-ins for CameraX core internals named by the app.* library cases: called members only,
// not a working camera.
package androidx.camera.core

class CameraUnavailableException(message: String?) : Exception(message)

/** Completes a pending future under its lock. */
abstract class P_2 {
    @JvmField val k0 = Any()
    abstract var s0: Any?
    abstract var r0: a0_2?
    abstract fun f(future: a0_2)
}

interface a0_2

interface g0_2 {
    fun p()
}

interface p0_2 {
    fun a()
}

/** A surface request. */
interface x_2
