// Stand-ins for camera surface internals, named by app.tasks.TaskRunnable.
package surfaces

interface ClosableSurface {
    fun close()
}

interface SurfaceEdgeLink {
    fun release()
}

interface SurfaceRequestTracker {
    var cancelled: Boolean
    fun notifyStateChanged()
}
