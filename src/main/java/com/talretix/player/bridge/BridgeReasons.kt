/*
 * Builds reason strings by prefixing the type; for example, stale("game/loaded") gives
 * "stale:game/loaded".
 */
package com.talretix.player.bridge

/**
 * Reason labels for events that are accepted, or rejected as stale, without a state change.
 */
object BridgeReasons {
    fun accepted(type: String): String = "accepted:$type"

    fun stale(type: String): String = "stale:$type"
}
