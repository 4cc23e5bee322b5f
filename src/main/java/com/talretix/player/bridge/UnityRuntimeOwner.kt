/*
 * Coordinates Unity sessions for the player bridge: at most one active lease and one queued
 * pending launch, with surface and orientation ownership held in a UnityRuntimeState that is
 * replaced on each change. Instance methods funnel through mutate, which runs a block under one
 * lock and lets UnityRuntimeReducer compute the next state. Each call returns a
 * UnityRuntimeDecision that tells the caller which command to send or why the event was ignored. A
 * launch that arrives while a session is live is queued, and a stop command is issued when the
 * active lease may be stopped; the queued launch is promoted once the stop completes or the
 * runtime recovers. When a non-ignored decision changes state, a viewport projection diff goes to
 * observers after the lock is released.
 */
package com.talretix.player.bridge

import com.talretix.player.ArgumentForwarder
import org.json.JSONObject

/**
 * The default clock divides System.nanoTime by one million, giving monotonic milliseconds that are
 * not wall-clock time; it stamps queue, lease and dispatch times and can be replaced through the
 * constructor.
 */
class UnityRuntimeOwner(
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
    private val viewportEventDispatcher: ViewportRuntimeEventDispatcher = ViewportRuntimeEventDispatcher(),
) {
    // These helpers take the owner as an argument and use with(owner), so they read and assign its
    // private state directly. The mutate@ label only names the lambda for return@mutate early
    // exits; it does not call mutate, and the helpers take no lock themselves.
    companion object {
        /**
         * One process-wide instance, built with the default clock and dispatcher.
         */
        val shared: UnityRuntimeOwner = UnityRuntimeOwner()

        @JvmStatic
        fun applyAvatarRevealAllowed(owner: UnityRuntimeOwner, sessionId: UnitySessionId): UnityRuntimeDecision = with(owner) mutate@{
            // Passes only when the active lease has this session id, is AVATAR, is LAUNCHING or
            // RUNNING and is not terminal; otherwise the unchanged state comes back as Ignored, so
            // mutate sends no viewport event.
            if (!activeLeaseAllows(sessionId, modes = setOf(UnitySessionMode.AVATAR), states = setOf(UnityLeaseState.LAUNCHING, UnityLeaseState.RUNNING))) {
                return@mutate UnityRuntimeDecision.Ignored("staleAvatarRevealAllowed", state)
            }
            // Only the surface changes; the lease state and orientation stay as they were.
            state = UnityRuntimeReducer.updateSurfaceState(state, UnitySurfaceState.AVATAR_SURFACE_VISIBLE)
            UnityRuntimeDecision.Transitioned("avatarRevealAllowed", state)
        }

        @JvmStatic
        fun markGameOrientationRequestedFor(owner: UnityRuntimeOwner, sessionId: UnitySessionId): UnityRuntimeDecision = with(owner) mutate@{
            // Same guard as the avatar reveal, but for GAME leases, after which gameplay takes
            // orientation authority.
            if (!activeLeaseAllows(sessionId, modes = setOf(UnitySessionMode.GAME), states = setOf(UnityLeaseState.LAUNCHING, UnityLeaseState.RUNNING))) {
                return@mutate UnityRuntimeDecision.Ignored("staleOrientationRequest", state)
            }
            state = UnityRuntimeReducer.updateOrientationAuthority(state, OrientationAuthority.UNITY_GAMEPLAY)
            UnityRuntimeDecision.Transitioned("gameOrientationRequested", state)
        }

        @JvmStatic
        fun markAbortAllowedFor(owner: UnityRuntimeOwner, sessionId: UnitySessionId): UnityRuntimeDecision = with(owner) mutate@{
            val now = clock()
            if (!activeLeaseAllows(
                    sessionId = sessionId,
                    modes = setOf(UnitySessionMode.GAME),
                    states = setOf(UnityLeaseState.LAUNCHING, UnityLeaseState.RUNNING, UnityLeaseState.RECOVERY),
                )
            ) {
                return@mutate UnityRuntimeDecision.Ignored("staleAbortAllowed", state)
            }
            // The recorded abortAllowedSessionId is what canRequestStop checks before it lets a
            // LAUNCHING lease be stopped.
            state = UnityRuntimeReducer.markAbortAllowed(state, sessionId)
            // Example: a GAME lease is LAUNCHING and an avatar launch was queued as
            // queuedUntilAbortAllowed; once abort is allowed, canRequestStop passes and a
            // game/quit StopRequested is returned instead of Transitioned.
            stopActiveForPendingLaunch(now, "pendingLaunchAfterAbortAllowed")
                ?: UnityRuntimeDecision.Transitioned("abortAllowed", state)
        }

        @JvmStatic
        fun beginStopFromUnityFor(owner: UnityRuntimeOwner, sessionId: UnitySessionId): UnityRuntimeDecision = with(owner) mutate@{
            // Checked by hand rather than through activeLeaseAllows, so that a stop already in
            // flight gets its own ignore reason.
            val lease = state.activeLease
            if (lease == null ||
                lease.sessionId != sessionId ||
                lease.mode != UnitySessionMode.GAME
            ) {
                return@mutate UnityRuntimeDecision.Ignored("staleUnityStopRequest", state)
            }
            when (lease.state) {
                UnityLeaseState.STOPPING,
                UnityLeaseState.RETURNING,
                -> UnityRuntimeDecision.Ignored("stopAlreadyInFlight", state)
                UnityLeaseState.LAUNCHING,
                UnityLeaseState.RUNNING,
                UnityLeaseState.RECOVERY,
                -> {
                    // The command id is null because Unity started this stop, so the later Stopped
                    // event must also carry no command id to be accepted.
                    state = UnityRuntimeReducer.beginStopping(state, sessionId, commandId = null, updatedAtMs = clock())
                        .copy(orientationAuthority = OrientationAuthority.RETURNING_TO_FLUTTER)
                    UnityRuntimeDecision.Transitioned("unityStopRequested", state)
                }
                else -> UnityRuntimeDecision.Ignored("invalidUnityStopState", state)
            }
        }

        @JvmStatic
        fun markConnectFailedFor(owner: UnityRuntimeOwner, sessionId: UnitySessionId, code: String, message: String): UnityRuntimeDecision = with(owner) mutate@{
            val now = clock()
            if (!activeLeaseAllows(sessionId, modes = setOf(UnitySessionMode.GAME), states = setOf(UnityLeaseState.LAUNCHING, UnityLeaseState.RUNNING, UnityLeaseState.RECOVERY))) {
                return@mutate UnityRuntimeDecision.Ignored("staleConnectFailed", state)
            }
            // The lease moves to recovery and the error is stored; any pending launch is left in
            // place.
            state = UnityRuntimeReducer.markActiveLeaseRecovery(state, sessionId, now).copy(
                connectFailedSessionId = sessionId,
                lastErrorCode = code,
                lastErrorMessage = message,
            )
            UnityRuntimeDecision.Transitioned("connectFailed", state)
        }

        @JvmStatic
        fun cancelPendingLaunchFor(owner: UnityRuntimeOwner, sessionId: UnitySessionId): UnityRuntimeDecision = with(owner) mutate@{
            val pending = state.pendingLaunch
            if (pending == null || pending.sessionId != sessionId) {
                return@mutate UnityRuntimeDecision.Ignored("noMatchingPendingLaunch", state)
            }
            state = UnityRuntimeReducer.cancelPendingLaunch(state, sessionId)
            // If the reducer no longer holds a pending launch, a cancelled copy of the matched one
            // is reported, so the decision never carries a null launch.
            UnityRuntimeDecision.PendingCancelled(state.pendingLaunch ?: pending.copy(cancelled = true), "cancelPendingLaunch", state)
        }

        /**
         * A stop is completed only for the active session while it is STOPPING or RETURNING.
         */
        fun completeStoppedFor(owner: UnityRuntimeOwner, sessionId: UnitySessionId, commandId: UnityCommandId?): UnityRuntimeDecision = with(owner) mutate@{
            val now = clock()
            val activeLease = state.activeLease ?: return@mutate UnityRuntimeDecision.Ignored("staleStopped", state)
            if (activeLease.sessionId != sessionId) {
                return@mutate UnityRuntimeDecision.Ignored("staleStopped", state)
            }
            if (activeLease.state != UnityLeaseState.STOPPING && activeLease.state != UnityLeaseState.RETURNING) {
                return@mutate UnityRuntimeDecision.Ignored("stoppedWhileNotStopping", state)
            }
            val activeCommandId = activeLease.activeCommandId
            // Command ids must match in kind: both null (a stop started by Unity) or equal.
            // Example: a lease stopping under a stop command with a Stopped event that has no id
            // gives missingStoppedCommandId.
            when {
                activeCommandId == null && commandId != null ->
                    return@mutate UnityRuntimeDecision.Ignored("unexpectedStoppedCommandId", state)
                activeCommandId != null && commandId == null ->
                    return@mutate UnityRuntimeDecision.Ignored("missingStoppedCommandId", state)
                activeCommandId != null && activeCommandId != commandId ->
                    return@mutate UnityRuntimeDecision.Ignored("staleStoppedCommand", state)
            }
            // Whatever the reducer returns, the surface is cleared and orientation goes back to
            // Flutter before any queued launch is looked at.
            state = UnityRuntimeReducer.completeStopped(state, sessionId).copy(
                surfaceState = UnitySurfaceState.NO_SURFACE,
                orientationAuthority = OrientationAuthority.FLUTTER,
            )
            val pending = state.pendingLaunch
                ?: return@mutate UnityRuntimeDecision.Transitioned("stopped", state)
            // A cancelled or superseded pending launch is dropped here instead of being launched.
            if (pending.isTerminal) {
                state = state.copy(pendingLaunch = null)
                return@mutate UnityRuntimeDecision.Transitioned("stoppedWithCancelledPending", state)
            }
            // A live pending launch becomes the new LAUNCHING lease, and its command is returned
            // in ActivationReady.
            promotePendingLaunch(now, "pendingAfterCleanup")
        }

        @JvmStatic
        fun markReturningToFlutterFor(owner: UnityRuntimeOwner, sessionId: UnitySessionId?): UnityRuntimeDecision = with(owner) mutate@{
            // No guard is applied; a null session id is passed through to the reducer.
            state = UnityRuntimeReducer.markReturningToFlutter(state, sessionId, clock())
            UnityRuntimeDecision.Transitioned("returningToFlutter", state)
        }

        @JvmStatic
        fun markActiveRunningFor(owner: UnityRuntimeOwner, sessionId: UnitySessionId, mode: UnitySessionMode, reason: String): UnityRuntimeDecision = with(owner) mutate@{
            if (!activeLeaseAllows(sessionId, modes = setOf(mode), states = setOf(UnityLeaseState.LAUNCHING, UnityLeaseState.RUNNING))) {
                // The reason is appended verbatim, so markAvatarReady that arrives stale yields
                // "staleavatarReady".
                return@mutate UnityRuntimeDecision.Ignored("stale$reason", state)
            }
            val now = clock()
            state = UnityRuntimeReducer.markActiveLeaseRunning(state, sessionId, now)
            // A queued launch can preempt a session as soon as that session reports ready, for
            // example "pendingLaunchAftergameLoaded".
            stopActiveForPendingLaunch(now, "pendingLaunchAfter$reason")
                ?: UnityRuntimeDecision.Transitioned(reason, state)
        }

        fun updateOrientationAuthorityFor(owner: UnityRuntimeOwner, authority: OrientationAuthority): UnityRuntimeDecision = with(owner) mutate@{
            state = UnityRuntimeReducer.updateOrientationAuthority(state, authority)
            UnityRuntimeDecision.Transitioned("orientationAuthorityChanged", state)
        }

        fun markRuntimeFailedFor(owner: UnityRuntimeOwner, code: String, message: String): UnityRuntimeDecision = with(owner) mutate@{
            state = UnityRuntimeReducer.markRuntimeFailed(state, code, message, clock())
            // A failure decision is always returned, even when the state did not change.
            UnityRuntimeDecision.RuntimeFailed(code, message, state)
        }

        fun updateSurfaceStateFor(owner: UnityRuntimeOwner, surfaceState: UnitySurfaceState): UnityRuntimeDecision = with(owner) mutate@{
            state = UnityRuntimeReducer.updateSurfaceState(state, surfaceState)
            UnityRuntimeDecision.Transitioned("surfaceStateChanged", state)
        }
    }

    // Replaced with copy or reducer results rather than edited in place; every instance method
    // reads or assigns it while holding lock.
    private var state = UnityRuntimeState()
    private val lock = Any()

    // Reads under the lock, so the reference returned is the one set by the last completed mutate.
    fun snapshot(): UnityRuntimeState =
        synchronized(lock) { state }

    // The envelope's raw session id is wrapped so it can be checked by the same reducer rule as
    // acceptsEvent.
    fun acceptsEnvelope(envelope: BridgeEnvelope): Boolean =
        synchronized(lock) {
            UnityRuntimeReducer.acceptsEvent(state, UnitySessionId(envelope.sessionId))
        }

    fun acceptsEvent(sessionId: UnitySessionId): Boolean =
        synchronized(lock) {
            UnityRuntimeReducer.acceptsEvent(state, sessionId)
        }

    fun markProtocolReady(ready: Boolean = true): UnityRuntimeDecision =
        mutate {
            state = UnityRuntimeReducer.markProtocolReady(state, ready)
            if (ready) {
                UnityRuntimeDecision.Transitioned("protocolReady", state)
            } else {
                UnityRuntimeDecision.Transitioned("protocolNotReady", state)
            }
        }

    // Avatar launches cover the avatar surface as soon as they are queued; game launches leave the
    // surface alone until activation.
    fun beginAvatarEnter(payload: JSONObject): UnityRuntimeDecision =
        beginLaunch(
            mode = UnitySessionMode.AVATAR,
            commandType = "avatar/enter",
            payload = payload,
            authority = OrientationAuthority.AVATAR,
            surface = UnitySurfaceState.AVATAR_SURFACE_COVERED,
        )

    fun beginGameLaunch(payload: JSONObject): UnityRuntimeDecision =
        beginLaunch(
            mode = UnitySessionMode.GAME,
            commandType = "game/launch",
            payload = payload,
            authority = OrientationAuthority.GAME_LOADING,
            surface = UnitySurfaceState.GAME_SURFACE_ATTACHED,
        )

    fun markAvatarReady(sessionId: UnitySessionId): UnityRuntimeDecision =
        markActiveRunning(sessionId, UnitySessionMode.AVATAR, "avatarReady")

    // Hands the work to an action object bound to this owner and session; running it through
    // mutate gives it the lock and the viewport notification.
    fun markAvatarRevealAllowed(sessionId: UnitySessionId): UnityRuntimeDecision =
        mutate(UnityRuntimeOwnerAction(this, sessionId, 0)::invoke)

    fun markGameLoaded(sessionId: UnitySessionId): UnityRuntimeDecision =
        markActiveRunning(sessionId, UnitySessionMode.GAME, "gameLoaded")

    fun markGameOrientationRequested(sessionId: UnitySessionId): UnityRuntimeDecision =
        mutate(UnityRuntimeOwnerAction(this, sessionId, 4)::invoke)

    fun markAbortAllowed(sessionId: UnitySessionId): UnityRuntimeDecision =
        mutate(UnityRuntimeOwnerAction(this, sessionId, 1)::invoke)

    fun beginStopFromUnity(sessionId: UnitySessionId): UnityRuntimeDecision =
        mutate(UnityRuntimeOwnerAction(this, sessionId, 5)::invoke)

    fun markConnectFailed(
        sessionId: UnitySessionId,
        code: String,
        message: String,
    ): UnityRuntimeDecision =
        mutate(UnityRuntimeOwnerSessionAction(this, sessionId, code, message)::invoke)

    fun cancelPendingLaunch(sessionId: UnitySessionId): UnityRuntimeDecision =
        mutate(UnityRuntimeOwnerAction(this, sessionId, 2)::invoke)

    fun beginStopActive(
        reason: String,
        allowRecovery: Boolean = false,
        cancelPending: Boolean = true,
        orientationAuthority: OrientationAuthority = OrientationAuthority.RETURNING_TO_FLUTTER,
    ): UnityRuntimeDecision =
        mutate {
            val now = clock()
            // With no lease, the only effect can be cancelling the queued launch.
            val lease = state.activeLease ?: return@mutate cancelPendingOrIgnore(reason, "noActiveLease", cancelPending)
            if (lease.state == UnityLeaseState.STOPPING || lease.state == UnityLeaseState.RETURNING) {
                // A second stop request issues no new command, but can still cancel the pending
                // launch.
                return@mutate cancelPendingOrIgnore(reason, "alreadyStopping", cancelPending)
            }
            // allowRecovery skips canRequestStop entirely, so a RUNTIME lease or a LAUNCHING lease
            // without abort permission can then be stopped.
            if (!allowRecovery && !canRequestStop(lease)) {
                return@mutate UnityRuntimeDecision.Ignored("abortNotAllowed", state)
            }
            val command = buildStopCommand(lease, reason, now)
            // The pending launch is marked cancelled rather than removed, so completeStopped sees
            // it and drops it instead of launching it.
            val pending = if (cancelPending) state.pendingLaunch?.copy(cancelled = true) else state.pendingLaunch
            state = UnityRuntimeReducer.beginStopping(state, lease.sessionId, command.commandId, now).copy(pendingLaunch = pending, orientationAuthority = orientationAuthority)
            UnityRuntimeDecision.StopRequested(command, reason, state)
        }

    fun completeStopped(
        sessionId: UnitySessionId,
        commandId: UnityCommandId? = null,
    ): UnityRuntimeDecision =
        mutate(UnityDispatchAction(this, 0, sessionId, commandId))

    fun markReturningToFlutter(sessionId: UnitySessionId?): UnityRuntimeDecision =
        mutate(UnityRuntimeOwnerAction(this, sessionId, 3)::invoke)

    private fun markActiveRunning(
        sessionId: UnitySessionId,
        mode: UnitySessionMode,
        reason: String,
    ): UnityRuntimeDecision =
        mutate(UnityRuntimeOwnerSessionAction(this, sessionId, mode, reason)::invoke)

    fun updateOrientationAuthority(authority: OrientationAuthority): UnityRuntimeDecision =
        mutate(ArgumentForwarder(3, this, authority))

    fun markRuntimeFailed(code: String, message: String): UnityRuntimeDecision =
        mutate(UnityDispatchAction(this, 1, code, message))

    fun updateSurfaceState(surfaceState: UnitySurfaceState): UnityRuntimeDecision =
        mutate(ArgumentForwarder(4, this, surfaceState))

    fun markRuntimeRecovered(): UnityRuntimeDecision =
        mutate {
            val now = clock()
            // Recovery discards the lease outright without a stop command, and resets surface,
            // orientation and error fields.
            state = state.copy(
                activeLease = null,
                surfaceState = UnitySurfaceState.NO_SURFACE,
                orientationAuthority = OrientationAuthority.FLUTTER,
                connectFailedSessionId = null,
                runtimeHealthy = true,
                lastErrorCode = null,
                lastErrorMessage = null,
            )
            // A live pending launch is activated at once; otherwise any terminal leftover is
            // cleared.
            state.pendingLaunch
                ?.takeUnless { it.isTerminal }
                ?.let { return@mutate promotePendingLaunch(now, "pendingAfterRuntimeRecovery") }
            state = state.copy(pendingLaunch = null)
            UnityRuntimeDecision.Transitioned("runtimeRecovered", state)
        }

    fun observeViewportRuntime(observer: (ViewportRuntimeStateChanged) -> Unit): AutoCloseable =
        viewportEventDispatcher.observe(observer)

    private fun beginLaunch(
        mode: UnitySessionMode,
        commandType: String,
        payload: JSONObject,
        authority: OrientationAuthority,
        surface: UnitySurfaceState,
    ): UnityRuntimeDecision = mutate {
        val now = clock()
        // A generation is taken even when the launch is only queued, so each launch request gets a
        // higher number than the one before.
        val generation = allocateGeneration()
        val sessionId = BridgeIds.newSessionId(mode, now)
        val commandId = BridgeIds.newCommandId(commandPrefixFor(mode))
        val pending = PendingUnityLaunch(
            sessionId = sessionId,
            commandId = commandId,
            mode = mode,
            commandType = commandType,
            generation = generation,
            payload = JSONObject(payload.toString()),
            queuedAtMs = now,
        )

        // A live session or an unhealthy runtime means the launch has to wait in the queue.
        val activeLease = state.activeLease
        // A null lease makes the left side null, which is not false, so an idle healthy runtime
        // falls through to immediate activation.
        if (activeLease?.isTerminal == false || !state.runtimeHealthy) {
            // A still-live earlier pending launch is reported back as superseded in the decision.
            val previousPending = state.pendingLaunch
                ?.takeUnless { it.isTerminal }
                ?.copy(superseded = true)
            state = UnityRuntimeReducer.queuePendingLaunch(state, pending).copy(
                orientationAuthority = authority,
                surfaceState = if (mode == UnitySessionMode.AVATAR) surface else state.surfaceState,
            )
            val leaseToStop = state.activeLease
            var stopCommand: UnityRuntimeCommand? = null
            // A stop is sent only to a healthy runtime whose lease canRequestStop allows;
            // otherwise the launch just waits.
            if (leaseToStop != null && state.runtimeHealthy && canRequestStop(leaseToStop)) {
                stopCommand = buildStopCommand(leaseToStop, reason = "launch_superseded", now = now)
                state = UnityRuntimeReducer.beginStopping(state, leaseToStop.sessionId, stopCommand.commandId, now)
                    .copy(orientationAuthority = authority)
            }
            // Reasons are checked in order. Example: a healthy runtime whose GAME lease is
            // LAUNCHING without abort permission gets no stop command and yields
            // queuedUntilAbortAllowed.
            val reason = when {
                !state.runtimeHealthy -> "runtimeUnhealthy"
                stopCommand != null -> "queuedAndCleanupRequested"
                activeLease?.state == UnityLeaseState.LAUNCHING && activeLease.mode == UnitySessionMode.GAME -> "queuedUntilAbortAllowed"
                activeLease?.state == UnityLeaseState.LAUNCHING -> "queuedUntilActiveReady"
                else -> "queuedUntilActiveStops"
            }
            return@mutate UnityRuntimeDecision.LaunchQueued(pending, previousPending, stopCommand, reason, state)
        }

        // A terminal lease that is still stored is cleared before the new one takes its place.
        if (state.activeLease != null) {
            state = state.copy(activeLease = null)
        }
        activateLaunch(pending, now, reason = "idle")
    }

    private fun promotePendingLaunch(now: Long, reason: String): UnityRuntimeDecision {
        // Without a pending launch, nothing is activated.
        val pending = state.pendingLaunch ?: return UnityRuntimeDecision.Ignored("noPendingLaunch", state)
        return activateLaunch(pending, now, reason)
    }

    private fun activateLaunch(
        pending: PendingUnityLaunch,
        now: Long,
        reason: String,
    ): UnityRuntimeDecision {
        // Each activated lease starts LAUNCHING and takes its command id and generation from the
        // pending launch.
        val lease = UnitySessionLease(
            sessionId = pending.sessionId,
            mode = pending.mode,
            state = UnityLeaseState.LAUNCHING,
            activeCommandId = pending.commandId,
            generation = pending.generation,
            createdAtMs = now,
        )
        state = UnityRuntimeReducer.activateLease(state, lease).copy(
            surfaceState = surfaceFor(pending.mode),
            orientationAuthority = orientationFor(pending.mode),
        )
        // The payload is copied again, so the dispatched command and the stored pending launch do
        // not share a JSONObject.
        val command = UnityRuntimeCommand(
            type = pending.commandType,
            sessionId = pending.sessionId,
            commandId = pending.commandId,
            payload = JSONObject(pending.payload.toString()),
            generation = pending.generation,
            earliestDispatchAtMs = now,
        )
        return UnityRuntimeDecision.ActivationReady(command, reason, state)
    }

    // Returns null when there is no lease, no live pending launch, or the lease may not be
    // stopped, so callers fall back to a plain transition with ?:.
    private fun stopActiveForPendingLaunch(now: Long, reason: String): UnityRuntimeDecision.StopRequested? {
        val activeLease = state.activeLease ?: return null
        val pending = state.pendingLaunch
        if (pending == null || pending.isTerminal || !canRequestStop(activeLease)) {
            return null
        }
        val stopCommand = buildStopCommand(activeLease, "launch_superseded", now)
        state = UnityRuntimeReducer.beginStopping(state, activeLease.sessionId, stopCommand.commandId, now)
            .copy(orientationAuthority = orientationFor(pending.mode))
        return UnityRuntimeDecision.StopRequested(stopCommand, reason, state)
    }

    // A stop command carries a fresh id prefixed "stop", the lease's generation and the stop
    // reason in its payload.
    private fun buildStopCommand(
        lease: UnitySessionLease,
        reason: String,
        now: Long,
    ): UnityRuntimeCommand =
        UnityRuntimeCommand(
            type = stopCommandTypeFor(lease.mode),
            sessionId = lease.sessionId,
            commandId = BridgeIds.newCommandId("stop"),
            payload = JSONObject().put("reason", reason),
            generation = lease.generation,
            earliestDispatchAtMs = now,
        )

    // RUNTIME leases, terminal leases and leases already stopping are never stopped from here.
    private fun canRequestStop(lease: UnitySessionLease): Boolean {
        if (lease.isTerminal) {
            return false
        }
        if (lease.mode == UnitySessionMode.RUNTIME) {
            return false
        }
        if (lease.state == UnityLeaseState.STOPPING || lease.state == UnityLeaseState.RETURNING) {
            return false
        }
        // Example: a lease that is RUNNING passes; one that is LAUNCHING passes only after
        // markAbortAllowed recorded its session id.
        return lease.state != UnityLeaseState.LAUNCHING ||
            state.abortAllowedSessionId == lease.sessionId
    }

    private fun cancelPendingOrIgnore(reason: String, fallback: String, cancelPending: Boolean): UnityRuntimeDecision {
        val pending = state.pendingLaunch
        if (!cancelPending || pending == null || pending.isTerminal) {
            return UnityRuntimeDecision.Ignored(fallback, state)
        }
        state = state.copy(pendingLaunch = pending.copy(cancelled = true))
        // The value was assigned as a non-null copy on the previous line.
        return UnityRuntimeDecision.PendingCancelled(state.pendingLaunch!!, reason, state)
    }

    // Applies the block under the lock; observers are notified outside of it.
    private fun mutate(block: () -> Any?): UnityRuntimeDecision {
        val (decision, event) = synchronized(lock) {
            val before = state
            // The projection is taken before the block runs so the event can report the before and
            // after views.
            val beforeProjection = before.viewportProjection()
            val output = block() as UnityRuntimeDecision
            // Ignored decisions and blocks that leave state equal to before produce no event.
            val event = if (output !is UnityRuntimeDecision.Ignored && before != state) {
                ViewportRuntimeStateChanged(
                    previous = beforeProjection,
                    current = state.viewportProjection(),
                    reason = output.bridgeReason(),
                )
            } else {
                null
            }
            output to event
        }
        // Dispatching after leaving synchronized means observer code does not run while the lock
        // is held.
        event?.let { viewportEventDispatcher.dispatch(it) }
        return decision
    }

    // Hands out the current counter and stores the next one: with nextGeneration 3, this returns 3
    // and leaves 4.
    private fun allocateGeneration(): Int {
        val generation = state.nextGeneration
        state = state.copy(nextGeneration = generation + 1)
        return generation
    }

    // A RUNTIME lease gets no surface and leaves orientation with Flutter, here and in
    // orientationFor.
    private fun surfaceFor(mode: UnitySessionMode): UnitySurfaceState = when (mode) {
        UnitySessionMode.GAME -> UnitySurfaceState.GAME_SURFACE_ATTACHED
        UnitySessionMode.AVATAR -> UnitySurfaceState.AVATAR_SURFACE_COVERED
        UnitySessionMode.RUNTIME -> UnitySurfaceState.NO_SURFACE
    }

    private fun orientationFor(mode: UnitySessionMode): OrientationAuthority = when (mode) {
        UnitySessionMode.GAME -> OrientationAuthority.GAME_LOADING
        UnitySessionMode.AVATAR -> OrientationAuthority.AVATAR
        UnitySessionMode.RUNTIME -> OrientationAuthority.FLUTTER
    }

    private fun commandPrefixFor(mode: UnitySessionMode): String = when (mode) {
        UnitySessionMode.GAME -> "game"
        UnitySessionMode.AVATAR -> "avatar"
        UnitySessionMode.RUNTIME -> "runtime"
    }

    // The stop command type follows the lease mode, so a RUNTIME lease is sent bridge/error.
    private fun stopCommandTypeFor(mode: UnitySessionMode): String = when (mode) {
        UnitySessionMode.GAME -> "game/quit"
        UnitySessionMode.AVATAR -> "avatar/exit"
        UnitySessionMode.RUNTIME -> "bridge/error"
    }

    private fun activeLeaseAllows(
        sessionId: UnitySessionId,
        modes: Set<UnitySessionMode>,
        states: Set<UnityLeaseState>,
    ): Boolean {
        // With no active lease, nothing is allowed.
        val active = state.activeLease ?: return false
        return active.sessionId == sessionId && active.mode in modes && active.state in states && !active.isTerminal
    }
}
