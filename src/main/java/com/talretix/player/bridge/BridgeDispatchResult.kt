/*
 * Outcome of dispatching a bridge message: whether it was accepted and why. The envelope, runtime
 * decision, buffered event and commands are optional and default to null or empty.
 */
package com.talretix.player.bridge

data class BridgeDispatchResult(
    val accepted: Boolean,
    val reason: String,
    val envelope: BridgeEnvelope? = null,
    val runtimeDecision: UnityRuntimeDecision? = null,
    val bufferedEvent: BridgeBufferedEvent? = null,
    val commands: List<UnityRuntimeCommand> = emptyList(),
)
