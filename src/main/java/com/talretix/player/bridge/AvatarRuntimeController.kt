/*
 * Thin adapter over UnityRuntimeOwner. enter starts an avatar session from a JSON payload, and
 * exit asks the owner to stop the active runtime with Flutter as orientation authority. Both
 * methods convert the owner's result with toControllerResult.
 */
package com.talretix.player.bridge

import org.json.JSONObject

class AvatarRuntimeController(
    private val owner: UnityRuntimeOwner
) {
    fun enter(payload: JSONObject): RuntimeControllerResult {
        return owner.beginAvatarEnter(payload).toControllerResult()
    }

    fun exit(reason: String): RuntimeControllerResult {
        return owner.beginStopActive(
            reason,
            false,
            true,
            OrientationAuthority.FLUTTER
        ).toControllerResult()
    }
}
