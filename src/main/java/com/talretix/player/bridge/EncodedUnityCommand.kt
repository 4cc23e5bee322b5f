/*
 * Pairs a runtime command with the JSON text it was encoded into.
 */
package com.talretix.player.bridge

data class EncodedUnityCommand(
    val command: UnityRuntimeCommand,
    val json: String,
)
