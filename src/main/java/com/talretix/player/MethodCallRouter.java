package com.talretix.player;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Adapts MainActivity's static channel handlers to Flutter's MethodCallHandler interface. It
 * passes the activity, the incoming call and its Result straight through to the handler that
 * caseIndex picks.
 */
public final class MethodCallRouter implements MethodChannel.MethodCallHandler {
    /**
     * Fixed at construction, so a given instance always routes to the same handler.
     */
    public final int caseIndex;
    public final MainActivity activity;

    public MethodCallRouter(MainActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Case 0 serves the haptics channel and case 1 the performance metrics channel. Any other
        // index serves the game channel.
        switch (this.caseIndex) {
            case 0:
                // The router itself never answers through result; replying is left to the handler.
                MainActivity.handleHapticsChannelCall(this.activity, methodCall, result);
                return;
            case 1:
                MainActivity.handlePerformanceMetricsChannelCall(this.activity, methodCall, result);
                return;
            default:
                MainActivity.handleGameChannelCall(this.activity, methodCall, result);
                return;
        }
    }
}
