/*
 * Maps a connect failure's code and message to one of three presentations, matching both strings
 * exactly and falling back to CONNECTION for anything unrecognised.
 */
package com.talretix.player

internal enum class GameConnectFailurePresentation {
  CONNECTION,
  DISCONNECTED,
  FRIEND_ROOM_FULL,
  ;

  companion object {
    fun resolve(code: String, message: String): GameConnectFailurePresentation =
      when {
        code == "disconnected" -> DISCONNECTED
        code == "join_rejected" && message == "friend's experience is full" -> FRIEND_ROOM_FULL
        else -> CONNECTION
      }
  }
}
