package com.talretix.player;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Three host targets for Unity; getEntries returns the entry list built once from values() when
 * the enum loads.
 */
enum UnityHostTarget {
    ACTIVE,
    FLUTTER,
    GAME;

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
