/*
 * Result of encoding a native command: either the JSON to send, or a failure code, message and the
 * rejected command.
 */
package com.talretix.player.bridge

sealed class BridgeProtocolEncodeResult {
    data class Success(val json: String) : BridgeProtocolEncodeResult()

    data class Failure(
        val code: String,
        val message: String,
        val command: UnityRuntimeCommand? = null,
    ) : BridgeProtocolEncodeResult()
}
