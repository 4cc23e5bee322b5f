// Stand-in for the awesome_notifications plugin's logger, named by app.tasks.MultiTaskRunnable.
package me.carda.awesome_notifications.core.logs

import android.util.Log

object Logger {
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }
}
