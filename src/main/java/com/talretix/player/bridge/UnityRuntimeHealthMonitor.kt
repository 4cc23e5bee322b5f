/*
 * Each check reads the owner's snapshot under one lock and compares the clock with the active
 * lease's timestamps. It then either returns a non-accepted status reason or escalates through
 * failRuntime, which asks the owner to mark the runtime failed. Quit and unload notifications
 * share one path: during a stop or return they ask the owner to complete the stop, and otherwise
 * they are treated as failures. Accepted means the monitor asked the owner for a transition; idle,
 * pending and healthy results leave the owner untouched. The clock can be passed in, so tests can
 * drive deadlines without sleeping.
 */
package com.talretix.player.bridge

import android.os.SystemClock

/** Tracks Unity heartbeat and timeout deadlines and escalates them through the owner. */
class UnityRuntimeHealthMonitor(
    private val owner: UnityRuntimeOwner,
    private val config: UnityRuntimeConfig = UnityRuntimeConfig(),
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {

    // Every public method holds this lock, so the heartbeat stamp cannot change in the middle of a
    // timeout check.
    private val lock = Any()
    // The stamp is kept across leases, so a check measures from it or from the active lease's
    // creation, whichever is later.
    private var lastHeartbeatAtMs = clock()

    fun markHeartbeat(): UnityRuntimeHealthDecision =
        synchronized(lock) {
            // A heartbeat is always accepted, even with no active lease; it only moves the stamp.
            lastHeartbeatAtMs = clock()
            UnityRuntimeHealthDecision(accepted = true, reason = "heartbeat")
        }

    fun checkHeartbeatTimeout(): UnityRuntimeHealthDecision =
        synchronized(lock) {
            val state = owner.snapshot()
            val lease = state.activeLease
                ?: return UnityRuntimeHealthDecision(
                    accepted = false,
                    reason = "idle",
                )

            // Example: a heartbeat at 1000, a lease created at 5000 and a clock of 20000 give
            // 15000 elapsed, so with a 10000 timeout the runtime fails; an older heartbeat never
            // counts against a newer lease.
            val elapsedMs = clock() - maxOf(lastHeartbeatAtMs, lease.createdAtMs)
            // Elapsed time exactly equal to the timeout still counts as healthy.
            if (elapsedMs <= config.heartbeatTimeoutMs) {
                return UnityRuntimeHealthDecision(
                    accepted = false,
                    reason = "healthy",
                )
            }

            failRuntime(
                code = "heartbeatTimeout",
                message = "Unity heartbeat timed out for ${lease.sessionId}",
            )
        }

    fun checkLaunchTimeout(): UnityRuntimeHealthDecision =
        synchronized(lock) {
            val lease = owner.snapshot().activeLease
                ?: return UnityRuntimeHealthDecision(
                    accepted = false,
                    reason = "idle",
                )

            if (lease.state != UnityLeaseState.LAUNCHING) {
                return UnityRuntimeHealthDecision(
                    accepted = false,
                    reason = "notLaunching",
                )
            }

            // The deadline depends on the lease mode, and because this when is an expression, any
            // new mode must be given a timeout here.
            val timeoutMs = when (lease.mode) {
                UnitySessionMode.GAME -> config.gameLaunchTimeoutMs
                UnitySessionMode.AVATAR -> config.avatarReadyTimeoutMs
                UnitySessionMode.RUNTIME -> config.unityReadyTimeoutMs
            }
            // Measured from the lease's last update rather than its creation; reaching exactly the
            // timeout is still pending.
            if (clock() - lease.updatedAtMs <= timeoutMs) {
                return UnityRuntimeHealthDecision(
                    accepted = false,
                    reason = "launchPending",
                )
            }

            failRuntime(
                code = "launchTimeout",
                message = "Unity launch timed out for ${lease.sessionId}",
            )
        }

    fun checkCleanupTimeout(): UnityRuntimeHealthDecision =
        synchronized(lock) {
            val lease = owner.snapshot().activeLease
                ?: return UnityRuntimeHealthDecision(
                    accepted = false,
                    reason = "idle",
                )

            // Both STOPPING and RETURNING count as cleanup phases; any other state has no cleanup
            // deadline.
            if (
                lease.state != UnityLeaseState.STOPPING &&
                    lease.state != UnityLeaseState.RETURNING
            ) {
                return UnityRuntimeHealthDecision(
                    accepted = false,
                    reason = "notStopping",
                )
            }

            // Pending only before the deadline (updatedAtMs + timeout, as the facade reports it); at
            // the deadline itself the cleanup has expired.
            if (clock() - lease.updatedAtMs < config.gameCleanupTimeoutMs) {
                return UnityRuntimeHealthDecision(
                    accepted = false,
                    reason = "cleanupPending",
                )
            }

            failRuntime(
                code = "cleanupTimeout",
                message = "Unity cleanup timed out for ${lease.sessionId}",
            )
        }

    fun markUnityPlayerQuitted(
        reason: String,
    ): UnityRuntimeHealthDecision =
        synchronized(lock) {
            // Quitting with no lease reports idle, while quitting when the lease is neither
            // stopping nor returning marks the runtime failed.
            finishIntentionalStopOrFail(
                idleReason = "idleQuit",
                failCode = "unityQuit",
                detail = reason,
                afterStopReason = "unityQuitAfterStop",
            )
        }

    fun markUnityPlayerUnloaded(
        reason: String,
    ): UnityRuntimeHealthDecision =
        synchronized(lock) {
            finishIntentionalStopOrFail(
                idleReason = "idleUnload",
                failCode = "unityUnloaded",
                detail = reason,
                afterStopReason = "unityUnloadedAfterStop",
            )
        }

    // Callers must already hold the lock; the snapshot is read once and every branch decides from
    // that single view.
    private fun finishIntentionalStopOrFail(
        idleReason: String,
        failCode: String,
        detail: String,
        afterStopReason: String,
    ): UnityRuntimeHealthDecision {
        val lease = owner.snapshot().activeLease
            ?: return UnityRuntimeHealthDecision(
                accepted = false,
                reason = idleReason,
            )

        if (
            lease.state != UnityLeaseState.STOPPING &&
            lease.state != UnityLeaseState.RETURNING
        ) {
            return failRuntime(
                code = failCode,
                message = "$detail (${lease.sessionId})",
            )
        }

        // The lease's current command id is passed on as it stands and may be null.
        val decision = owner.completeStopped(
            sessionId = lease.sessionId,
            commandId = lease.activeCommandId,
        )
        // Accepted unless the owner ignores the stop, in which case the owner's own reason is
        // reported instead of afterStopReason.
        return UnityRuntimeHealthDecision(
            accepted = decision !is UnityRuntimeDecision.Ignored,
            reason = when (decision) {
                is UnityRuntimeDecision.Ignored -> decision.reason
                else -> afterStopReason
            },
            runtimeDecision = decision,
        )
    }

    // Accepted is true whatever the owner decides, and the failure code doubles as the reason; the
    // owner's decision is attached unchanged.
    private fun failRuntime(
        code: String,
        message: String,
    ): UnityRuntimeHealthDecision {
        val decision = owner.markRuntimeFailed(
            code = code,
            message = message,
        )
        return UnityRuntimeHealthDecision(
            accepted = true,
            reason = code,
            runtimeDecision = decision,
        )
    }
}
