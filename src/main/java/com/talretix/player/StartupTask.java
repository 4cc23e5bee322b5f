package com.talretix.player;

import callbacks.Action;

import com.talretix.player.bridge.UnityBridgeRuntime;
import com.talretix.player.bridge.UnityViewportMetricsPublisher;

/**
 * Hands a stored Action to one of three static runners when executed: the Handler-based startup
 * scheduler for 0, the Unity bridge runtime for 1, and the viewport metrics publisher for any
 * other value.
 */
public final class StartupTask implements Runnable {
    public final int caseIndex;
    /**
     * Never invoked here; it is only passed on.
     */
    public final Action callback;

    public StartupTask(Action callback, int caseIndex) {
        this.caseIndex = caseIndex;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0:
                HandlerUnityStartupScheduler.runScheduledCallback(this.callback);
                return;
            case 1:
                UnityBridgeRuntime.runQueuedCallback(this.callback);
                return;
            default:
                UnityViewportMetricsPublisher.runPublishCallback(this.callback);
                return;
        }
    }
}
