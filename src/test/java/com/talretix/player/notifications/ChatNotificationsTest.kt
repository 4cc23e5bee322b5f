/*
 * Drives chat notifications through their real entry points and inspects the shadow
 * NotificationManager afterwards. Those entry points are broadcasts shaped like push deliveries,
 * MainActivity's Flutter method channel, notification-tap intents and a lab intent. Rendering
 * happens on the renderer's worker. Tests therefore either poll with waitUntil or queue an empty
 * showAsync and wait for its completion, which marks every earlier job as done. Foreground or
 * background is set through ActivityManager's process list for this pid. Setup grants the
 * notification permission and adds the push service's permission to the package.
 */
package com.talretix.player.notifications

import android.Manifest
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.Process
import androidx.core.app.NotificationCompat
import com.sun.net.httpserver.HttpServer
import com.talretix.player.MainActivity
import io.flutter.embedding.engine.dart.DartMessenger
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ChatNotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read fetches the shadow of the current NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The method channel name used both to call into MainActivity and to pick out calls made to
     * Dart.
     */
    private val channel = "com.talretix.player/notifications"

    @Before
    fun allowNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The push service holds the permission that guards the receiver.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // Appends to whatever the package already requests; orEmpty covers a package that requests
        // nothing.
        info.requestedPermissions = arrayOf(*info.requestedPermissions.orEmpty(), "com.google.android.c2dm.permission.SEND")
    }

    /**
     * This pid's importance decides the app state: IMPORTANCE_FOREGROUND counts as foreground and
     * IMPORTANCE_CACHED as background.
     */
    private fun inForeground(foreground: Boolean) = shadowOf(app.getSystemService(ActivityManager::class.java))
        .setProcesses(listOf(RunningAppProcessInfo().apply {
            pid = Process.myPid()
            importance = if (foreground) RunningAppProcessInfo.IMPORTANCE_FOREGROUND else RunningAppProcessInfo.IMPORTANCE_CACHED
        }))

    /**
     * Polls for up to 5 s, idling the main looper between checks so that posted callbacks can run.
     * It fails with "timed out" if the condition never holds.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Waits until the renderer's worker has finished everything queued before. */
    private fun rendererIdle() {
        val done = CountDownLatch(1)
        // The "{}" payload has no type or conversation, so it renders nothing. Its completion only
        // marks that the jobs queued before it are finished.
        ChatNotificationRenderer.showAsync(app, "{}", onComplete = { done.countDown() })
        assertTrue(done.await(10, TimeUnit.SECONDS))
    }

    /**
     * Builds a new_message for one conversation. params is nested as JSON text and carries two
     * recent lines, m1 "hi" and m2 "there". extra runs last, so it can overwrite any field.
     */
    private fun payload(conversation: String, id: String = "n-$conversation", extra: JSONObject.() -> Unit = {}) =
        JSONObject().put("type", "new_message").put("notificationId", id).put("createdAt", "2024-05-01T10:00:00Z")
            .put("params", JSONObject().put("conversationId", conversation).put("senderDisplayName", "Sara")
                .put("senderGender", "female").put("messageId", "m2")
                .put("recentMessages", JSONArray().put(JSONObject().put("id", "m1").put("preview", "hi"))
                    .put(JSONObject().put("id", "m2").put("preview", "there"))).toString())
            .apply(extra)

    /** Sends the push as the push service does: every field of the payload as a string extra. */
    private fun push(payload: JSONObject) {
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
        // Every value is turned into a string extra. Nested params or flags therefore arrive as
        // JSON text, and booleans arrive as "true".
        payload.keys().forEach { intent.putExtra(it, payload.get(it).toString()) }
        app.sendBroadcast(intent)
        // Lets the broadcast receiver run before the test continues.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun ActivityController<MainActivity>.dart() = get().flutterEngine.dartExecutor.binaryMessenger as DartMessenger

    /**
     * Blocks until the Dart-side call has a reply, so .value and .isSuccess can be read at once.
     */
    private fun DartMessenger.call(method: String, vararg arguments: Pair<String, Any?>) =
        invokeMethod(channel, method, mapOf(*arguments)).also { reply -> waitUntil { reply.isAnswered } }

    @Test
    fun backgroundPushShowsOneMessagingStyleNotificationPerConversation() {
        inForeground(false)
        push(payload("c1"))
        waitUntil { notifications.size() == 1 }
        // The notification id is derived from the conversation id, so one conversation maps to one
        // slot.
        val shown = notifications.getNotification(ChatNotificationIds.forConversation("c1"))
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown)!!
        assertEquals(listOf("hi", "there"), style.messages.map { it.text.toString() })
        assertEquals("Sara", style.messages.last().person!!.name.toString())
        assertNotNull(shown.getLargeIcon())
        // A tap reopens MainActivity with the tap action and the original payload as JSON.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(NativeNotificationBridge.actionNotificationTap, tap.action)
        assertEquals("n-c1", JSONObject(tap.getStringExtra(NativeNotificationBridge.extraPayloadJson)!!).getString("notificationId"))

        // A newer push of the same conversation replaces it.
        push(payload("c1", id = "n-c1b"))
        // The count stays at 1 whether or not the replacement has rendered, so waitUntil could not
        // tell. Waiting for the worker to drain ensures the replacement was handled.
        rendererIdle()
        assertEquals(1, notifications.size())
    }

    @Test
    fun foregroundSilentOtherAndHandledPushesShowNothing() {
        // f1 arrives in the foreground. s1 is silent through a top-level "true" and s2 through the
        // flags JSON. o1 is not a chat message, and h1 was marked handled in the ledger
        // beforehand.
        inForeground(true)
        push(payload("f1"))
        inForeground(false)
        push(payload("s1") { put("silent", "true") })
        push(payload("s2") { put("flags", JSONObject().put("silent", true).toString()) })
        push(payload("o1") { put("type", "friend_request") })
        val handled = payload("h1")
        ChatPushDisplayLedger.markHandled(app, ChatNotificationPayload.fromJson(handled))
        push(handled)
        rendererIdle()
        assertEquals(0, notifications.size())
    }

    @Test
    fun avatarIsDownloadedOnceThenCached() {
        // A local server returns an 8×8 PNG and counts its hits. The nanoTime in the URL keeps a
        // cached file from another run from matching.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val hits = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            hits.incrementAndGet()
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/avatar-${System.nanoTime()}.png"
            val dart = launch().dart()
            // Rewrites the params text so that it also carries senderAvatarUrl.
            val withAvatar: JSONObject.() -> Unit = { put("params", JSONObject(getString("params")).put("senderAvatarUrl", url).toString()) }
            assertEquals(true, dart.call("showChatNotification", "payloadJson" to payload("a1", extra = withAvatar).toString()).value)
            // Waits until the image has been fetched once and exactly one file sits in
            // chat_avatars.
            waitUntil { hits.get() == 1 && File(app.cacheDir, "chat_avatars").list()?.size == 1 }
            // A second conversation with the same avatar URL is served from the cache: the hit
            // count stays at 1 while two notifications are shown.
            assertEquals(true, dart.call("showChatNotification", "payloadJson" to payload("a2", extra = withAvatar).toString()).value)
            rendererIdle()
            assertEquals(1, hits.get())
            assertEquals(2, notifications.size())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun channelRejectsWhatCannotShowAndCancelsByConversation() {
        val dart = launch().dart()
        // A blank payload, text that is not JSON and a silent payload all return false. Only a
        // renderable payload returns true.
        assertEquals(false, dart.call("showChatNotification", "payloadJson" to " ").value)
        assertEquals(false, dart.call("showChatNotification", "payloadJson" to "{not json").value)
        assertEquals(false, dart.call("showChatNotification", "payloadJson" to payload("x") { put("silent", true) }.toString()).value)
        assertEquals(true, dart.call("showChatNotification", "payloadJson" to payload("k1").toString()).value)
        assertEquals(1, notifications.size())
        assertTrue(dart.call("cancelChatNotification", "conversationId" to "k1").isSuccess)
        assertEquals(0, notifications.size())
        // Once notifications are disabled for the app, a valid payload is refused too.
        notifications.setNotificationsEnabled(false)
        assertEquals(false, dart.call("showChatNotification", "payloadJson" to payload("k2").toString()).value)
    }

    @Test
    fun heldTapIsConsumedOnceAndLaterTapsGoToDart() {
        // The tap comes before Flutter's channel exists, as at a cold start.
        NativeNotificationBridge::class.java.getDeclaredField("channel").apply { isAccessible = true }.set(null, null)
        fun tap(json: String) = Intent(app, MainActivity::class.java).setAction(NativeNotificationBridge.actionNotificationTap)
            .putExtra(NativeNotificationBridge.extraPayloadJson, json)
        NativeNotificationBridge.handleIntent(tap("{\"id\":\"t1\"}"))
        val controller = launch()
        val dart = controller.dart()
        // The held tap is returned once and then cleared.
        assertEquals("{\"id\":\"t1\"}", dart.call("consumePendingNotificationTap").value)
        assertNull(dart.call("consumePendingNotificationTap").value)

        // With the activity running, a new tap goes straight to Dart as notificationTap, with
        // payloadJson as its only argument.
        controller.newIntent(tap("{\"id\":\"t2\"}"))
        val call = dart.callsToDart.single { it.channel == channel }
        assertEquals("notificationTap", call.method)
        assertEquals(mapOf("payloadJson" to "{\"id\":\"t2\"}"), call.arguments)
    }

    @Test
    fun labIntentWritesDeniedAndGoesNoFurther() {
        // A marker unique to this run, so a tap payload left over from another test cannot match
        // it.
        val marker = "{\"lab\":${System.nanoTime()}}"
        val lab = Intent(NotificationLabController.action).putExtra("command", "showChat")
            .putExtra("payloadJson", payload("l1").toString()).putExtra(NativeNotificationBridge.extraPayloadJson, marker)
        // The lab intent is refused. The result file records "denied" and keeps the requested
        // command in data. The tap extra on the same intent is not taken up, and nothing is shown.
        val main = launch(lab).get()
        val result = JSONObject(File(main.filesDir, "notification-lab/last-result.json").readText())
        assertEquals("denied", result.getString("command"))
        assertFalse(result.getBoolean("ok"))
        assertEquals("showChat", result.getJSONObject("data").getString("command"))
        assertNotEquals(marker, NativeNotificationBridge.lastTapPayload())
        rendererIdle()
        assertEquals(0, notifications.size())
    }
}
