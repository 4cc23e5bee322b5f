/*
 * Decides whether a requested screen orientation change must go through, for an avatar platform
 * view or a game activity. Both public entry points pass a fixed WindowHost to one private apply.
 * On a mismatch, apply calls invalidate first and then delegate with the current value. The
 * Boolean result tells the caller whether any callback ran.
 */
package com.talretix.player.bridge

object RequestedOrientationMutation {
    fun applyAvatar(
        hostRequestedOrientation: Int,
        currentRequestedOrientation: Int,
        reason: String,
        invalidate: (WindowHost, Int, Int, String) -> Unit,
        delegate: (Int) -> Unit,
    ): Boolean = apply(
        WindowHost.AVATAR_PLATFORM_VIEW,
        hostRequestedOrientation,
        currentRequestedOrientation,
        reason,
        invalidate,
        delegate,
    )

    fun applyGame(
        hostRequestedOrientation: Int,
        currentRequestedOrientation: Int,
        reason: String,
        invalidate: (WindowHost, Int, Int, String) -> Unit,
        delegate: (Int) -> Unit,
    ): Boolean = apply(
        WindowHost.GAME_ACTIVITY,
        hostRequestedOrientation,
        currentRequestedOrientation,
        reason,
        invalidate,
        delegate,
    )

    private fun apply(
        host: WindowHost,
        hostRequestedOrientation: Int,
        currentRequestedOrientation: Int,
        reason: String,
        invalidate: (WindowHost, Int, Int, String) -> Unit,
        delegate: (Int) -> Unit,
    ): Boolean {
        // Equal values, such as 1 and 1, mean nothing to do: neither callback runs.
        if (hostRequestedOrientation == currentRequestedOrientation) return false
        // Invalidate receives both the host's old value and the new one before delegate applies
        // the new one.
        invalidate(host, hostRequestedOrientation, currentRequestedOrientation, reason)
        delegate(currentRequestedOrientation)
        return true
    }
}
