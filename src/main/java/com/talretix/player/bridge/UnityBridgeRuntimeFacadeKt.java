/*
 * Builds a RuntimeControllerResult from a UnityRuntimeDecision by running BridgeProtocolCodec over
 * the decision's bridge commands one at a time. It keeps the JSON for each success and the failure
 * result for each miss.
 */
package com.talretix.player.bridge;

import java.util.ArrayList;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;

public final class UnityBridgeRuntimeFacadeKt {

    /**
     * These steps are the same as RuntimeControllersKt.toControllerResult, the copy that the
     * controllers and the facade call; nothing calls this one.
     */
    static final RuntimeControllerResult toControllerResult(UnityRuntimeDecision unityRuntimeDecision) {
        List<EncodedUnityCommand> encodedCommands = new ArrayList();
        List failures = new ArrayList();
        // Output order follows bridgeCommands. A command that fails to encode is set aside while
        // the rest still run, so an empty command list gives two empty lists.
        for (UnityRuntimeCommand unityRuntimeCommand : UnityRuntimeDecisionMappingKt.bridgeCommands(unityRuntimeDecision)) {
            BridgeProtocolEncodeResult encodeResult = BridgeProtocolCodec.INSTANCE.encodeNativeCommand(unityRuntimeCommand);
            if (encodeResult instanceof BridgeProtocolEncodeResult.Success) {
                encodedCommands.add(new EncodedUnityCommand(unityRuntimeCommand, ((BridgeProtocolEncodeResult.Success) encodeResult).getJson()));
            } else {
                if (!(encodeResult instanceof BridgeProtocolEncodeResult.Failure)) {
                    // A result that is neither Success nor Failure throws
                    // NoWhenBranchMatchedException, and no result is returned.
                    throw new NoWhenBranchMatchedException();
                }
                failures.add(encodeResult);
            }
        }
        return new RuntimeControllerResult(unityRuntimeDecision, encodedCommands, failures);
    }
}
