// Stands in for Unity's Android player (com.unity3d.player.PermissionRequest): a permission request that Unity
// hands to its host; the project only passes it back to the player.
package com.unity3d.player;

public class PermissionRequest {
}
