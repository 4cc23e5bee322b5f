/*
 * Encodes a runtime command and delivers it to a named Unity object, reporting the outcome as a
 * UnityTransportResult instead of throwing. An encoding failure returns early with the codec's
 * code and message. A send failure, including an Error, is caught and reported as sendFailed. The
 * sender is injectable, so this path can run without a Unity player.
 */
package com.talretix.player.bridge

import com.unity3d.player.UnityPlayer

class UnityNativeTransport(
    private val sender: (String, String, String) -> Unit = UnityNativeTransportInvoker()::invoke
) {
    fun sendNativeCommand(command: UnityRuntimeCommand): UnityTransportResult {
        val encoded = BridgeProtocolCodec.encodeNativeCommand(command)
        val json = when (encoded) {
            is BridgeProtocolEncodeResult.Failure -> {
                return UnityTransportResult(
                    sent = false,
                    commandType = command.type,
                    reason = encoded.code,
                    message = encoded.message
                )
            }
            is BridgeProtocolEncodeResult.Success -> encoded.json
        }
        // A result with sent set to true only means that the sender call returned without
        // throwing.
        return try {
            sender.invoke(BRIDGE_OBJECT_NAME, NATIVE_COMMAND_METHOD, json)
            UnityTransportResult(
                sent = true,
                commandType = command.type,
                reason = "sent"
            )
        } catch (t: Throwable) {
            UnityTransportResult(
                sent = false,
                commandType = command.type,
                reason = "sendFailed",
                message = t.message
            )
        }
    }

    companion object {
        /**
         * This must match the receiving GameObject's name in the loaded Unity scene.
         */
        const val BRIDGE_OBJECT_NAME = "FlutterCommunicationb8Rz4M5yQp"
        const val NATIVE_COMMAND_METHOD = "OnNativeCommand"

        /**
         * JvmStatic exposes this as a static method for Java callers.
         */
        @JvmStatic
        fun sendUnityMessage(objectName: String, methodName: String, value: String): Any =
            UnityPlayer.UnitySendMessage(objectName, methodName, value)
    }
}
