/*
 * Records whether one command reached Unity; a null message means there is no error text.
 */
package com.talretix.player.bridge

/**
 * Outcome of one send to Unity; errorMessage carries the codec's or the sender's message.
 */
class UnityTransportResult(
    val sent: Boolean,
    val commandType: String,
    val reason: String,
    message: String? = null,
) {
    val errorMessage: String? = message
}
