/*
 * Returns control to the Flutter host from any activity by bringing its existing MainActivity
 * instance forward.
 */
package com.talretix.player

import android.app.Activity
import android.content.Intent
import android.util.Log

object FlutterReturnRouter {
    private const val TAG = "FlutterReturnRouter"

    /**
     * Brings MainActivity, the Flutter host, back to the front of its task; it receives the intent
     * in onNewIntent, where UNITY_FORCE_PORTRAIT asks for portrait.
     */
    fun routeToKnownFlutterState(activity: Activity, reason: String, forcePortrait: Boolean = false) {
        // The reason and the caller's class go only to the log.
        Log.i(TAG, "Returning to Flutter. reason=$reason from=${activity.javaClass.simpleName}")
        val intent = Intent(activity, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        // The extra is always set, so the receiver reads an explicit false rather than a missing
        // extra.
        intent.putExtra("UNITY_FORCE_PORTRAIT", forcePortrait)
        activity.startActivity(intent)
    }
}
