/*
 * Adds game-identity fields to an existing launch payload, mutating and returning the same object.
 */
package com.talretix.player.bridge

import org.json.JSONObject

object UnityLaunchIdentity {
    const val KEY_GAME_ID = "gameId"
    const val KEY_CATALOG_GAME_ID = "catalogGameId"
    const val KEY_PLAYER_ID = "playerId"
    const val KEY_PLAYER_LOCAL_TOKEN = "playerLocalToken"
    const val KEY_EXPERIENCE_ID = "experienceId"
    const val KEY_PLACE_ID = "placeId"

    fun putLegacyGameIdentity(
        payload: JSONObject,
        catalogGameId: String,
        placeId: String,
        authToken: String
    ): JSONObject {
        // Three inputs fill six keys: placeId goes to gameId, experienceId and placeId, and
        // authToken goes to both player keys. Any existing values under these keys are
        // overwritten.
        payload.put(KEY_GAME_ID, placeId)
        payload.put(KEY_CATALOG_GAME_ID, catalogGameId)
        payload.put(KEY_PLAYER_ID, authToken)
        payload.put(KEY_PLAYER_LOCAL_TOKEN, authToken)
        payload.put(KEY_EXPERIENCE_ID, placeId)
        payload.put(KEY_PLACE_ID, placeId)
        return payload
    }
}
