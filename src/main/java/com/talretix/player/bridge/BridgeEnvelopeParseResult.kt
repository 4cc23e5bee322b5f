/*
 * Holds either a parsed bridge envelope or a failure code with its message.
 */
package com.talretix.player.bridge

sealed class BridgeEnvelopeParseResult {
    data class Success(val envelope: BridgeEnvelope) : BridgeEnvelopeParseResult()
    data class Failure(val code: String, val message: String) : BridgeEnvelopeParseResult()
}
