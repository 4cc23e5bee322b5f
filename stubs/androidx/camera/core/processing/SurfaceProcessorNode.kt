// Stand-in for CameraX's surface processor node, named by app.tasks.TaskRunnable: its output map.
package androidx.camera.core.processing

abstract class SurfaceProcessorNode {
    class Out : HashMap<Any?, Any?>()
}
