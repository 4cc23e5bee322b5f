package com.talretix.player;

/**
 * Receives string messages coming from Unity, for whichever host implements it.
 */
public interface UnityHostMessageSink {
  void onMessageFromUnity(String message);
}
