package com.talretix.player.bridge;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Declaration order fixes ordinal() and getEntries() order. Append new states to keep existing
 * positions.
 */
public enum UnityLeaseState {
    LAUNCHING,
    RUNNING,
    RECOVERY,
    STOPPING,
    RETURNING,
    FAILED;

    private static final EnumEntries<UnityLeaseState> $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }


    public static EnumEntries<UnityLeaseState> getEntries() {
        return $ENTRIES;
    }
}
