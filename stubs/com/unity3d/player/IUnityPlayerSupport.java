// Stands in for Unity's Android player (com.unity3d.player.IUnityPlayerSupport).
package com.unity3d.player;

public interface IUnityPlayerSupport {
    UnityPlayerForActivityOrService getUnityPlayerConnection();
}
