// Stand-in for androidx.window's layout info (the real one ships only as an AAR), named by
// app.tasks.TaskRunnable: the display features of a window.
package androidx.window.layout

/**
 * The list is dropped here, while androidx.window keeps it and exposes it as displayFeatures.
 */
class WindowLayoutInfo(displayFeatures: List<Any>)
