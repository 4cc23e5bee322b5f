/*
 * Copies the runtime fields a viewport needs; every lease field is null when no lease is active.
 */
package com.talretix.player.bridge

fun UnityRuntimeState.viewportProjection(): ViewportRuntimeProjection =
    ViewportRuntimeProjection(
        activeLeaseMode = activeLease?.mode,
        activeLeaseState = activeLease?.state,
        activeLeaseGeneration = activeLease?.generation,
        lastActivatedLeaseGeneration = lastActivatedLeaseGeneration,
        surfaceState = surfaceState,
        runtimeHealthy = runtimeHealthy,
        protocolReady = protocolReady,
    )
