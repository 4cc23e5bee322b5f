// Stand-ins for library internals that DispatchTask's camera and guava cases name in this
// package: called members only, not a working camera pipeline.
package app.dispatch

import processing.SurfaceRenderer

/** A camera surface processor: whether it was released and the renderer it hands requests to. */
interface SurfaceProcessor {
    val released: Boolean
    val renderer: SurfaceRenderer
}

/** The source of a map entry handed to guava's reflect internals. */
interface EntrySource
