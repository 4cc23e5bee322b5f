/*
 * Watches the system auto-rotate setting and reports changes through the supplied callback on the
 * given Handler. The start method registers an observer on the ACCELEROMETER_ROTATION URI, and
 * stop unregisters it. The observing flag turns repeated start or stop calls into no-ops. The
 * getAutoRotateEnabled method reads the setting directly at any time.
 */
package com.talretix.player.bridge

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings
import android.util.Log

class RotationLockMonitor(
    private val contentResolver: ContentResolver,
    handler: Handler,
    private val onAutoRotateChanged: () -> Unit,
) {
    private val observer = object : ContentObserver(handler) {
        // The selfChange flag is ignored, and the callback gets no value, so it must call
        // getAutoRotateEnabled itself.
        override fun onChange(selfChange: Boolean) {
            onAutoRotateChanged()
        }
    }
    private var observing = false

    /**
     * True only when the setting reads exactly 1, and 0 or any other value gives false.
     */
    fun getAutoRotateEnabled(): Boolean =
        try {
            Settings.System.getInt(
                contentResolver,
                Settings.System.ACCELEROMETER_ROTATION,
            ) == 1
        } catch (error: Settings.SettingNotFoundException) {
            // A missing setting counts as auto-rotate on, so the read never throws.
            Log.w(TAG, "ACCELEROMETER_ROTATION unavailable; assuming auto-rotate enabled.", error)
            true
        }

    fun start() {
        if (observing) return
        contentResolver.registerContentObserver(
            Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
            false,
            observer,
        )
        observing = true
        getAutoRotateEnabled()
    }

    fun stop() {
        if (!observing) return
        contentResolver.unregisterContentObserver(observer)
        observing = false
    }

    private companion object {
        const val TAG = "RotationLockMonitor"
    }
}
