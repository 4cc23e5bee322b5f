package com.talretix.player.bridge

/**
 * Viewport metrics before a revision is assigned. A data class, so equal metrics compare equal and
 * the sequencer publishes only real changes.
 */
data class ViewportMetricsCandidate(
    val valid: Boolean,
    val hostKind: ViewportHostKind,
    val leaseGeneration: Int,
    val surfaceWidthPx: Int,
    val surfaceHeightPx: Int,
    val surfaceXInWindowPx: Int,
    val surfaceYInWindowPx: Int,
    val safeRectPx: ViewportRectPx,
    val density: Double,
    val displayRotation: Int,
)
