package com.talretix.player.bridge

/**
 * Lease fields are null without an active lease. lastActivatedLeaseGeneration is kept.
 */
fun UnityRuntimeState.viewportProjection(): ViewportRuntimeProjection =
    ViewportRuntimeProjection(
        runtimeMode = activeLease?.mode,
        leaseState = activeLease?.state,
        sessionGeneration = activeLease?.generation,
        lastActivatedLeaseGeneration = lastActivatedLeaseGeneration,
        surfaceState = surfaceState,
        runtimeHealthy = runtimeHealthy,
        protocolReady = protocolReady,
    )
