/*
 * Names six game orientation modes, from fixed portrait or a fixed landscape side to user-chosen
 * and three-way sensor modes, exposed in declaration order through one EnumEntries list.
 */
package com.talretix.player.bridge;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum GameOrientationMode {
    PORTRAIT,
    LANDSCAPE_LEFT,
    LANDSCAPE_RIGHT,
    USER_LANDSCAPE,
    USER_LOCKED,
    SENSOR_THREE_WAY;

    private static final EnumEntries<GameOrientationMode> $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    public static EnumEntries<GameOrientationMode> getEntries() {
        return $ENTRIES;
    }
}
