/*
 * Coordinates Unity game and avatar sessions by forwarding each request to the shared owner, the
 * sub-controllers, the health monitor or the native transport. Most state-changing methods then
 * call persistActiveLease with a tag built from the operation name and the decision's reason, so
 * the stored crash sentinel follows the owner's current lease. Sentinel persistence does nothing
 * and returns null until attachCrashSentinelStore has run. The command builders read the owner's
 * snapshot, or take values from the caller, and stamp each command with the clock as its earliest
 * dispatch time.
 */
package com.talretix.player.bridge

import android.os.SystemClock
import org.json.JSONException
import org.json.JSONObject

/**
 * Every controller below is built on the same owner, so a lease change made through one of them
 * shows up in the snapshots the others read.
 */
class UnityBridgeRuntimeFacade(
    val owner: UnityRuntimeOwner = UnityRuntimeOwner(),
    val eventBuffer: BridgeEventBuffer = BridgeEventBuffer(),
    val transport: UnityNativeTransport = UnityNativeTransport(),
    private val config: UnityRuntimeConfig = UnityRuntimeConfig(),
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    val gameController = GameRuntimeController(owner)
    val avatarController = AvatarRuntimeController(owner)
    val dispatcher = BridgeEventDispatcher(owner, eventBuffer)
    val surfaceLeaseController = UnitySurfaceLeaseController(owner)
    val healthMonitor = UnityRuntimeHealthMonitor(owner, config, clock)
    // Stays null until attachCrashSentinelStore is called, and is read and assigned only while
    // holding lock.
    private var crashSentinelController: UnityCrashSentinelController? = null
    // Guards only the sentinel controller reference; calls into the owner and the controllers run
    // outside it.
    private val lock = Any()

    fun beginGameLaunch(payload: JSONObject): RuntimeControllerResult {
        val result = gameController.launch(payload)
        // The persisted tag is the operation name, a colon, then the decision's reason.
        persistActiveLease("gameLaunch:${result.decision.bridgeReason()}")
        return result
    }

    fun attachActiveGameSurface(): UnitySurfaceLeaseDecision {
        // A game surface counts only when the active lease is in GAME mode and not terminal.
        val sessionId = activeSessionIdFor(UnitySessionMode.GAME)
        // With no such session the lease controller is not called; an Ignored result is built
        // instead, and the window policy is resolved for the game activity host.
        val result = if (sessionId == null) {
            val decision = UnityRuntimeDecision.Ignored("noActiveGameSurface", owner.snapshot())
            UnitySurfaceLeaseDecision(
                attached = false,
                reason = decision.reason,
                runtimeDecision = decision,
                windowPolicy = WindowPolicyController.resolve(owner.snapshot(), WindowHost.GAME_ACTIVITY),
            )
        } else {
            surfaceLeaseController.attachGameSurface(sessionId)
        }
        persistActiveLease("gameSurfaceAttach:${result.reason}")
        return result
    }

    fun detachActiveGameSurface(reason: String): UnitySurfaceLeaseDecision {
        val sessionId = activeSessionIdFor(UnitySessionMode.GAME)
        // The no-session case resolves the window policy for the Flutter host, unlike attach,
        // which resolves it for the game activity.
        val result = if (sessionId == null) {
            val decision = UnityRuntimeDecision.Ignored("noActiveGameSurface", owner.snapshot())
            UnitySurfaceLeaseDecision(
                attached = false,
                reason = decision.reason,
                runtimeDecision = decision,
                windowPolicy = WindowPolicyController.resolve(owner.snapshot(), WindowHost.FLUTTER),
            )
        } else {
            surfaceLeaseController.detachGameSurface(sessionId)
        }
        // For caller reason X and result reason Y the tag is gameSurfaceDetach:X:Y, so both causes
        // are kept.
        persistActiveLease("gameSurfaceDetach:$reason:${result.reason}")
        return result
    }

    fun attachCrashSentinelStore(store: UnityCrashSentinelStore) {
        synchronized(lock) {
            // Only the first store is used; later calls leave the existing controller and its
            // store in place.
            if (crashSentinelController == null) {
                crashSentinelController = UnityCrashSentinelController(store, clock)
            }
        }
    }

    fun hasCrashSentinelStore(): Boolean = synchronized(lock) { crashSentinelController != null }

    fun beginGameQuit(reason: String): RuntimeControllerResult {
        // Game quit and avatar exit send the same stop request and differ only in the orientation
        // authority they pass.
        val result = owner.beginStopActive(
            reason = reason,
            allowRecovery = true,
            cancelPending = true,
            orientationAuthority = OrientationAuthority.RETURNING_TO_FLUTTER,
        ).toControllerResult()
        persistActiveLease("gameQuit:${result.decision.bridgeReason()}")
        return result
    }

    fun beginAvatarEnter(payload: JSONObject): RuntimeControllerResult {
        val result = avatarController.enter(payload)
        persistActiveLease("avatarEnter:${result.decision.bridgeReason()}")
        return result
    }

    fun beginAvatarExit(reason: String): RuntimeControllerResult {
        val result = owner.beginStopActive(
            reason = reason,
            allowRecovery = true,
            cancelPending = true,
            orientationAuthority = OrientationAuthority.FLUTTER,
        ).toControllerResult()
        persistActiveLease("avatarExit:${result.decision.bridgeReason()}")
        return result
    }

    // This command belongs to no lease, so it uses the fixed "runtime" session id and generation
    // 0.
    fun buildBridgeHelloCommand(): UnityRuntimeCommand {
        // Minimum and maximum are both BridgeProtocol.VERSION, so exactly one protocol version is
        // offered.
        return UnityRuntimeCommand(
            type = "bridge/hello",
            sessionId = UnitySessionId("runtime"),
            commandId = BridgeIds.newCommandId("hello"),
            payload = JSONObject()
                .put("minProtocolVersion", BridgeProtocol.VERSION)
                .put("maxProtocolVersion", BridgeProtocol.VERSION),
            generation = 0,
            earliestDispatchAtMs = clock(),
        )
    }

    // The generation comes from the publication's lease candidate, not from the owner's current
    // snapshot.
    fun buildViewportMetricsCommand(publication: ViewportMetricsPublication): UnityRuntimeCommand {
        return UnityRuntimeCommand(
            type = "host/setViewportMetrics",
            sessionId = UnitySessionId("runtime"),
            commandId = BridgeIds.newCommandId("viewport"),
            payload = publication.toPayloadJson(),
            generation = publication.candidate.leaseGeneration,
            earliestDispatchAtMs = clock(),
        )
    }

    @Throws(JSONException::class)
    fun buildActiveAvatarCommand(type: String, payload: JSONObject): UnityRuntimeCommand? {
        // Returns null unless the active lease is a non-terminal AVATAR session.
        return buildActiveCommand(UnitySessionMode.AVATAR, type, payload, "avatar")
    }

    @Throws(JSONException::class)
    fun buildActiveGameCommand(type: String, payload: JSONObject): UnityRuntimeCommand? {
        return buildActiveCommand(UnitySessionMode.GAME, type, payload, "game")
    }

    fun sendNativeUnityCommand(command: UnityRuntimeCommand): UnityTransportResult {
        return transport.sendNativeCommand(command)
    }

    fun sendNativeUnityCommands(commands: List<UnityRuntimeCommand>): List<UnityTransportResult> {
        // Commands are sent in list order, and the results come back in the same order as the
        // input.
        return commands.map { transport.sendNativeCommand(it) }
    }

    fun dispatchRawUnityEvent(raw: String): BridgeDispatchResult {
        val result = dispatcher.dispatchRawUnityEvent(raw)
        persistActiveLease("dispatchRaw:${result.reason}")
        return result
    }

    fun markGameConnectFailed(code: String, message: String): UnityRuntimeDecision {
        // A terminal or non-game lease is treated the same as having no lease at all.
        val sessionId = activeSessionIdFor(UnitySessionMode.GAME)
            ?: return UnityRuntimeDecision.Ignored("noActiveGame", owner.snapshot())
        val decision = owner.markConnectFailed(sessionId, code, message)
        persistActiveLease("gameConnectFailed:${decision.bridgeReason()}")
        return decision
    }

    fun markGameLoaded(): UnityRuntimeDecision {
        val sessionId = activeSessionIdFor(UnitySessionMode.GAME)
            ?: return UnityRuntimeDecision.Ignored("noActiveGame", owner.snapshot())
        val decision = owner.markGameLoaded(sessionId)
        persistActiveLease("gameLoaded:${decision.bridgeReason()}")
        return decision
    }

    fun markAvatarReady(): UnityRuntimeDecision {
        val sessionId = activeSessionIdFor(UnitySessionMode.AVATAR)
            ?: return UnityRuntimeDecision.Ignored("noActiveAvatar", owner.snapshot())
        val decision = owner.markAvatarReady(sessionId)
        persistActiveLease("avatarReady:${decision.bridgeReason()}")
        return decision
    }

    fun markAvatarDestroyed(): UnityRuntimeDecision {
        // Checks the lease inline instead of calling activeSessionIdFor, because completeStopped
        // also needs the lease's active command id.
        val active = owner.snapshot().activeLease
        if (active == null || active.mode != UnitySessionMode.AVATAR || active.isTerminal) {
            return UnityRuntimeDecision.Ignored("noActiveAvatar", owner.snapshot())
        }
        val decision = owner.completeStopped(active.sessionId, active.activeCommandId)
        persistActiveLease("avatarDestroyed:${decision.bridgeReason()}")
        return decision
    }

    fun checkCleanupTimeout(): UnityRuntimeHealthDecision {
        val health = healthMonitor.checkCleanupTimeout()
        // The lease is persisted only when the check was accepted or produced a runtime decision;
        // a check that does neither writes nothing.
        if (health.accepted || health.runtimeDecision != null) {
            persistActiveLease("cleanupTimeout:${health.reason}")
        }
        return health
    }

    fun cleanupTimeoutDeadlineMs(): Long? {
        val active = owner.snapshot().activeLease ?: return null
        // A deadline exists only while the lease is STOPPING or RETURNING; with updatedAtMs 10000
        // and a 5000 ms timeout it is 15000.
        if (active.state != UnityLeaseState.STOPPING && active.state != UnityLeaseState.RETURNING) return null
        return active.updatedAtMs + config.gameCleanupTimeoutMs
    }

    fun consumeStaleCrashSentinel(): UnityCrashSentinel? {
        val snapshot = owner.snapshot()
        // A sentinel is consumed only while the runtime is idle, meaning no active lease and no
        // pending launch, so a live session's sentinel is never removed here.
        if (snapshot.activeLease != null || snapshot.pendingLaunch != null) return null
        val sentinel = synchronized(lock) {
            crashSentinelController?.read()
        } ?: return null
        // Clearing after the read means a given sentinel is returned once; the owner is then
        // marked recovered.
        synchronized(lock) {
            crashSentinelController?.clear()
        }
        owner.markRuntimeRecovered()
        return sentinel
    }

    fun markUnityPlayerQuitted(reason: String): UnityRuntimeHealthDecision {
        val decision = healthMonitor.markUnityPlayerQuitted(reason)
        persistActiveLease("unityPlayerQuitted:${decision.reason}")
        return decision
    }

    fun markUnityPlayerUnloaded(reason: String): UnityRuntimeHealthDecision {
        val decision = healthMonitor.markUnityPlayerUnloaded(reason)
        persistActiveLease("unityPlayerUnloaded:${decision.reason}")
        return decision
    }

    fun markReturningToFlutter(reason: String): UnityRuntimeDecision {
        val active = owner.snapshot().activeLease
        // Passes the session id, which may be null, straight to the owner, and persists whatever
        // the outcome.
        val decision = owner.markReturningToFlutter(active?.sessionId)
        persistActiveLease("returningToFlutter:$reason")
        return decision
    }

    fun completeActiveStopped(reason: String): UnityRuntimeDecision {
        val active = owner.snapshot().activeLease
            ?: return UnityRuntimeDecision.Ignored("noActiveLease", owner.snapshot())
        val decision = owner.completeStopped(active.sessionId, active.activeCommandId)
        persistActiveLease("activeStopped:$reason:${decision.bridgeReason()}")
        return decision
    }

    private fun activeSessionIdFor(mode: UnitySessionMode): UnitySessionId? {
        val active = owner.snapshot().activeLease
        // Returns the session id only for a non-terminal lease of the requested mode, otherwise
        // null.
        return if (active != null && active.mode == mode && !active.isTerminal) active.sessionId else null
    }

    @Throws(JSONException::class)
    private fun buildActiveCommand(
        mode: UnitySessionMode,
        type: String,
        payload: JSONObject,
        commandPrefix: String,
    ): UnityRuntimeCommand? {
        val active = owner.snapshot().activeLease ?: return null
        if (active.mode != mode || active.isTerminal) return null
        // The payload is copied by serialising and re-parsing it, so later changes to the caller's
        // object do not reach the command; a parse failure surfaces as JSONException.
        return UnityRuntimeCommand(
            type = type,
            sessionId = active.sessionId,
            commandId = BridgeIds.newCommandId(commandPrefix),
            payload = JSONObject(payload.toString()),
            generation = active.generation,
            earliestDispatchAtMs = clock(),
        )
    }

    // Takes the controller reference under lock but writes outside it; with no active lease it
    // clears the stored sentinel and returns null, otherwise it writes the snapshot with the given
    // reason.
    fun persistActiveLease(reason: String): UnityCrashSentinel? {
        val controller = synchronized(lock) {
            crashSentinelController
        } ?: return null
        val snapshot = owner.snapshot()
        if (snapshot.activeLease == null) {
            controller.clear()
            return null
        }
        return controller.writeActiveLease(snapshot, reason)
    }
}
