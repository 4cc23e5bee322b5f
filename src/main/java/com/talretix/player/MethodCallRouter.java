package com.talretix.player;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * One handler class serving three method channels. Each instance is bound to one channel by
 * caseIndex.
 */
public final class MethodCallRouter implements MethodChannel.MethodCallHandler {
    public final int caseIndex;
    public final MainActivity activity;

    public MethodCallRouter(MainActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Case 0 serves the host channel and case 1 the bridge channel. Any other index serves the
        // lifecycle channel.
        switch (this.caseIndex) {
            case 0:
                MainActivity.handleHostChannelCall(this.activity, methodCall, result);
                return;
            case 1:
                MainActivity.handleBridgeChannelCall(this.activity, methodCall, result);
                return;
            default:
                MainActivity.handleLifecycleChannelCall(this.activity, methodCall, result);
                return;
        }
    }
}
