// Stands in for Unity's Android player (com.unity3d.player.IUnityPermissionRequestSupport).
package com.unity3d.player;

public interface IUnityPermissionRequestSupport {
    void requestPermissions(PermissionRequest request);
}
