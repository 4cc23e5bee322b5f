package com.talretix.player.bridge

/**
 * Outcome of a surface lease change, with the window policy the host applies either way.
 */
data class UnitySurfaceLeaseDecision(
    val attached: Boolean,
    val reason: String,
    val runtimeDecision: UnityRuntimeDecision,
    val windowPolicy: UnityWindowPolicy,
)
