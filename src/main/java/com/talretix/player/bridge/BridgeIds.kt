/*
 * Builds command and session ids from one process-wide atomic counter, so ids from both methods
 * never share a number, e.g. cmd-1 and then a session id ending in -2.
 */
package com.talretix.player.bridge

import java.util.concurrent.atomic.AtomicInteger

object BridgeIds {
    private val next = AtomicInteger(1)

    fun newCommandId(prefix: String = "cmd"): UnityCommandId {
        return UnityCommandId("$prefix-${next.getAndIncrement()}")
    }

    fun newSessionId(mode: UnitySessionMode, nowMillis: Long): UnitySessionId {
        return UnitySessionId("${mode.wireName}-$nowMillis-${next.getAndIncrement()}")
    }
}
