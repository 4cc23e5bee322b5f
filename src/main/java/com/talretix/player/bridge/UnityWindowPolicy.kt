package com.talretix.player.bridge

/**
 * What the hosting window applies: orientation, system bars, back handling and key forwarding.
 */
data class UnityWindowPolicy(
    val requestedOrientation: RequestedOrientationPolicy,
    val systemBars: SystemBarsPolicy,
    val systemBack: SystemBackPolicy,
    val allowAvatarReturnToGame: Boolean,
    val forwardUnityKeyEvents: Boolean,
) {
    /** The in-app back button of the loading screen shows while back aborts the game. */
    val inAppLoadingBackVisible: Boolean
        get() = systemBack == SystemBackPolicy.GAME_ABORT
}
