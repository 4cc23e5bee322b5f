/*
 * Result of decoding a Unity event: either the accepted envelope, or a failure code and message,
 * with the envelope when parsing succeeded.
 */
package com.talretix.player.bridge

sealed class BridgeProtocolDecodeResult {
    data class Success(val envelope: BridgeEnvelope) : BridgeProtocolDecodeResult()

    data class Failure(
        val code: String,
        val message: String,
        val envelope: BridgeEnvelope? = null,
    ) : BridgeProtocolDecodeResult()
}
