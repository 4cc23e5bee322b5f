/*
 * Names three window hosts, FLUTTER, GAME_ACTIVITY and AVATAR_PLATFORM_VIEW, and lists them in
 * declaration order through one EnumEntries value built once.
 */
package com.talretix.player.bridge;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum WindowHost {

    FLUTTER,
    GAME_ACTIVITY,
    AVATAR_PLATFORM_VIEW;

    private static final EnumEntries<WindowHost> $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }


    public static EnumEntries<WindowHost> getEntries() {
        return $ENTRIES;
    }
}
