/*
 * Wraps the sentinel store. read parses what was stored and deletes records that fail to parse,
 * and writeActiveLease captures the runtime state's active lease with a timestamp from the
 * injected clock.
 */
package com.talretix.player.bridge

import android.os.SystemClock

internal class UnityCrashSentinelController(
    private val store: UnityCrashSentinelStore,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() }
) {
    fun clear() {
        store.clear()
    }

    fun read(): UnityCrashSentinel? {
        val raw = store.read() ?: return null
        val parsed = UnityCrashSentinel.fromJson(raw)
        if (parsed == null) {
            // Clearing an unparsable record lets the next read return null straight from the store
            // instead of failing to parse again.
            store.clear()
        }
        return parsed
    }

    fun writeActiveLease(state: UnityRuntimeState, reason: String): UnityCrashSentinel? {
        // With no active lease nothing is written, and any previously stored sentinel stays.
        val lease = state.activeLease ?: return null
        val sentinel = UnityCrashSentinel(
            sessionId = lease.sessionId,
            mode = lease.mode,
            leaseState = lease.state,
            reason = reason,
            writtenAtMs = clock()
        )
        store.write(sentinel.toJson())
        return sentinel
    }
}
