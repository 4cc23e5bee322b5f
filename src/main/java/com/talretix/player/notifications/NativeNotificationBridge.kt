/*
 * Connects a Flutter method channel to native chat notifications and passes notification taps to
 * Dart. attach registers handlers for showing and cancelling notifications and for polling taps.
 * handleIntent sends a tap over the channel, or, before any channel exists, keeps it in
 * pendingTapPayloadJson until Dart calls consumePendingNotificationTap. lastTapPayloadJson holds
 * the most recent tap whether or not it was delivered.
 */
package com.talretix.player.notifications

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.tasks2.DualActionRunnable
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object NativeNotificationBridge {
  private const val channelName = "com.talretix.player/notifications"

  const val actionNotificationTap = "com.talretix.player.NOTIFICATION_TAP"
  const val extraPayloadJson = "talretix.notification_payload_json"

  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Volatile makes a write on one thread visible to other threads. These fields are read and
   * written without locking.
   */
  @Volatile
  private var channel: MethodChannel? = null
  @Volatile
  private var pendingTapPayloadJson: String? = null
  @Volatile
  private var lastTapPayloadJson: String? = null

  fun attach(messenger: BinaryMessenger, context: Context) {
    val appContext = context.applicationContext
    val created = MethodChannel(messenger, channelName)
    // A later attach replaces the stored channel, so taps go to the newest messenger.
    channel = created
    created.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
      when (call.method) {
        "showChatNotification" -> {
          val payloadJson = call.argument<String>("payloadJson")
          if (payloadJson.isNullOrBlank()) {
            result.success(false)
          } else {
            // Rendering finishes asynchronously, so the reply is posted back to the main thread
            // instead of being sent from the completion callback's thread.
            ChatNotificationRenderer.showAsync(appContext, payloadJson, { ok ->
              replyOnMainThread(result, ok)
            })
          }
        }
        "cancelChatNotification" -> {
          call.argument<String>("conversationId")
            ?.takeIf { it.isNotBlank() }
            ?.let { conversationId -> ChatNotificationRenderer.cancel(appContext, conversationId) }
          // Replies null whether or not a conversation id was supplied.
          result.success(null)
        }
        "consumePendingNotificationTap" -> {
          result.success(consumePendingTap())
        }
        else -> result.notImplemented()
      }
    }
  }

  fun handleIntent(intent: Intent?) {
    if (intent == null) return
    // An intent passes this check when it has the tap action or the payload extra; either one is
    // enough.
    if (
      intent.action != actionNotificationTap &&
      !intent.hasExtra(extraPayloadJson)
    ) return
    val payloadJson = intent.getStringExtra(extraPayloadJson)
      ?.takeIf { it.isNotBlank() }
      ?: return
    lastTapPayloadJson = payloadJson
    val currentChannel = channel
    if (currentChannel == null) {
      // Only one pending tap is kept, so a second tap before attach overwrites the first.
      pendingTapPayloadJson = payloadJson
      return
    }
    // Clearing here stops a later poll from returning a tap that was already pushed over the
    // channel.
    pendingTapPayloadJson = null
    currentChannel.invokeMethod(
      "notificationTap",
      mapOf("payloadJson" to payloadJson),
    )
  }

  fun lastTapPayload(): String? = lastTapPayloadJson

  private fun consumePendingTap(): String? {
    val payload = pendingTapPayloadJson
    // After a read, later polls return null until another tap is parked.
    pendingTapPayloadJson = null
    return payload
  }

  private fun replyOnMainThread(result: MethodChannel.Result, value: Boolean) {
    // mainHandler is bound to the main looper, so the posted runnable, built from the result and
    // value, runs on the main thread.
    mainHandler.post(DualActionRunnable(0, result, value))
  }

  @JvmStatic
  fun sendResult(result: MethodChannel.Result, value: Boolean) {
    result.success(value)
  }
}
