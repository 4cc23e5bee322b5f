/*
 * Records an envelope held in a buffer, together with its stream and a sequence number.
 */
package com.talretix.player.bridge

data class BridgeBufferedEvent(
    val sequence: Long,
    val stream: BridgeEventStream,
    val envelope: BridgeEnvelope,
)
