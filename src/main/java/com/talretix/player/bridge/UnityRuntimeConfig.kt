/*
 * Holds the millisecond timeouts for the Unity ready, game launch, game cleanup, avatar ready and
 * heartbeat waits, with defaults of 15 s, 180 s, 15 s, 20 s and 15 s.
 */
package com.talretix.player.bridge

data class UnityRuntimeConfig(
    val unityReadyTimeoutMs: Long = 15_000L,
    val gameLaunchTimeoutMs: Long = 180_000L,
    val gameCleanupTimeoutMs: Long = 15_000L,
    val avatarReadyTimeoutMs: Long = 20_000L,
    val heartbeatTimeoutMs: Long = 15_000L
) {
    /**
     * Any zero or negative timeout makes construction throw IllegalArgumentException, so no
     * instance, including one made by copy, can hold a non-positive timeout.
     */
    init {
        require(unityReadyTimeoutMs > 0) { "unity ready timeout must be positive" }
        require(gameLaunchTimeoutMs > 0) { "game launch timeout must be positive" }
        require(gameCleanupTimeoutMs > 0) { "game cleanup timeout must be positive" }
        require(avatarReadyTimeoutMs > 0) { "avatar ready timeout must be positive" }
        require(heartbeatTimeoutMs > 0) { "heartbeat timeout must be positive" }
    }
}
