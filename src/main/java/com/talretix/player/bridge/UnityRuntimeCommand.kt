/*
 * Holds a command addressed to the Unity runtime and converts it into a protocol envelope.
 */
package com.talretix.player.bridge

import org.json.JSONObject

data class UnityRuntimeCommand(
    val type: String,
    val sessionId: UnitySessionId,
    val commandId: UnityCommandId,
    val payload: JSONObject,
    val generation: Int,
    val earliestDispatchAtMs: Long
) {
    fun toEnvelope(): BridgeEnvelope {
        return BridgeEnvelope(
            version = BridgeProtocol.VERSION,
            sessionId = sessionId.value,
            type = type,
            payload = JSONObject(payload.toString()),
            commandId = commandId.value
        )
    }
}
