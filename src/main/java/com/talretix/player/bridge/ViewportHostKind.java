/*
 * Names three viewport host kinds, NONE, GAME and AVATAR, and pairs each with a lowercase wire
 * name for use as text.
 */
package com.talretix.player.bridge;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ViewportHostKind {

    NONE("none"),
    GAME("game"),
    AVATAR("avatar");

    private static final EnumEntries<ViewportHostKind> $ENTRIES;

    /**
     * GAME and AVATAR share their wire names with the UnitySessionMode constants of the same name.
     */
    private final String wireName;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }


    private ViewportHostKind(String wireName) {
        this.wireName = wireName;
    }

    public static EnumEntries<ViewportHostKind> getEntries() {
        return $ENTRIES;
    }

    public final String getWireName() {
        return wireName;
    }
}
