/*
 * Each function takes a runtime state and returns a modified copy without reading any clock, so
 * callers supply the timestamps. Lease transitions apply only when the active lease has the given
 * session id, and otherwise return the state unchanged, so events for a stale session are dropped.
 * Transitions do not check the lease's current state, which leaves ordering to callers.
 * markReturningToFlutter and markRuntimeFailed differ from the rest: their surface, orientation
 * and abort changes apply even without a matching lease.
 */
package com.talretix.player.bridge

/** Pure state transformations for active Unity lease lifecycle transitions. */
object UnityRuntimeReducer {

    /**
     * Any existing lease is replaced without checks, and the error fields, pending launch and
     * abort permission are cleared.
     */
    fun activateLease(
        state: UnityRuntimeState,
        lease: UnitySessionLease,
    ): UnityRuntimeState =
        state.copy(
            activeLease = lease,
            pendingLaunch = null,
            abortAllowedSessionId = null,
            runtimeHealthy = true,
            lastActivatedLeaseGeneration = when (lease.mode) {
                // Only GAME and AVATAR leases record their generation, while a RUNTIME lease keeps
                // the previous value: after GAME generation 3, a RUNTIME lease with generation 4
                // leaves it at 3.
                UnitySessionMode.GAME,
                UnitySessionMode.AVATAR,
                -> lease.generation
                UnitySessionMode.RUNTIME -> state.lastActivatedLeaseGeneration
            },
            lastErrorCode = null,
            lastErrorMessage = null,
        )

    /**
     * Overwrites any queued launch, cancelled or not.
     */
    fun queuePendingLaunch(
        state: UnityRuntimeState,
        launch: PendingUnityLaunch,
    ): UnityRuntimeState =
        state.copy(pendingLaunch = launch)

    fun cancelPendingLaunch(
        state: UnityRuntimeState,
        sessionId: UnitySessionId,
    ): UnityRuntimeState {
        val pending = state.pendingLaunch ?: return state
        if (pending.sessionId != sessionId) return state
        // The launch is flagged cancelled rather than removed, so it stays queued until it is
        // replaced or activateLease clears it.
        return state.copy(pendingLaunch = pending.copy(cancelled = true))
    }

    fun markAbortAllowed(
        state: UnityRuntimeState,
        sessionId: UnitySessionId,
    ): UnityRuntimeState {
        val lease = state.activeLease ?: return state
        if (lease.sessionId != sessionId) return state
        // Permission goes only to the session that holds the active lease.
        return state.copy(abortAllowedSessionId = sessionId)
    }

    fun markActiveLeaseRunning(
        state: UnityRuntimeState,
        sessionId: UnitySessionId,
        updatedAtMs: Long,
    ): UnityRuntimeState {
        val lease = state.activeLease ?: return state
        if (lease.sessionId != sessionId) return state

        // Running clears the command id, ending whatever command was in flight.
        return state.copy(
            activeLease = lease.copy(
                state = UnityLeaseState.RUNNING,
                activeCommandId = null,
                updatedAtMs = updatedAtMs,
            ),
        )
    }

    fun markActiveLeaseRecovery(
        state: UnityRuntimeState,
        sessionId: UnitySessionId,
        updatedAtMs: Long,
    ): UnityRuntimeState {
        val lease = state.activeLease ?: return state
        if (lease.sessionId != sessionId) return state

        // Recovery keeps the command id and hands orientation to the game recovery authority.
        return state.copy(
            activeLease = lease.copy(
                state = UnityLeaseState.RECOVERY,
                updatedAtMs = updatedAtMs,
            ),
            orientationAuthority = OrientationAuthority.GAME_RECOVERY,
        )
    }

    fun beginStopping(
        state: UnityRuntimeState,
        sessionId: UnitySessionId,
        commandId: UnityCommandId?,
        updatedAtMs: Long,
    ): UnityRuntimeState {
        val lease = state.activeLease ?: return state
        if (lease.sessionId != sessionId) return state

        return state.copy(
            activeLease = lease.copy(
                state = UnityLeaseState.STOPPING,
                activeCommandId = commandId,
                updatedAtMs = updatedAtMs,
            ),
        )
    }

    fun markReturningToFlutter(
        state: UnityRuntimeState,
        sessionId: UnitySessionId?,
        updatedAtMs: Long,
    ): UnityRuntimeState {
        // A null session id matches any active lease.
        val lease = state.activeLease
        // The surface, orientation and abort fields change even when no lease matches, so this
        // always drops the surface.
        return state.copy(
            activeLease = if (
                lease != null &&
                (sessionId == null || lease.sessionId == sessionId)
            ) {
                lease.copy(
                    state = UnityLeaseState.RETURNING,
                    updatedAtMs = updatedAtMs,
                )
            } else {
                lease
            },
            surfaceState = UnitySurfaceState.NO_SURFACE,
            orientationAuthority = OrientationAuthority.RETURNING_TO_FLUTTER,
            abortAllowedSessionId = null,
        )
    }

    fun completeStopped(
        state: UnityRuntimeState,
        sessionId: UnitySessionId,
    ): UnityRuntimeState {
        val lease = state.activeLease ?: return state
        if (lease.sessionId != sessionId) return state

        // Only the lease is removed: health, surface and orientation stay as they were, and abort
        // permission is cleared only if it named this session.
        return state.copy(
            activeLease = null,
            abortAllowedSessionId = if (state.abortAllowedSessionId == sessionId) {
                null
            } else {
                state.abortAllowedSessionId
            },
        )
    }

    fun markRuntimeFailed(
        state: UnityRuntimeState,
        code: String,
        message: String,
        updatedAtMs: Long,
    ): UnityRuntimeState {
        val lease = state.activeLease
        // Any lease is kept but marked FAILED rather than removed, and the error code and message
        // are recorded.
        return state.copy(
            activeLease = lease?.copy(
                state = UnityLeaseState.FAILED,
                updatedAtMs = updatedAtMs,
            ),
            runtimeHealthy = false,
            surfaceState = UnitySurfaceState.NO_SURFACE,
            orientationAuthority = OrientationAuthority.RETURNING_TO_FLUTTER,
            abortAllowedSessionId = null,
            lastErrorCode = code,
            lastErrorMessage = message,
        )
    }

    fun updateOrientationAuthority(
        state: UnityRuntimeState,
        authority: OrientationAuthority,
    ): UnityRuntimeState =
        state.copy(orientationAuthority = authority)

    fun updateSurfaceState(
        state: UnityRuntimeState,
        surfaceState: UnitySurfaceState,
    ): UnityRuntimeState =
        state.copy(surfaceState = surfaceState)

    /**
     * Setting ready clears the last error, while clearing readiness keeps it.
     */
    fun markProtocolReady(
        state: UnityRuntimeState,
        ready: Boolean = true,
    ): UnityRuntimeState =
        state.copy(
            protocolReady = ready,
            lastErrorCode = if (ready) null else state.lastErrorCode,
            lastErrorMessage = if (ready) null else state.lastErrorMessage,
        )

    fun acceptsEvent(state: UnityRuntimeState, sessionId: UnitySessionId): Boolean {
        val lease = state.activeLease ?: return false
        // Returns false with no lease, with a different session, or with a terminal lease.
        return lease.sessionId == sessionId && !lease.isTerminal
    }
}
