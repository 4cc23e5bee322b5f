/*
 * Immutable snapshot of the Unity runtime: active lease, pending launch, surface, orientation
 * authority, errors and generation counters. Defaults describe an idle runtime with no surface and
 * Flutter owning orientation.
 */
package com.talretix.player.bridge

data class UnityRuntimeState(
    val activeLease: UnitySessionLease? = null,
    val pendingLaunch: PendingUnityLaunch? = null,
    val surfaceState: UnitySurfaceState = UnitySurfaceState.NO_SURFACE,
    val orientationAuthority: OrientationAuthority = OrientationAuthority.FLUTTER,
    val abortAllowedSessionId: UnitySessionId? = null,
    val protocolReady: Boolean = false,
    val runtimeHealthy: Boolean = true,
    val lastErrorCode: String? = null,
    val lastErrorMessage: String? = null,
    val connectFailedSessionId: UnitySessionId? = null,
    val lastActivatedLeaseGeneration: Int = 0,
    val nextGeneration: Int = 1
)
