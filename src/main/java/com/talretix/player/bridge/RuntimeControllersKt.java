/*
 * Encodes every bridge command of a UnityRuntimeDecision with BridgeProtocolCodec. It then packs
 * the decision, the encoded commands and the encode failures into one RuntimeControllerResult.
 */
package com.talretix.player.bridge;

import java.util.ArrayList;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;

public final class RuntimeControllersKt {

    static final RuntimeControllerResult toControllerResult(UnityRuntimeDecision unityRuntimeDecision) {
        List<EncodedUnityCommand> encodedCommands = new ArrayList<>();
        List failures = new ArrayList();
        // Each command is encoded on its own, and a failure does not stop the loop. With three
        // commands where the second fails, encodedCommands holds the first and third in order, and
        // failures holds one entry.
        for (UnityRuntimeCommand unityRuntimeCommand : UnityRuntimeDecisionMappingKt.bridgeCommands(unityRuntimeDecision)) {
            BridgeProtocolEncodeResult encodeResult = BridgeProtocolCodec.INSTANCE.encodeNativeCommand(unityRuntimeCommand);
            if (encodeResult instanceof BridgeProtocolEncodeResult.Success) {
                encodedCommands.add(new EncodedUnityCommand(unityRuntimeCommand, ((BridgeProtocolEncodeResult.Success) encodeResult).getJson()));
            } else {
                if (!(encodeResult instanceof BridgeProtocolEncodeResult.Failure)) {
                    // Any result type other than Success or Failure aborts the whole call with
                    // NoWhenBranchMatchedException.
                    throw new NoWhenBranchMatchedException();
                }
                failures.add(encodeResult);
            }
        }
        return new RuntimeControllerResult(unityRuntimeDecision, encodedCommands, failures);
    }
}
