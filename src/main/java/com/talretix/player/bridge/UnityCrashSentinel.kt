/*
 * Serialises a snapshot of a Unity session lease to a JSON string and parses it back. fromJson
 * returns null instead of throwing when the stored text is unusable. toJson writes the session id
 * value and the enum names under five keys, and fromJson reads the same keys, so key names and
 * enum spellings must stay in step between the two.
 */
package com.talretix.player.bridge

import org.json.JSONObject

data class UnityCrashSentinel(
    val sessionId: UnitySessionId,
    val mode: UnitySessionMode,
    val leaseState: UnityLeaseState,
    val reason: String,
    val writtenAtMs: Long
) {
    fun toJson(): String {
        return JSONObject()
            .put("sessionId", sessionId.value)
            .put("mode", mode.name)
            .put("leaseState", leaseState.name)
            .put("reason", reason)
            .put("writtenAtMs", writtenAtMs)
            .toString()
    }

    companion object {
        fun fromJson(raw: String): UnityCrashSentinel? {
            val json = try {
                JSONObject(raw)
            } catch (_: Exception) {
                return null
            }
            val sessionIdRaw = json.optString("sessionId").trim()
            val modeRaw = json.optString("mode").trim()
            val stateRaw = json.optString("leaseState").trim()
            val reason = json.optString("reason").trim()
            // A missing or non-numeric timestamp falls back to -1, which the check below rejects,
            // while zero is accepted.
            val writtenAtMs = json.optLong("writtenAtMs", -1L)
            // Fields that are blank after trimming count as missing, so such a record yields null
            // rather than a partial sentinel.
            if (
                sessionIdRaw.isEmpty() ||
                    modeRaw.isEmpty() ||
                    stateRaw.isEmpty() ||
                    reason.isEmpty() ||
                    writtenAtMs < 0
            ) {
                return null
            }
            // valueOf throws on an unknown enum name, for example a mode spelled differently from
            // when the record was written, and any exception during construction also yields null.
            return try {
                UnityCrashSentinel(
                    sessionId = UnitySessionId(sessionIdRaw),
                    mode = UnitySessionMode.valueOf(modeRaw),
                    leaseState = UnityLeaseState.valueOf(stateRaw),
                    reason = reason,
                    writtenAtMs = writtenAtMs
                )
            } catch (_: Exception) {
                null
            }
        }
    }
}
