/*
 * Snapshot of viewport runtime state; the three active-lease fields are nullable, unlike the last
 * activated generation.
 */
package com.talretix.player.bridge

data class ViewportRuntimeProjection(
    val activeLeaseMode: UnitySessionMode?,
    val activeLeaseState: UnityLeaseState?,
    val activeLeaseGeneration: Int?,
    val lastActivatedLeaseGeneration: Int,
    val surfaceState: UnitySurfaceState,
    val runtimeHealthy: Boolean,
    val protocolReady: Boolean,
)
