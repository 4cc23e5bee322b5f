/*
 * Raw pixel measurements of a host window and its surface, which ViewportMetricsContract validates
 * and clips before building a candidate.
 */
package com.talretix.player.bridge

data class ViewportPhysicalSample(
    val host: WindowHost,
    val attached: Boolean,
    val hasLayoutBounds: Boolean,
    val surfaceAvailable: Boolean,
    val surfaceWidthPx: Int,
    val surfaceHeightPx: Int,
    val surfaceXInWindowPx: Int,
    val surfaceYInWindowPx: Int,
    val windowWidthPx: Int,
    val windowHeightPx: Int,
    val hardwareUnsafeInsetsPx: ViewportInsetsPx,
    val density: Double,
    val displayRotation: Int
)
