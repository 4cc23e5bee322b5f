/*
 * Turns the runtime state and host kind into a window policy covering orientation, system bars,
 * back handling and key forwarding. Flutter and avatar hosts keep portrait, visible bars and
 * normal back; the game activity hides bars and may hand orientation to Unity.
 */
package com.talretix.player.bridge

internal object WindowPolicyController {
    /**
     * The when has no else, so each WindowHost value must have its own branch.
     */
    fun resolve(state: UnityRuntimeState, host: WindowHost): UnityWindowPolicy = when (host) {
        WindowHost.FLUTTER -> flutterPolicy()
        WindowHost.GAME_ACTIVITY -> gameActivityPolicy(state)
        WindowHost.AVATAR_PLATFORM_VIEW -> avatarPlatformViewPolicy(state)
    }

    private fun flutterPolicy() = UnityWindowPolicy(
        requestedOrientation = RequestedOrientationPolicy.PORTRAIT,
        systemBars = SystemBarsPolicy.VISIBLE,
        systemBack = SystemBackPolicy.ENABLED,
        allowAvatarReturnToGame = false,
        forwardUnityKeyEvents = false,
    )

    private fun gameActivityPolicy(state: UnityRuntimeState): UnityWindowPolicy {
        // Abort needs an active GAME lease in LAUNCHING or RECOVERY whose session id equals
        // abortAllowedSessionId; with no lease, let yields null and == true gives false.
        val gameAbortAllowed = state.activeLease?.let {
            it.mode == UnitySessionMode.GAME &&
                (it.state == UnityLeaseState.LAUNCHING || it.state == UnityLeaseState.RECOVERY) &&
                state.abortAllowedSessionId == it.sessionId
        } == true
        // The same flag drives both the back mode and avatar return, so GAME_ABORT and
        // allowAvatarReturnToGame always agree.
        return UnityWindowPolicy(
            requestedOrientation = if (state.orientationAuthority == OrientationAuthority.UNITY_GAMEPLAY) {
                RequestedOrientationPolicy.UNITY_CONTROLLED
            } else {
                RequestedOrientationPolicy.PORTRAIT
            },
            systemBars = SystemBarsPolicy.HIDDEN_IMMERSIVE,
            systemBack = if (gameAbortAllowed) SystemBackPolicy.GAME_ABORT else SystemBackPolicy.DISABLED,
            allowAvatarReturnToGame = gameAbortAllowed,
            forwardUnityKeyEvents = false,
        )
    }

    /**
     * Key events are forwarded only while the avatar surface is visible.
     */
    private fun avatarPlatformViewPolicy(state: UnityRuntimeState) = UnityWindowPolicy(
        requestedOrientation = RequestedOrientationPolicy.PORTRAIT,
        systemBars = SystemBarsPolicy.VISIBLE,
        systemBack = SystemBackPolicy.ENABLED,
        allowAvatarReturnToGame = false,
        forwardUnityKeyEvents = state.surfaceState == UnitySurfaceState.AVATAR_SURFACE_VISIBLE,
    )
}
