/*
 * Records which chat push versions have already been handled by storing their fingerprints in
 * private preferences. markHandled rewrites a JSON array that keeps the newest 200 entries, and
 * hasHandled checks that array for a match.
 */
package com.talretix.player.notifications

import android.content.Context
import org.json.JSONArray

object ChatPushDisplayLedger {
  private const val prefsName = "talretix_native_push_display"

  private const val handledKey = "handled_chat_push_fingerprints"

  private const val maxEntries = 200

  fun hasHandled(context: Context, payload: ChatNotificationPayload): Boolean {
    // A payload without a usable notification id has no fingerprint, so it is never reported as
    // handled.
    val fingerprint = fingerprint(payload) ?: return false
    return read(context).contains(fingerprint)
  }

  fun markHandled(context: Context, payload: ChatNotificationPayload) {
    val fingerprint = fingerprint(payload) ?: return
    // Removing any existing copy before appending keeps each fingerprint once, with the latest at
    // the end. With 201 values, takeLast drops the oldest.
    val values = read(context).filterNot { it == fingerprint }.toMutableList()
    values.add(fingerprint)
    val array = JSONArray()
    values.takeLast(maxEntries).forEach(array::put)
    context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
      .edit()
      .putString(handledKey, array.toString())
      .apply()
  }

  // Notification id, suffixed with the first available version marker when there is one.
  fun fingerprint(payload: ChatNotificationPayload): String? {
    // Example: id " n1 " with updatedAt "t2" gives "n1:t2". With no version field it gives "n1",
    // and a blank id gives null.
    val notificationId = payload.notificationId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val version = payload.updatedAt ?: payload.createdAt
      ?: payload.messageCreatedAt
      ?: payload.messageId
      ?: return notificationId
    return "$notificationId:$version"
  }

  private fun read(context: Context): List<String> {
    val raw = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
      .getString(handledKey, null) ?: return emptyList()
    // Stored text that cannot be parsed reads as an empty list, and blank entries are skipped.
    return runCatching {
      val values = JSONArray(raw)
      buildList {
        for (index in 0 until values.length()) {
          values.optString(index).trim().takeIf { it.isNotEmpty() }?.let { add(it) }
        }
      }
    }.getOrDefault(emptyList())
  }
}
