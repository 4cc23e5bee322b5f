// Stand-in for CameraX's dual surface processor node, named by app.tasks.TaskRunnable: its output
// map.
package androidx.camera.core.processing.concurrent

abstract class DualSurfaceProcessorNode {
    class Out : HashMap<Any?, Any?>()
}
