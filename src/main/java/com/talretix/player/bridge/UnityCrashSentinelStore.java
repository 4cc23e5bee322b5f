/*
 * Declares storage for one string sentinel that callers write, read back and clear.
 */
package com.talretix.player.bridge;

public interface UnityCrashSentinelStore {
    void clear();

    String read();

    void write(String value);
}
