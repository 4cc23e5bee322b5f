/*
 * Names three back-button policies, ENABLED, DISABLED and GAME_ABORT, and lists them in
 * declaration order through one shared EnumEntries value.
 */
package com.talretix.player.bridge;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SystemBackPolicy {

    ENABLED,
    DISABLED,
    GAME_ABORT;

    private static final EnumEntries<SystemBackPolicy> $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    public static EnumEntries<SystemBackPolicy> getEntries() {
        return $ENTRIES;
    }
}
