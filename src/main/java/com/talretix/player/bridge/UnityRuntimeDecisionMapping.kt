/*
 * Reduces a UnityRuntimeDecision to the commands the bridge should send and a reason string. Both
 * when expressions cover every subtype, so a new subtype must be mapped here before the code
 * compiles.
 */
package com.talretix.player.bridge

/**
 * Yields at most one command, and LaunchQueued gives its cleanupCommand or nothing when that is
 * null.
 */
fun UnityRuntimeDecision.bridgeCommands(): List<UnityRuntimeCommand> = when (this) {
    is UnityRuntimeDecision.ActivationReady -> listOf(command)
    is UnityRuntimeDecision.StopRequested -> listOf(command)
    is UnityRuntimeDecision.LaunchQueued -> cleanupCommand?.let { listOf(it) } ?: emptyList()
    is UnityRuntimeDecision.PendingCancelled,
    is UnityRuntimeDecision.Transitioned,
    is UnityRuntimeDecision.Ignored,
    is UnityRuntimeDecision.RuntimeFailed,
    -> emptyList()
}

/**
 * RuntimeFailed has no reason, so its code is returned and its message is dropped.
 */
fun UnityRuntimeDecision.bridgeReason(): String = when (this) {
    is UnityRuntimeDecision.LaunchQueued -> reason
    is UnityRuntimeDecision.ActivationReady -> reason
    is UnityRuntimeDecision.StopRequested -> reason
    is UnityRuntimeDecision.PendingCancelled -> reason
    is UnityRuntimeDecision.Transitioned -> reason
    is UnityRuntimeDecision.Ignored -> reason
    is UnityRuntimeDecision.RuntimeFailed -> code
}

/**
 * Encodes the decision's bridge commands, as the controllers and the facade hand them on.
 */
internal fun UnityRuntimeDecision.toControllerResult(): RuntimeControllerResult =
    RuntimeControllersKt.toControllerResult(this)
