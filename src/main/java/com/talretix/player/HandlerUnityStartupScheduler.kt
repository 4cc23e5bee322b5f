/*
 * Keeps at most one pending startup callback per token on a Handler, which defaults to the main
 * looper.
 */
package com.talretix.player

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import callbacks.Action

internal class HandlerUnityStartupScheduler(
  private val handler: Handler = Handler(Looper.getMainLooper()),
) : UnityStartupScheduler {
  override fun schedule(token: Any, delayMillis: Long, callback: Action) {
    // Removing the token's earlier posts first means a new schedule replaces any pending one
    // instead of adding to it.
    handler.removeCallbacksAndMessages(token)
    val triggerAt = SystemClock.uptimeMillis().saturatingAdd(delayMillis.coerceAtLeast(0L))
    handler.postAtTime(
      StartupTask(callback, 0),
      token,
      triggerAt,
    )
  }

  override fun cancel(token: Any) {
    handler.removeCallbacksAndMessages(token)
  }

  companion object {
    @JvmStatic
    fun runScheduledCallback(callback: Action) {
      callback.invoke()
    }
  }

  /**
   * Clamps instead of wrapping, so a delay of Long.MAX_VALUE gives a trigger time of
   * Long.MAX_VALUE rather than a negative, already-past time.
   */
  private fun Long.saturatingAdd(delta: Long): Long =
    if (this > Long.MAX_VALUE - delta) Long.MAX_VALUE else this + delta
}
