/*
 * Record of a launch queued for a Unity session, holding its command, generation, payload and
 * queue time.
 */
package com.talretix.player.bridge

import org.json.JSONObject

data class PendingUnityLaunch(
    val sessionId: UnitySessionId,
    val commandId: UnityCommandId,
    val mode: UnitySessionMode,
    val commandType: String,
    val generation: Int,
    val payload: JSONObject,
    val queuedAtMs: Long,
    val superseded: Boolean = false,
    val cancelled: Boolean = false,
) {
    /**
     * The launch is terminal once either flag is set; both flags default to false, so a new record
     * is live.
     */
    val isTerminal: Boolean get() = superseded || cancelled
}
