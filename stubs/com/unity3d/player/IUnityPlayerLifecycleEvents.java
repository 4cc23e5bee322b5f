// Stands in for Unity's Android player (com.unity3d.player.IUnityPlayerLifecycleEvents).
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
