/*
 * Deep-copies an envelope by reserializing its JSON payload, so buffered and returned copies don't
 * share one mutable payload.
 */
@file:JvmName("BridgeEventBufferKt")

package com.talretix.player.bridge

import org.json.JSONObject

internal fun BridgeEnvelope.copyEnvelope(): BridgeEnvelope {
    return copy(payload = JSONObject(payload.toString()))
}
