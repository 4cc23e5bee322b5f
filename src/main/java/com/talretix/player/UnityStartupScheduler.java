package com.talretix.player;

import callbacks.Action;

/**
 * Schedules an Action after a delay in milliseconds under a token object, and cancel takes that
 * token.
 */
public interface UnityStartupScheduler {
    void cancel(Object token);

    void schedule(Object token, long delayMs, Action callback);
}
