/*
 * Accepts or rejects surface callbacks by whether they belong to the runtime owner's current
 * lease. Each public method checks the owner's snapshot against a session id, a mode and a set of
 * allowed lease states. On a match, it asks the owner to change the surface state, or for an
 * avatar reveal to mark the reveal allowed. Otherwise it returns an Ignored decision. Either way,
 * it resolves the window policy from a fresh snapshot for the host tied to that call.
 */
package com.talretix.player.bridge

class UnitySurfaceLeaseController(private val owner: UnityRuntimeOwner) {

    /**
     * Accepts only the active, non-terminal lease of the given session, in the given mode
     * and in one of the allowed states; anything else is treated as a stale callback.
     */
    private fun allows(id: UnitySessionId, mode: UnitySessionMode, allowedStates: Set<UnityLeaseState>): Boolean {
        val lease = owner.snapshot().activeLease ?: return false
        if (lease.sessionId != id) return false
        if (lease.mode != mode) return false
        if (lease.state !in allowedStates) return false
        if (lease.isTerminal) return false
        return true
    }

    private fun updateSurface(
        id: UnitySessionId,
        mode: UnitySessionMode,
        allowedStates: Set<UnityLeaseState>,
        state: UnitySurfaceState,
        host: WindowHost,
        reason: String
    ): UnitySurfaceLeaseDecision {
        if (!allows(id, mode, allowedStates)) {
            // The rejection reason is "stale" joined directly to the reason. For example,
            // attaching gives "stalegameSurfaceAttached".
            val decision = UnityRuntimeDecision.Ignored("stale" + reason, owner.snapshot())
            // The window policy is still resolved on rejection, from the unchanged snapshot, so
            // callers always get a policy back.
            return UnitySurfaceLeaseDecision(false, decision.reason, decision, WindowPolicyController.resolve(owner.snapshot(), host))
        }
        val decision = owner.updateSurfaceState(state)
        // The snapshot is read after updateSurfaceState, so the policy reflects the new surface
        // state.
        return UnitySurfaceLeaseDecision(true, reason, decision, WindowPolicyController.resolve(owner.snapshot(), host))
    }

    /**
     * The game surface can attach while LAUNCHING, RUNNING or in RECOVERY, and the policy is
     * resolved for the game activity host.
     */
    fun attachGameSurface(id: UnitySessionId): UnitySurfaceLeaseDecision =
        updateSurface(
            id = id,
            mode = UnitySessionMode.GAME,
            allowedStates = setOf(UnityLeaseState.LAUNCHING, UnityLeaseState.RUNNING, UnityLeaseState.RECOVERY),
            state = UnitySurfaceState.GAME_SURFACE_ATTACHED,
            host = WindowHost.GAME_ACTIVITY,
            reason = "gameSurfaceAttached"
        )

    /**
     * Unlike the game attach, covering the avatar surface is refused during RECOVERY.
     */
    fun coverAvatarSurface(id: UnitySessionId): UnitySurfaceLeaseDecision =
        updateSurface(
            id = id,
            mode = UnitySessionMode.AVATAR,
            allowedStates = setOf(UnityLeaseState.LAUNCHING, UnityLeaseState.RUNNING),
            state = UnitySurfaceState.AVATAR_SURFACE_COVERED,
            host = WindowHost.AVATAR_PLATFORM_VIEW,
            reason = "avatarSurfaceCovered"
        )

    /**
     * Detach accepts the widest set of states, including STOPPING and RETURNING. So a detach that
     * arrives while the lease winds down still resets the surface to NO_SURFACE for the Flutter
     * host.
     */
    fun detachGameSurface(id: UnitySessionId): UnitySurfaceLeaseDecision =
        updateSurface(
            id = id,
            mode = UnitySessionMode.GAME,
            allowedStates = setOf(
                UnityLeaseState.LAUNCHING,
                UnityLeaseState.RUNNING,
                UnityLeaseState.RECOVERY,
                UnityLeaseState.STOPPING,
                UnityLeaseState.RETURNING
            ),
            state = UnitySurfaceState.NO_SURFACE,
            host = WindowHost.FLUTTER,
            reason = "gameSurfaceDetached"
        )

    /**
     * Reveal leaves the surface state alone and asks the owner to mark the avatar reveal allowed
     * for this session instead.
     */
    fun revealAvatarSurface(id: UnitySessionId): UnitySurfaceLeaseDecision {
        if (!allows(id, UnitySessionMode.AVATAR, setOf(UnityLeaseState.LAUNCHING, UnityLeaseState.RUNNING))) {
            val decision = UnityRuntimeDecision.Ignored("staleAvatarSurfaceReveal", owner.snapshot())
            return UnitySurfaceLeaseDecision(false, decision.reason, decision, WindowPolicyController.resolve(owner.snapshot(), WindowHost.AVATAR_PLATFORM_VIEW))
        }
        val decision = owner.markAvatarRevealAllowed(id)
        // Even after the lease check passes, attached is false if the owner itself returns
        // Ignored.
        return UnitySurfaceLeaseDecision(
            attached = decision !is UnityRuntimeDecision.Ignored,
            reason = decision.bridgeReason(),
            runtimeDecision = decision,
            windowPolicy = WindowPolicyController.resolve(owner.snapshot(), WindowHost.AVATAR_PLATFORM_VIEW)
        )
    }
}
