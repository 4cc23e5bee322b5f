/*
 * Names two system bar policies, VISIBLE and HIDDEN_IMMERSIVE, and lists them in declaration order
 * through one EnumEntries value built once.
 */
package com.talretix.player.bridge;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SystemBarsPolicy {
    VISIBLE,
    HIDDEN_IMMERSIVE;

    private static final EnumEntries<SystemBarsPolicy> $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    public static EnumEntries<SystemBarsPolicy> getEntries() {
        return $ENTRIES;
    }
}
