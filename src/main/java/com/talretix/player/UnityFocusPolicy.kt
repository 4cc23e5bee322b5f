/*
 * Decides, per window host, whether Unity focus should be restored and at which delays to retry.
 */
package com.talretix.player

import com.talretix.player.bridge.WindowHost

internal object UnityFocusPolicy {
  fun shouldRestoreFocus(
    host: WindowHost,
    isAvatarOverlayPending: Boolean,
    isAvatarEventPending: Boolean,
  ): Boolean {
    // Non-avatar hosts always restore focus. The avatar view restores it only when no overlay and
    // no event is pending.
    if (host != WindowHost.AVATAR_PLATFORM_VIEW) return true
    return !isAvatarOverlayPending && !isAvatarEventPending
  }

  fun restoreDelaysFor(host: WindowHost): LongArray =
    when (host) {
      WindowHost.AVATAR_PLATFORM_VIEW -> avatarFocusRestoreDelaysMs
      else -> gameFocusRestoreDelaysMs
    }

  fun avatarOverlayOnAttach(pendingFromFlutter: Boolean?): Boolean =
    pendingFromFlutter ?: false

  fun pendingAvatarOverlayAfterEvent(
    currentPending: Boolean,
  ): Boolean = currentPending

  /**
   * Game hosts get five attempts from 0 to 750 ms, while the avatar view gets one immediate
   * attempt.
   */
  private val gameFocusRestoreDelaysMs = longArrayOf(0L, 50L, 150L, 350L, 750L)
  private val avatarFocusRestoreDelaysMs = longArrayOf(0L)
}
