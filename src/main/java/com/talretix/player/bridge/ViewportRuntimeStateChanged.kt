/*
 * Pairs the projections before and after a change with a reason string.
 */
package com.talretix.player.bridge

data class ViewportRuntimeStateChanged(
    val previous: ViewportRuntimeProjection,
    val current: ViewportRuntimeProjection,
    val reason: String,
)
