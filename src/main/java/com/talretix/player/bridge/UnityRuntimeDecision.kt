/*
 * Lists the possible outcomes of a runtime decision as sealed subtypes, and each one carries the
 * resulting UnityRuntimeState. Beyond that state, they differ in what they hold: a command to
 * send, a pending launch, or a failure code.
 */
package com.talretix.player.bridge

sealed class UnityRuntimeDecision {
    abstract val state: UnityRuntimeState

    /**
     * cleanupCommand, when non-null, is the only command bridgeCommands yields for this case, and
     * supersededLaunch may be null.
     */
    data class LaunchQueued(
        val pendingLaunch: PendingUnityLaunch,
        val supersededLaunch: PendingUnityLaunch?,
        val cleanupCommand: UnityRuntimeCommand?,
        val reason: String,
        override val state: UnityRuntimeState,
    ) : UnityRuntimeDecision()

    data class ActivationReady(
        val command: UnityRuntimeCommand,
        val reason: String,
        override val state: UnityRuntimeState,
    ) : UnityRuntimeDecision()

    data class StopRequested(
        val command: UnityRuntimeCommand,
        val reason: String,
        override val state: UnityRuntimeState,
    ) : UnityRuntimeDecision()

    data class PendingCancelled(
        val pendingLaunch: PendingUnityLaunch,
        val reason: String,
        override val state: UnityRuntimeState,
    ) : UnityRuntimeDecision()

    data class Transitioned(
        val reason: String,
        override val state: UnityRuntimeState,
    ) : UnityRuntimeDecision()

    data class Ignored(
        val reason: String,
        override val state: UnityRuntimeState,
    ) : UnityRuntimeDecision()

    /**
     * Carries a code and a message instead of a reason, and bridgeReason reports the code.
     */
    data class RuntimeFailed(
        val code: String,
        val message: String,
        override val state: UnityRuntimeState,
    ) : UnityRuntimeDecision()
}
