/*
 * Names the three studio debug flags twice, once as EXTRA_ constants and once as JSON payload
 * keys. It then writes the three booleans into a given payload under the JSON keys.
 */
package com.talretix.player.bridge

import org.json.JSONObject

object UnityStudioDebugFlags {
    const val EXTRA_FRESH_ROOM = "GAME_FRESH_ROOM"
    const val EXTRA_STUDIO_RUNTIME = "GAME_STUDIO_RUNTIME"
    const val EXTRA_FORWARD_SERVER_LUAU_CONSOLE = "GAME_FORWARD_SERVER_LUAU_CONSOLE"

    const val KEY_FRESH_ROOM = "gameFreshRoom"
    const val KEY_STUDIO_RUNTIME = "gameStudioRuntime"
    const val KEY_FORWARD_SERVER_LUAU_CONSOLE = "gameForwardServerLuauConsole"

    fun putStudioDebugFlags(
        payload: JSONObject,
        freshRoom: Boolean,
        studioRuntime: Boolean,
        forwardServerLuauConsole: Boolean
    ): JSONObject {
        // Changes and returns the same payload object, because JSONObject.put returns this.
        // Existing values under these keys are overwritten.
        return payload
            .put(KEY_FRESH_ROOM, freshRoom)
            .put(KEY_STUDIO_RUNTIME, studioRuntime)
            .put(KEY_FORWARD_SERVER_LUAU_CONSOLE, forwardServerLuauConsole)
    }
}
