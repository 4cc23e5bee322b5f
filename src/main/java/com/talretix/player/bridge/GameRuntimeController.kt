/*
 * Thin facade that forwards game launch, launch cancellation and quit requests to a
 * UnityRuntimeOwner and converts each owner result with toControllerResult. It keeps no state of
 * its own, so all ordering rules live in the owner.
 */
package com.talretix.player.bridge

import org.json.JSONObject

class GameRuntimeController(private val owner: UnityRuntimeOwner) {
    fun launch(payload: JSONObject): RuntimeControllerResult =
        owner.beginGameLaunch(payload).toControllerResult()

    fun cancelPendingLaunch(sessionId: UnitySessionId): RuntimeControllerResult =
        owner.cancelPendingLaunch(sessionId).toControllerResult()

    fun requestQuit(reason: String): RuntimeControllerResult =
        owner.beginStopActive(
            reason,
            false,
            true,
            OrientationAuthority.RETURNING_TO_FLUTTER,
        ).toControllerResult()

    /**
     * Same call as requestQuit except that the two boolean flags are swapped (true, false instead
     * of false, true); both use RETURNING_TO_FLUTTER.
     */
    fun forceQuitAfterTimeout(reason: String): RuntimeControllerResult =
        owner.beginStopActive(
            reason,
            true,
            false,
            OrientationAuthority.RETURNING_TO_FLUTTER,
        ).toControllerResult()
}
