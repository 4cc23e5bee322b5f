/*
 * Names five surface states, from NO_SURFACE through the attached and detaching game states to the
 * covered and visible avatar states, listed in declaration order by one EnumEntries value.
 */
package com.talretix.player.bridge;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum UnitySurfaceState {
    NO_SURFACE,
    GAME_SURFACE_ATTACHED,
    SURFACE_DETACHING,
    AVATAR_SURFACE_COVERED,
    AVATAR_SURFACE_VISIBLE;

    private static final EnumEntries<UnitySurfaceState> $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    public static EnumEntries<UnitySurfaceState> getEntries() {
        return $ENTRIES;
    }

}
