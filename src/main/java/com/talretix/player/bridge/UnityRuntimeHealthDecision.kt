package com.talretix.player.bridge

/** Result of a monitor check, with the owner's runtime decision when one was made. */
data class UnityRuntimeHealthDecision(
    val accepted: Boolean,
    val reason: String,
    val runtimeDecision: UnityRuntimeDecision? = null,
)
