/*
 * Records one session's lease: mode, lease state, current command, generation and timestamps.
 */
package com.talretix.player.bridge

data class UnitySessionLease(
    val sessionId: UnitySessionId,
    val mode: UnitySessionMode,
    val state: UnityLeaseState,
    val activeCommandId: UnityCommandId? = null,
    val generation: Int = 0,
    val createdAtMs: Long,
    val updatedAtMs: Long = createdAtMs
) {
    /**
     * Only FAILED counts as terminal, so STOPPING or RETURNING leases are not.
     */
    val isTerminal: Boolean
        get() = state == UnityLeaseState.FAILED
}
