/*
 * Names six holders of orientation control, from FLUTTER through AVATAR, GAME_LOADING,
 * GAME_RECOVERY and UNITY_GAMEPLAY to RETURNING_TO_FLUTTER, listed in declaration order by one
 * shared EnumEntries value.
 */
package com.talretix.player.bridge;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OrientationAuthority {
    FLUTTER,
    AVATAR,
    GAME_LOADING,
    GAME_RECOVERY,
    UNITY_GAMEPLAY,
    RETURNING_TO_FLUTTER;

    private static final EnumEntries<OrientationAuthority> $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    public static EnumEntries<OrientationAuthority> getEntries() {
        return $ENTRIES;
    }
}
