/*
 * Offers two orientation policies, a fixed PORTRAIT or UNITY_CONTROLLED, and lists both in
 * declaration order through one EnumEntries value built at class load.
 */
package com.talretix.player.bridge;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RequestedOrientationPolicy {
    PORTRAIT,
    UNITY_CONTROLLED;

    private static final EnumEntries<RequestedOrientationPolicy> $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    public static EnumEntries<RequestedOrientationPolicy> getEntries() {
        return $ENTRIES;
    }
}
