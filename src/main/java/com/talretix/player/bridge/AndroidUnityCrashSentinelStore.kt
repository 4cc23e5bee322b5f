/*
 * Keeps a single crash sentinel string in app-private SharedPreferences under a fixed key. read
 * returns null when nothing is stored, write commits synchronously, and clear removes the key with
 * an asynchronous apply.
 */
package com.talretix.player.bridge

import android.content.Context
import android.content.SharedPreferences

class AndroidUnityCrashSentinelStore(context: Context) : UnityCrashSentinelStore {
    /**
     * Using the application context ties the preferences object to the app rather than to the
     * context that was passed in.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    override fun read(): String? = preferences.getString(KEY_CRASH_SENTINEL, null)

    override fun write(raw: String) {
        // commit() writes to disk before returning, so the sentinel survives a crash right after.
        preferences.edit().putString(KEY_CRASH_SENTINEL, raw).commit()
    }

    override fun clear() {
        // apply() queues the removal in the background, so a crash right after clear can leave the
        // old sentinel to be read on the next launch.
        preferences.edit().remove(KEY_CRASH_SENTINEL).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "talretix_unity_bridge"
        const val KEY_CRASH_SENTINEL = "unity_crash_sentinel"
    }
}
