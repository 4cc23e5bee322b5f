/*
 * Holds one process-wide bridge runtime facade, built when the object is first accessed. The
 * facade wraps a UnityRuntimeOwner, which gets an elapsed-realtime clock and a viewport dispatcher
 * routed through runOnMainThread. The initialize method attaches an Android crash sentinel store
 * only if none exists, so later calls keep the first store. The current method returns the same
 * facade, with or without initialize.
 */
package com.talretix.player.bridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import callbacks.Action
import com.talretix.player.StartupTask

object UnityBridgeRuntime {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val viewportEventDispatcher = ViewportRuntimeEventDispatcher(::runOnMainThread)
    private val facade = UnityBridgeRuntimeFacade(
        UnityRuntimeOwner(
            UnityBridgeRuntime::elapsedRealtimeMillis,
            viewportEventDispatcher,
        ),
    )

    fun current(): UnityBridgeRuntimeFacade = facade

    fun initialize(context: Context): UnityBridgeRuntimeFacade {
        if (!facade.hasCrashSentinelStore()) {
            facade.attachCrashSentinelStore(AndroidUnityCrashSentinelStore(context))
        }
        return facade
    }

    /**
     * Elapsed realtime keeps counting through deep sleep and ignores wall-clock changes, so it
     * suits measuring intervals.
     */
    private fun elapsedRealtimeMillis(): Long =
        SystemClock.elapsedRealtime()

    // Runs the action right away on the main thread, otherwise posts it there.
    private fun runOnMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post(StartupTask(action, 1))
        }
    }

    /**
     * The JvmStatic annotation exposes this as a static method to Java callers, and the callback
     * runs on the caller's thread.
     */
    @JvmStatic
    fun runQueuedCallback(callback: Action) {
        callback.invoke()
    }
}
