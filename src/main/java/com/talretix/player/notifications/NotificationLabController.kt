/*
 * Runs diagnostic commands sent by intent against the app's chat notifications and records each
 * outcome as JSON. handleIntent checks the action and the enabled flag, then sends the command
 * extra to a handler. Handlers show, cancel or tap notifications, list active ones, reset state,
 * or report the last tap. Every path ends in writeResult, which overwrites one result file in
 * internal storage and, when available, in external app storage, then logs the same JSON.
 */
package com.talretix.player.notifications

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.service.notification.StatusBarNotification
import android.util.Base64
import android.util.Log
import app.tasks2.CallbackDispatcher
import java.io.File
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

object NotificationLabController {
  const val action = "com.talretix.player.NOTIFICATION_LAB"

  private const val tag = "NotificationLab"
  /**
   * Same preferences name as the push display ledger, so clearState also erases the
   * handled-fingerprint history.
   */
  private const val nativeLedgerPrefs = "talretix_native_push_display"
  private const val resultDirName = "notification-lab"
  private const val resultFileName = "last-result.json"

  /**
   * Returns false only for a null intent or another action, so the caller can handle those itself.
   * Every lab intent returns true, even when denied or unknown.
   */
  fun handleIntent(activity: Activity, intent: Intent?): Boolean {
    if (intent == null || intent.action != action) return false

    val command = intent.getStringExtra("command").orEmpty().trim()
    // When isEnabled returns false, no command runs and a denied result records the requested
    // command.
    if (!isEnabled()) {
      writeResult(
        activity,
        command = "denied",
        ok = false,
        data = JSONObject()
          .put("command", command)
          .put("reason", "notification_lab_disabled")
      )
      return true
    }

    when (command) {
      "showChat" -> showChat(activity, intent)
      "cancelChat" -> cancelChat(activity, intent)
      "tapNotification" -> tapNotification(activity, intent)
      "queryNotifications" -> queryNotifications(activity, command)
      "clearState" -> clearState(activity)
      "getLastTap" -> getLastTap(activity)
      else -> {
        writeResult(
          activity,
          command = command.ifEmpty { "unknown" },
          ok = false,
          data = JSONObject().put("reason", "unknown_command")
        )
      }
    }
    return true
  }

  internal fun writeShowChatResult(
    context: Context,
    payload: ChatNotificationPayload,
    ok: Boolean
  ) {
    // org.json drops a key whose value is null, so results without a conversation id omit both
    // conversationId and nativeNotificationId.
    writeResult(
      context,
      command = "showChat",
      ok = ok,
      data = JSONObject()
        .put("conversationId", payload.conversationId)
        .put("notificationId", payload.notificationId)
        .put(
          "nativeNotificationId",
          payload.conversationId?.let(ChatNotificationIds::forConversation)
        )
        .put("messageCount", payload.visibleMessages.size)
        .put("avatar", payload.senderAvatarUrl != null)
    )
  }

  private fun isEnabled(): Boolean {
    return false
  }

  private fun showChat(context: Context, intent: Intent) {
    // Example: with no payloadJson extra but a payloadBase64 extra, the decoded UTF-8 text is
    // used. If decoding fails, the result is missing_payload.
    val payloadJson = readPayload(intent)
    if (payloadJson.isNullOrBlank()) {
      writeResult(
        context,
        command = "showChat",
        ok = false,
        data = JSONObject().put("reason", "missing_payload")
      )
      return
    }

    // Malformed JSON and fromJson failures both land in onFailure as invalid_payload, with the
    // exception message.
    runCatching {
      ChatNotificationPayload.fromJson(JSONObject(payloadJson))
    }.onSuccess { payload ->
      ChatNotificationRenderer.showAsync(
        context.applicationContext,
        payload,
        onComplete = CallbackDispatcher(0, context, payload)::invoke
      )
    }.onFailure { error ->
      writeResult(
        context,
        command = "showChat",
        ok = false,
        data = JSONObject()
          .put("reason", "invalid_payload")
          .put("error", error.message.orEmpty())
      )
    }
  }

  private fun cancelChat(context: Context, intent: Intent) {
    val conversationId = intent.getStringExtra("conversationId")?.trim()
    if (conversationId.isNullOrEmpty()) {
      writeResult(
        context,
        command = "cancelChat",
        ok = false,
        data = JSONObject().put("reason", "missing_conversation_id")
      )
      return
    }
    // The result reports the id computed for the conversation, not whether a notification was
    // actually removed.
    ChatNotificationRenderer.cancel(context, conversationId)
    writeResult(
      context,
      command = "cancelChat",
      ok = true,
      data = JSONObject()
        .put("conversationId", conversationId)
        .put("nativeNotificationId", ChatNotificationIds.forConversation(conversationId))
    )
  }

  private fun tapNotification(context: Context, intent: Intent) {
    // A numeric nativeNotificationId extra wins. A non-numeric one becomes null and falls back to
    // deriving the id from conversationId.
    val explicitId = intent.getStringExtra("nativeNotificationId")?.trim()?.toIntOrNull()
    val conversationId = intent.getStringExtra("conversationId")?.trim()
    val nativeId = explicitId
      ?: conversationId?.takeIf { it.isNotEmpty() }?.let(ChatNotificationIds::forConversation)
    if (nativeId == null) {
      writeResult(
        context,
        command = "tapNotification",
        ok = false,
        data = JSONObject().put("reason", "missing_target")
      )
      return
    }

    // Matches on notification id alone, so the first active notification with that id is used
    // whatever its tag.
    val active = activeNotifications(context).firstOrNull { it.id == nativeId }
    if (active == null) {
      writeResult(
        context,
        command = "tapNotification",
        ok = false,
        data = JSONObject()
          .put("reason", "notification_not_found")
          .put("nativeNotificationId", nativeId)
      )
      return
    }

    runCatching {
      // A notification without a content intent skips send and still reports success below.
      active.notification.contentIntent?.send()
    }.onFailure { error ->
      writeResult(
        context,
        command = "tapNotification",
        ok = false,
        data = JSONObject()
          .put("reason", "send_failed")
          .put("error", error.message.orEmpty())
      )
      // runCatching and onFailure are inline, so this return leaves tapNotification and no success
      // result is written.
      return
    }

    writeResult(
      context,
      command = "tapNotification",
      ok = true,
      data = JSONObject()
        .put("nativeNotificationId", nativeId)
        .put("key", active.key)
    )
  }

  /**
   * The command is passed through, so the result echoes exactly what was requested.
   */
  private fun queryNotifications(context: Context, command: String) {
    val notifications = activeNotifications(context)
    writeResult(
      context,
      command = command,
      ok = true,
      data = JSONObject()
        .put("count", notifications.size)
        .put(
          "rows",
          JSONArray().apply {
            notifications.forEach { notification ->
              put(notification.rowToJson())
            }
          }
        )
    )
  }

  private fun clearState(context: Context) {
    // Cancels every notification this app has posted, not only chat ones, before wiping the ledger
    // preferences.
    notificationManager(context).cancelAll()
    context
      .getSharedPreferences(nativeLedgerPrefs, Context.MODE_PRIVATE)
      .edit()
      .clear()
      .apply()
    writeResult(
      context,
      command = "clearState",
      ok = true,
      data = JSONObject()
    )
  }

  private fun getLastTap(context: Context) {
    writeResult(
      context,
      command = "getLastTap",
      ok = true,
      data = JSONObject()
        .put("payloadJson", NativeNotificationBridge.lastTapPayload())
    )
  }

  private fun readPayload(intent: Intent): String? {
    // A non-blank plain JSON extra takes priority over the Base64 form.
    intent.getStringExtra("payloadJson")?.takeIf { it.isNotBlank() }?.let { return it }
    val encoded = intent.getStringExtra("payloadBase64")?.takeIf { it.isNotBlank() } ?: return null
    return runCatching {
      String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8)
    }.getOrNull()
  }

  /**
   * NotificationManager lists only notifications posted by this app. Any failure reading them
   * yields an empty array, so callers see "not found" or a count of zero.
   */
  private fun activeNotifications(context: Context): Array<StatusBarNotification> = runCatching {
    notificationManager(context).activeNotifications
  }.getOrDefault(emptyArray())

  private fun StatusBarNotification.rowToJson(): JSONObject {
    // Missing extras fall back to an empty Bundle, so each text lookup yields null and its key is
    // left out.
    val extras = notification.extras ?: Bundle.EMPTY
    val messages = notification.messagesJson()
    return JSONObject()
      .put("id", id)
      .put("tag", tag)
      .put("key", key)
      .put("packageName", packageName)
      .put("postTime", postTime)
      .put("channelId", notification.channelId)
      .put("category", notification.category)
      .put("groupKey", groupKey)
      .put("isGroupSummary", notification.flags and Notification.FLAG_GROUP_SUMMARY != 0)
      .put("title", extras.text(Notification.EXTRA_TITLE))
      .put("text", extras.text(Notification.EXTRA_TEXT))
      .put("bigText", extras.text(Notification.EXTRA_BIG_TEXT))
      .put("subText", extras.text(Notification.EXTRA_SUB_TEXT))
      .put("conversationTitle", extras.text(Notification.EXTRA_CONVERSATION_TITLE))
      .put("template", extras.text(Notification.EXTRA_TEMPLATE))
      .put("hasLargeIcon", notification.largeIcon != null)
      .put("messageCount", messages.length())
      .put("messages", messages)
      .put("hasContentIntent", notification.contentIntent != null)
  }

  private fun Notification.messagesJson(): JSONArray {
    val array = JSONArray()
    // Notifications without MessagingStyle messages yield an empty array, so messageCount is 0.
    val bundles = extras?.getParcelableArray(Notification.EXTRA_MESSAGES) ?: return array
    Notification.MessagingStyle.Message
      .getMessagesFromBundleArray(bundles)
      .forEach { message ->
        array.put(
          JSONObject()
            .put("text", message.text?.toString())
            .put("sender", message.senderName())
            .put("time", message.timestamp)
        )
      }
    return array
  }

  private fun Notification.MessagingStyle.Message.senderName(): String? {
    // On Android P and later, the Person name is preferred. Otherwise, or when it is absent, the
    // older sender text is used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      senderPerson?.name?.let { return it.toString() }
    }
    return sender?.toString()
  }

  private fun Bundle.text(key: String): String? = getCharSequence(key)?.toString()

  private fun notificationManager(context: Context): NotificationManager =
    context.getSystemService(NotificationManager::class.java)

  private fun writeResult(
    context: Context,
    command: String,
    ok: Boolean,
    data: JSONObject
  ) {
    val payload = JSONObject()
      .put("ok", ok)
      .put("command", command)
      .put("packageName", context.packageName)
      .put("timestamp", System.currentTimeMillis())
      .put("data", data)

    // Files are written one after another, so a failure on the internal file skips the external
    // copy and the info log. Each failure is logged as a warning and never thrown.
    runCatching {
      val files = mutableListOf<File>()
      // mkdirs is called on every write and its return value is ignored. A directory that cannot
      // be created surfaces as a write exception.
      files += File(context.filesDir, resultDirName).apply { mkdirs() }
        .resolve(resultFileName)
      context.getExternalFilesDir(null)?.let { dir ->
        files += File(dir, resultDirName).apply { mkdirs() }
          .resolve(resultFileName)
      }
      files.forEach { file ->
        file.writeText(payload.toString(), StandardCharsets.UTF_8)
      }
      Log.i(tag, payload.toString())
    }.onFailure { error ->
      Log.w(tag, "failed to write lab result", error)
    }
  }
}
