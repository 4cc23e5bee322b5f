/*
 * Turns a background push broadcast into a chat notification. It skips the broadcast when the app
 * process is in the foreground, flattens the intent extras into JSON and parses a payload.
 * Unrenderable or already-handled payloads are dropped, and goAsync keeps the receiver alive until
 * the renderer's callback finishes it.
 */
package com.talretix.player.notifications

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.util.Log
import org.json.JSONObject

class AryoFcmChatReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.google.android.c2dm.intent.RECEIVE") return
        // A missing manager, process list or own-process entry counts as background, so the
        // notification still shows.
        if (isAppForeground(context)) return
        val extras = intent.extras ?: return
        val payload = runCatching {
            ChatNotificationPayload.fromJson(jsonFrom(extras))
        }.getOrElse {
            Log.w(TAG, "FCM chat payload parse failed", it)
            return
        }
        if (!payload.canRender) return
        if (ChatPushDisplayLedger.hasHandled(context, payload)) return

        // The broadcast stays open until the renderer callback calls finish, so that callback must
        // always run.
        val pending = goAsync()
        val appContext = context.applicationContext
        ChatNotificationRenderer.showAsync(appContext, payload) { _ ->
            pending.finish()
        }
    }

    companion object {
        private const val TAG = "AryoFcmChatReceiver"
    }

    private fun isAppForeground(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val pid = Process.myPid()
        val processes = manager.runningAppProcesses ?: return false
        val current = processes.firstOrNull { it.pid == pid } ?: return false
        // Lower importance values mean more foreground, so only foreground or higher importance
        // counts.
        return current.importance <= RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    private fun jsonFrom(bundle: Bundle): JSONObject = JSONObject().apply {
        for (key in bundle.keySet()) {
            // Null values are dropped, and any type other than String, Number or Boolean is stored
            // as its toString text.
            val value = bundle.get(key) ?: continue
            when (value) {
                is String -> put(key, value)
                is Number -> put(key, value)
                is Boolean -> put(key, value)
                else -> put(key, value.toString())
            }
        }
    }
}
