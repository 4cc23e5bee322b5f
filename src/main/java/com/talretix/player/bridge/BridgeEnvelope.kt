/*
 * Models a versioned bridge message and converts it to and from JSON text. parse checks fields in
 * a fixed order (JSON syntax, version, sessionId, type, payload) and stops at the first failure. A
 * message missing both version and sessionId therefore reports only missingVersion. Both toJson
 * and parse copy the payload by reparsing it.
 */
package com.talretix.player.bridge

import org.json.JSONObject

data class BridgeEnvelope(
    val version: Int,
    val sessionId: String,
    val type: String,
    val payload: JSONObject = JSONObject(),
    val commandId: String? = null,
) {
    fun toJson(): String {
        return JSONObject()
            .put("version", version)
            .put("sessionId", sessionId)
            .put("type", type)
            .put("payload", JSONObject(payload.toString()))
            .apply {
                // A null or blank commandId is left out entirely, so after a round trip it reads
                // back as null.
                commandId?.takeIf { it.isNotBlank() }?.let { put("commandId", it) }
            }
            .toString()
    }

    companion object {
        fun parse(raw: String): BridgeEnvelopeParseResult {
            val json = try {
                // Any exception from the JSONObject constructor, such as text that is not an
                // object, becomes badJson with the exception message, or an empty string when the
                // message is null.
                JSONObject(raw)
            } catch (error: Exception) {
                return BridgeEnvelopeParseResult.Failure("badJson", error.message.orEmpty())
            }

            // A missing or non-numeric version defaults to -1 and fails the positive check. optInt
            // also coerces the string "3" to 3.
            val version = json.optInt("version", -1)
            if (version <= 0) {
                return BridgeEnvelopeParseResult.Failure(
                    "missingVersion",
                    "version must be positive",
                )
            }
            if (!BridgeProtocol.isSupportedVersion(version)) {
                return BridgeEnvelopeParseResult.Failure(
                    "unsupportedVersion",
                    "unsupported protocol version $version",
                )
            }

            // optString returns an empty string for a missing key, so absent and whitespace-only
            // session ids both fail here.
            val sessionId = json.optString("sessionId").trim()
            if (sessionId.isEmpty()) {
                return BridgeEnvelopeParseResult.Failure(
                    "missingSessionId",
                    "sessionId is required",
                )
            }

            val type = json.optString("type").trim()
            if (type.isEmpty()) {
                return BridgeEnvelopeParseResult.Failure("missingType", "type is required")
            }

            // A blank commandId is stored as null.
            val commandId = json.optString("commandId").trim().ifEmpty { null }
            // A missing or JSON-null payload becomes an empty object, while an array, string or
            // number is rejected as badPayload.
            val payload = when (val rawPayload = json.opt("payload")) {
                null, JSONObject.NULL -> JSONObject()
                is JSONObject -> JSONObject(rawPayload.toString())
                else -> return BridgeEnvelopeParseResult.Failure(
                    "badPayload",
                    "payload must be a JSON object",
                )
            }

            return BridgeEnvelopeParseResult.Success(
                BridgeEnvelope(
                    version = version,
                    sessionId = sessionId,
                    type = type,
                    payload = payload,
                    commandId = commandId,
                ),
            )
        }
    }
}
