/*
 * Turns Unity protocol envelopes and their JSON payloads into plain maps, lists and values that
 * Flutter's standard codec can carry. Nested objects and arrays are converted recursively.
 */
package com.talretix.player

import com.talretix.player.bridge.BridgeEnvelope
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Flutter event for a Unity protocol envelope: the {type, sessionId, payload} map that
 * GameEventBridge.sendTypedEvent builds.
 */
fun toPlatformEvent(envelope: BridgeEnvelope): Map<String, Any?> =
    mapOf(
        "type" to envelope.type,
        "sessionId" to envelope.sessionId,
        "payload" to envelope.payload.toPlatformMap(),
    )

/**
 * JSON turned into the maps, lists and plain values that Flutter's codec carries; JSON null becomes null.
 */
fun JSONObject.toPlatformMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    // LinkedHashMap keeps the keys in the order the JSON object yields them.
    keys().forEach { key -> map[key] = toPlatformValue(opt(key)) }
    return map
}

private fun toPlatformValue(value: Any?): Any? =
    when (value) {
        // JSONObject.NULL is org.json's null marker; for example, {"a":[1,null]} becomes a -> [1,
        // null].
        null, JSONObject.NULL -> null
        is JSONObject -> value.toPlatformMap()
        is JSONArray -> (0 until value.length()).map { index -> toPlatformValue(value.opt(index)) }
        else -> value
    }
