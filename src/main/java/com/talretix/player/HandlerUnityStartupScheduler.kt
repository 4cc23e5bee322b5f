package com.talretix.player

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

internal class HandlerUnityStartupScheduler(
  private val handler: Handler = Handler(Looper.getMainLooper()),
) : UnityStartupScheduler {
  override fun schedule(token: Any, delayMillis: Long, callback: () -> Unit) {
    // One pending callback per token: scheduling again replaces the earlier one.
    handler.removeCallbacksAndMessages(token)
    // A negative delay runs immediately; a huge delay clamps to Long.MAX_VALUE instead of wrapping
    // negative.
    val triggerAt = SystemClock.uptimeMillis().saturatingAdd(delayMillis.coerceAtLeast(0L))
    handler.postAtTime(
      Runnable {
        callback.invoke()
      },
      token,
      triggerAt,
    )
  }

  override fun cancel(token: Any) {
    handler.removeCallbacksAndMessages(token)
  }

  private fun Long.saturatingAdd(delta: Long): Long =
    if (this > Long.MAX_VALUE - delta) Long.MAX_VALUE else this + delta
}
