/*
 * Carries a runtime decision, its encoded commands and any encoding failures, which default to
 * empty.
 */
package com.talretix.player.bridge

data class RuntimeControllerResult(
    val decision: UnityRuntimeDecision,
    val commands: List<EncodedUnityCommand>,
    val encodingErrors: List<BridgeProtocolEncodeResult.Failure> = emptyList(),
) {
    /**
     * Only Ignored decisions count as not accepted.
     */
    val accepted: Boolean
        get() = decision !is UnityRuntimeDecision.Ignored
}
