/*
 * Turns events sent from the Unity side into runtime-owner decisions and a dispatch result. Raw
 * text is decoded first; the envelope type then picks an owner mutation, the protocol handshake
 * check, or a guard that only compares the active lease's session, mode and state. An Ignored
 * decision gives an unaccepted result with nothing buffered. Any other decision is accepted,
 * carries the commands derived from it, and is appended to the event buffer unless it is
 * RuntimeFailed.
 */
package com.talretix.player.bridge

class BridgeEventDispatcher(
    private val owner: UnityRuntimeOwner,
    private val eventBuffer: BridgeEventBuffer,
) {
    /**
     * Decode failures never reach the owner or the buffer; the decoder's failure code becomes the
     * reason, and the decoder's envelope is passed back as it stands.
     */
    fun dispatchRawUnityEvent(raw: String): BridgeDispatchResult {
        return when (val decoded = BridgeProtocolCodec.decodeUnityEvent(raw)) {
            is BridgeProtocolDecodeResult.Success -> dispatchUnityEvent(decoded.envelope)
            is BridgeProtocolDecodeResult.Failure -> BridgeDispatchResult(
                accepted = false,
                reason = decoded.code,
                envelope = decoded.envelope,
            )
        }
    }

    fun dispatchUnityEvent(envelope: BridgeEnvelope): BridgeDispatchResult {
        // Each type maps to exactly one decision; "unity/ready" transitions without calling any
        // owner mutation, and unrecognized types are Ignored with reason unknownType.
        val decision = when (envelope.type) {
            "unity/ready" -> UnityRuntimeDecision.Transitioned("unityReady", owner.snapshot())
            "bridge/ready" -> bridgeReady(envelope)
            "game/connectFailed" -> owner.markConnectFailed(
                sessionId = session(envelope),
                code = envelope.payload.optString("code").ifBlank { "connectFailed" },
                message = envelope.payload.optString("message").ifBlank { "Game connection failed" },
            )
            "game/loaded" -> owner.markGameLoaded(session(envelope))
            "game/abortAllowed" -> owner.markAbortAllowed(session(envelope))
            "game/stopRequested" -> owner.beginStopFromUnity(session(envelope))
            "game/stopped" -> stopped(envelope)
            "game/error" -> acceptedWithoutStateMutation(
                envelope = envelope,
                allowedModes = setOf(UnitySessionMode.GAME),
                allowedStates = setOf(
                    UnityLeaseState.LAUNCHING,
                    UnityLeaseState.RUNNING,
                    UnityLeaseState.RECOVERY,
                ),
            )
            "game/loadingStage" -> acceptedWithoutStateMutation(
                envelope = envelope,
                allowedModes = setOf(UnitySessionMode.GAME),
                allowedStates = setOf(
                    UnityLeaseState.LAUNCHING,
                    UnityLeaseState.RUNNING,
                    UnityLeaseState.RECOVERY,
                ),
            )
            "game/orientationRequest" -> orientationRequest(envelope)
            "game/performanceSample" -> acceptedWithoutStateMutation(
                envelope = envelope,
                allowedModes = setOf(UnitySessionMode.GAME),
                allowedStates = setOf(UnityLeaseState.RUNNING),
            )
            "avatar/ready" -> owner.markAvatarReady(session(envelope))
            "avatar/destroyed" -> stopped(envelope)
            "avatar/capabilities" -> acceptedWithoutStateMutation(envelope, setOf(UnitySessionMode.AVATAR), setOf(UnityLeaseState.LAUNCHING, UnityLeaseState.RUNNING))
            "avatar/applied" -> acceptedWithoutStateMutation(envelope, setOf(UnitySessionMode.AVATAR), setOf(UnityLeaseState.LAUNCHING, UnityLeaseState.RUNNING))
            "avatar/error" -> avatarError(envelope)
            "avatar/revealAllowed" -> owner.markAvatarRevealAllowed(session(envelope))
            "avatar/description" -> acceptedWithoutStateMutation(envelope, setOf(UnitySessionMode.AVATAR), setOf(UnityLeaseState.LAUNCHING, UnityLeaseState.RUNNING))
            "avatar/tabChanged" -> acceptedWithoutStateMutation(envelope, setOf(UnitySessionMode.AVATAR), setOf(UnityLeaseState.LAUNCHING, UnityLeaseState.RUNNING))
            "avatar/viewChanged" -> acceptedWithoutStateMutation(envelope, setOf(UnitySessionMode.AVATAR), setOf(UnityLeaseState.LAUNCHING, UnityLeaseState.RUNNING))
            "avatar/rebuildStarted" -> acceptedWithoutStateMutation(envelope, setOf(UnitySessionMode.AVATAR), setOf(UnityLeaseState.LAUNCHING, UnityLeaseState.RUNNING))
            "avatar/headshotCaptured" -> acceptedWithoutStateMutation(envelope, setOf(UnitySessionMode.AVATAR), setOf(UnityLeaseState.LAUNCHING, UnityLeaseState.RUNNING))
            "avatar/rebuildFinished" -> acceptedWithoutStateMutation(envelope, setOf(UnitySessionMode.AVATAR), setOf(UnityLeaseState.LAUNCHING, UnityLeaseState.RUNNING))
            "bridge/error",
            "unity/runtimeFailed",
            -> owner.markRuntimeFailed(
                code = envelope.payload.optString("code").ifBlank { envelope.type },
                message = envelope.payload.optString("message").ifBlank { "Unity runtime failed" },
            )
            else -> UnityRuntimeDecision.Ignored("unknownType", owner.snapshot())
        }

        // Only Ignored counts as rejection; every other decision kind is accepted and its reason
        // and commands come from the decision.
        return when (decision) {
            is UnityRuntimeDecision.Ignored -> BridgeDispatchResult(
                accepted = false,
                reason = decision.reason,
                envelope = envelope,
                runtimeDecision = decision,
            )
            else -> BridgeDispatchResult(
                accepted = true,
                reason = decision.bridgeReason(),
                envelope = envelope,
                runtimeDecision = decision,
                bufferedEvent = if (decision is UnityRuntimeDecision.RuntimeFailed) {
                    // RuntimeFailed decisions are returned but never buffered, so replay cannot
                    // yield them.
                    null
                } else {
                    eventBuffer.append(envelope)
                },
                commands = decision.bridgeCommands(),
            )
        }
    }

    /**
     * A missing selectedProtocolVersion reads as -1, and a missing protocolVersion falls back to
     * the selected one. Example: payload {selectedProtocolVersion: 2} checks 2 twice, while
     * {protocolVersion: 2} alone checks -1 for the selected version. Both must pass before the
     * owner marks the protocol ready.
     */
    private fun bridgeReady(envelope: BridgeEnvelope): UnityRuntimeDecision {
        val selectedVersion = envelope.payload.optInt(
            "selectedProtocolVersion",
            -1,
        )
        val protocolVersion = envelope.payload.optInt(
            "protocolVersion",
            selectedVersion,
        )
        if (!BridgeProtocol.isSupportedVersion(selectedVersion) ||
            !BridgeProtocol.isSupportedVersion(protocolVersion)
        ) {
            return owner.markRuntimeFailed(
                code = "protocolMismatch",
                message = "Unity bridge protocol $selectedVersion/$protocolVersion " +
                    "does not match native 2",
            )
        }
        return owner.markProtocolReady(ready = true)
    }

    /**
     * Serves both "game/stopped" and "avatar/destroyed"; the command id is wrapped only when the
     * envelope carries one, otherwise null is passed.
     */
    private fun stopped(envelope: BridgeEnvelope): UnityRuntimeDecision {
        return owner.completeStopped(
            sessionId = session(envelope),
            commandId = envelope.commandId?.let(::UnityCommandId),
        )
    }

    /**
     * Accepts an avatar error only for the active, non-terminal avatar lease of the same session,
     * and never mutates owner state. While that lease is STOPPING or RETURNING the error must name
     * its active command; otherwise only LAUNCHING or RUNNING leases accept it.
     */
    private fun avatarError(envelope: BridgeEnvelope): UnityRuntimeDecision {
        val snapshot = owner.snapshot()
        val lease = snapshot.activeLease
            ?: return UnityRuntimeDecision.Ignored("staleAvatarError", snapshot)
        if (lease.sessionId != session(envelope) ||
            lease.mode != UnitySessionMode.AVATAR ||
            lease.isTerminal
        ) {
            return UnityRuntimeDecision.Ignored("staleAvatarError", snapshot)
        }
        val hasDestructiveCommand = lease.state == UnityLeaseState.STOPPING ||
            lease.state == UnityLeaseState.RETURNING
        if (hasDestructiveCommand) {
            val commandId = envelope.commandId?.let(::UnityCommandId)
            // Both ids are required: an error without a command id, or a lease without an active
            // command, is Ignored as missingAvatarErrorCommandId.
            if (
                lease.activeCommandId == null ||
                commandId == null
            ) {
                return UnityRuntimeDecision.Ignored(
                    "missingAvatarErrorCommandId",
                    snapshot,
                )
            }
            // An error tied to an earlier command, e.g. cmd-3 while cmd-4 is active, is treated as
            // stale.
            if (lease.activeCommandId != commandId) {
                return UnityRuntimeDecision.Ignored(
                    "staleAvatarErrorCommand",
                    snapshot,
                )
            }
        } else if (
            lease.state != UnityLeaseState.LAUNCHING &&
            lease.state != UnityLeaseState.RUNNING
        ) {
            return UnityRuntimeDecision.Ignored("staleAvatarError", snapshot)
        }
        return UnityRuntimeDecision.Transitioned(
            BridgeReasons.accepted(envelope.type),
            snapshot,
        )
    }

    private fun isSupportedGameOrientation(orientation: String): Boolean {
        return GameOrientationPolicy.isSupported(orientation)
    }

    /**
     * A missing orientation key reads as an empty string; an orientation the policy rejects is
     * Ignored before the owner is touched.
     */
    private fun orientationRequest(envelope: BridgeEnvelope): UnityRuntimeDecision {
        val orientation = envelope.payload.optString("orientation")
        if (!isSupportedGameOrientation(orientation)) {
            return UnityRuntimeDecision.Ignored("badOrientationRequest", owner.snapshot())
        }
        return owner.markGameOrientationRequested(session(envelope))
    }

    /**
     * Guard for informational events: accepted only with an active, non-terminal lease of the
     * envelope's session in an allowed mode and state. Example: "game/performanceSample" while the
     * game lease is LAUNCHING is Ignored with the stale reason, because only RUNNING is allowed. A
     * fresh owner snapshot is taken for the returned decision.
     */
    private fun acceptedWithoutStateMutation(
        envelope: BridgeEnvelope,
        allowedModes: Set<UnitySessionMode>,
        allowedStates: Set<UnityLeaseState>,
    ): UnityRuntimeDecision {
        val lease = owner.snapshot().activeLease
            ?: return UnityRuntimeDecision.Ignored(BridgeReasons.stale(envelope.type), owner.snapshot())
        val accepted = lease.sessionId == session(envelope) &&
            lease.mode in allowedModes &&
            lease.state in allowedStates &&
            !lease.isTerminal
        return if (accepted) {
            UnityRuntimeDecision.Transitioned(BridgeReasons.accepted(envelope.type), owner.snapshot())
        } else {
            UnityRuntimeDecision.Ignored(BridgeReasons.stale(envelope.type), owner.snapshot())
        }
    }

    /**
     * Wraps the envelope's session string so it can be compared with lease session ids and passed
     * to owner methods.
     */
    private fun session(envelope: BridgeEnvelope): UnitySessionId {
        return UnitySessionId(envelope.sessionId)
    }
}
