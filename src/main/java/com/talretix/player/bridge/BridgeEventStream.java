/*
 * Lists the three bridge event streams, GAME, AVATAR and RUNTIME, and serves them in declaration
 * order through one EnumEntries list built at class load.
 */
package com.talretix.player.bridge;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum BridgeEventStream {
    GAME,
    AVATAR,
    RUNTIME;

    private static final EnumEntries<BridgeEventStream> $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    public static EnumEntries<BridgeEventStream> getEntries() {
        return $ENTRIES;
    }
}
