/*
 * Names the three session modes and pairs each with the lowercase wire name used for it as text.
 */
package com.talretix.player.bridge;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum UnitySessionMode {

    GAME("game"),
    AVATAR("avatar"),
    RUNTIME("runtime");

    private static final EnumEntries<UnitySessionMode> $ENTRIES;

    /**
     * Each wire name is the constant's name in lower case, and RUNTIME's value equals
     * BridgeProtocol.RUNTIME_SESSION_ID.
     */
    private final String wireName;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }


    private UnitySessionMode(String wireName) {
        this.wireName = wireName;
    }

    public static EnumEntries<UnitySessionMode> getEntries() {
        return $ENTRIES;
    }

    public final String getWireName() {
        return wireName;
    }
}
