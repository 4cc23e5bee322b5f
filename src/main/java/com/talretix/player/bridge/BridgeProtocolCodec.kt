/*
 * Validates traffic across the Unity bridge in both directions. Incoming raw strings go through
 * BridgeEnvelope.parse and are accepted only if their type is on a fixed allow-list of Unity
 * events. Outgoing commands must name an allowed native command type before toEnvelope().toJson()
 * serializes them. Rejections come back as Failure values that carry a short code and a readable
 * message. The two allow-lists are separate, so a type that is valid in one direction is not valid
 * in the other for that reason alone.
 */
package com.talretix.player.bridge

/**
 * Android-side codec for Unity bridge message semantics.
 * It knows nothing about Activities, Surfaces, Sockets, or WebViews.
 */
object BridgeProtocolCodec {
    /**
     * These are the type strings Unity may send; any other type is rejected as unknownType, even
     * inside a well-formed envelope.
     */
    private val unityEventTypes = setOf(
        "bridge/ready", "bridge/error",
        "unity/ready", "unity/runtimeFailed",
        "game/abortAllowed", "game/orientationRequest", "game/loadingStage",
        "game/loaded", "game/connectFailed", "game/stopRequested",
        "game/stopped", "game/error",
        "avatar/ready", "avatar/capabilities", "avatar/revealAllowed",
        "avatar/destroyed", "avatar/error", "avatar/tabChanged", "avatar/viewChanged",
        "avatar/description", "avatar/rebuildStarted", "avatar/rebuildFinished",
        "avatar/headshotCaptured", "avatar/applied",
    )

    /**
     * These are the type strings native code may send; a command outside this set never reaches
     * toEnvelope.
     */
    private val nativeCommandTypes = setOf(
        "bridge/hello", "host/setViewportMetrics",
        "game/launch", "game/quit", "game/rejoin",
        "game/updateAuthToken", "game/setAndroidGameMode",
        "avatar/enter", "avatar/exit", "avatar/rotate", "avatar/focus",
        "avatar/getDescription", "avatar/applyDescription",
        "avatar/applyPreset", "avatar/equip", "avatar/tryOnItem", "avatar/tryOnBundle",
        "avatar/discard", "avatar/unequip", "avatar/setColor", "avatar/setScale",
        "avatar/setTab", "avatar/setView", "avatar/setFullscreenMode",
        "avatar/captureHeadshot", "avatar/headshotConsumed",
    )

    fun decodeUnityEvent(raw: String): BridgeProtocolDecodeResult {
        // A parse failure passes its own code and message through unchanged, with no envelope
        // attached.
        val envelope = when (val result = BridgeEnvelope.parse(raw)) {
            is BridgeEnvelopeParseResult.Success -> result.envelope
            is BridgeEnvelopeParseResult.Failure ->
                return BridgeProtocolDecodeResult.Failure(result.code, result.message)
        }
        // The parsed envelope stays on this failure, so the caller still receives what was parsed.
        if (envelope.type !in unityEventTypes) {
            return BridgeProtocolDecodeResult.Failure(
                code = "unknownType",
                message = "unknown Unity event type ${envelope.type}",
                envelope = envelope,
            )
        }
        return BridgeProtocolDecodeResult.Success(envelope)
    }

    fun encodeNativeCommand(command: UnityRuntimeCommand): BridgeProtocolEncodeResult {
        if (command.type !in nativeCommandTypes) {
            return BridgeProtocolEncodeResult.Failure(
                code = "unknownType",
                message = "unknown native command type ${command.type}",
                command = command,
            )
        }
        // This check runs after the type test, so an unknown type reports unknownType first;
        // viewport metrics are accepted only when the session id is exactly runtime.
        if (command.type == "host/setViewportMetrics" && command.sessionId.value != "runtime") {
            return BridgeProtocolEncodeResult.Failure(
                code = "invalidSession",
                message = "host/setViewportMetrics requires the runtime session",
                command = command,
            )
        }
        return BridgeProtocolEncodeResult.Success(command.toEnvelope().toJson())
    }
}
