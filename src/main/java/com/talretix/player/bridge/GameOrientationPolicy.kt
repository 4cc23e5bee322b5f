/*
 * Maps orientation request strings onto GameOrientationMode values and returns null for any
 * unrecognized string. Only the sensor request depends on the user's rotation setting: with
 * rotation enabled it becomes SENSOR_THREE_WAY, and otherwise USER_LOCKED.
 */
package com.talretix.player.bridge

object GameOrientationPolicy {
    const val SENSOR_REQUEST = "sensor"

    fun resolve(
        request: String,
        userRotationEnabled: Boolean,
    ): GameOrientationMode? =
        when (request) {
            "portrait" -> GameOrientationMode.PORTRAIT
            "landscapeLeft" -> GameOrientationMode.LANDSCAPE_LEFT
            "landscapeRight" -> GameOrientationMode.LANDSCAPE_RIGHT
            SENSOR_REQUEST ->
                if (userRotationEnabled) GameOrientationMode.SENSOR_THREE_WAY
                else GameOrientationMode.USER_LOCKED
            "landscapeSensor" -> GameOrientationMode.USER_LANDSCAPE
            else -> null
        }

    /**
     * Passing true only selects a branch; both sensor outcomes are non-null, so the flag cannot
     * change this answer.
     */
    fun isSupported(request: String): Boolean = resolve(request, userRotationEnabled = true) != null

    /**
     * True only for sensor, the one request whose resolved mode varies with userRotationEnabled.
     */
    fun isRotationLockSensitive(request: String): Boolean = request == SENSOR_REQUEST
}
