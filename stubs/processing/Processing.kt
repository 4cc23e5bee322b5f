// Stand-ins for camera library internals (surface processing) named by DispatchTask: called
// members only.
package processing

import androidx.camera.core.x_2

/** Renders one surface request. */
interface SurfaceRenderer {
    fun process(request: x_2)
}

/** The dual-camera surface processor: whether it was released and its renderer. */
interface DualSurfaceProcessor {
    val released: Boolean
    val renderer: SurfaceRenderer
}
