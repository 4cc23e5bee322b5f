/*
 * Posts chat-message notifications, one per conversation, from a JSON string or an already parsed
 * payload. Each request is queued on a single-thread executor, so renders run one after another. A
 * render first posts using only avatars already in the memory or disk cache. It then downloads any
 * missing avatars in parallel under one shared deadline and reposts the same notification id
 * quietly with the new images. Downloaded avatars are scaled to a fixed square and kept in a small
 * memory map and a capped on-disk directory. Both caches are shared by every render and by the
 * public `load` entry point.
 */
package com.talretix.player.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import app.tasks2.MultiTaskCallable
import app.tasks2.MultiTaskRunnable
import app.tasks2.NotificationThreadFactory
import callbacks.Observer
import com.talretix.player.MainActivity
import com.talretix.player.R
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object ChatNotificationRenderer {
    private const val channelId = "messages"
    private const val tag = "ChatNotificationRenderer"
    /**
     * Bits are packed as ARGB, so the leading 0xFF makes the colour fully opaque; `toInt()` is
     * needed because the literal is larger than `Int.MAX_VALUE`.
     */
    private const val accentColor = 0xFFFF6F00.toInt()
    private const val largeIconSizePx = 128
    /**
     * This is the total budget for all avatar downloads in one render, not a per-URL limit; see
     * `fetchAvatarsWithDeadline`.
     */
    private const val avatarFetchDeadlineMs = 6_500L
    private const val avatarConnectTimeoutMs = 3_000
    private const val avatarReadTimeoutMs = 3_000
    private const val maxAvatarCacheEntries = 40
    private const val diskCacheDirName = "chat_avatars"
    private const val maxDiskCacheEntries = 50

    private val avatarCache = ConcurrentHashMap<String, Bitmap>()
    private val defaultAvatarCache = ConcurrentHashMap<String, Bitmap>()
    /**
     * A single worker serialises renders, so two payloads for the same conversation never post
     * concurrently.
     */
    private val executor = Executors.newSingleThreadExecutor(NotificationThreadFactory())

    @JvmStatic
    fun createThread(runnable: Runnable): Thread =
        Thread(runnable, "lumora-chat-notifications").apply {
            // As a daemon, the thread does not keep the JVM alive on its own.
            isDaemon = true
        }

    fun showAsync(
        context: Context,
        payloadJson: String,
        onPosted: (Boolean) -> Unit = {},
        onComplete: (Boolean) -> Unit = {},
    ) {
        // A malformed payload fires both callbacks with false so that callers always receive an
        // outcome.
        val payload = runCatching {
            ChatNotificationPayload.fromJson(JSONObject(payloadJson))
        }.getOrElse { error ->
            Log.w(tag, "Chat payload parse failed", error)
            onPosted(false)
            onComplete(false)
            return
        }
        showAsync(context, payload, onPosted, onComplete)
    }

    fun showAsync(
        context: Context,
        payload: ChatNotificationPayload,
        onPosted: (Boolean) -> Unit = {},
        onComplete: (Boolean) -> Unit = {},
    ) {
        executor.execute(
            MultiTaskRunnable(context, payload, Observer(onPosted), Observer(onComplete), 0),
        )
    }

    @JvmStatic
    fun showNotification(
        context: Context,
        payload: ChatNotificationPayload,
        onPosted: Observer<Boolean>,
        onComplete: Observer<Boolean>,
    ) {
        // Bridges the `Observer` callbacks to plain lambdas so that `runRender` can treat both
        // entry paths the same way.
        runRender(context, payload, { onPosted(it) }, { onComplete(it) })
    }

    private fun runRender(
        context: Context,
        payload: ChatNotificationPayload,
        onPosted: (Boolean) -> Unit,
        onComplete: (Boolean) -> Unit,
    ) {
        // Any exception thrown inside `render` becomes a false result on both callbacks. If
        // `onPosted` had already fired with true, it is called a second time with false.
        runCatching { render(context, payload, onPosted, onComplete) }
            .onFailure { error ->
                Log.w(tag, "Async chat notification render failed", error)
                onPosted(false)
                onComplete(false)
            }
    }

    fun cancel(
        context: Context,
        conversationId: String,
    ) {
        // A blank or whitespace-only id is ignored, because no notification could have been posted
        // under it.
        val id = conversationId.trim().takeIf { it.isNotEmpty() } ?: return
        val notificationId = ChatNotificationIds.forConversation(id)
        // The null tag matches the untagged `notify` call in `postChatNotification`; a tagged
        // cancel would miss that notification.
        NotificationManagerCompat.from(context).cancel(null, notificationId)
    }

    private fun render(
        context: Context,
        payload: ChatNotificationPayload,
        onPosted: (Boolean) -> Unit,
        onComplete: (Boolean) -> Unit,
    ) {
        if (!payload.canRender || !notificationsAllowed(context)) {
            onPosted(false)
            onComplete(false)
            return
        }
        // A payload the ledger has already seen counts as a success without posting again, so
        // duplicate pushes do not re-alert.
        if (ChatPushDisplayLedger.hasHandled(context, payload)) {
            onPosted(true)
            onComplete(true)
            return
        }
        ensureChannel(context)

        // The conversation id is checked only after the channel is ensured. It is required because
        // the notification id is derived from it.
        val conversationId = payload.conversationId ?: run {
            onPosted(false)
            onComplete(false)
            return
        }
        val notificationId = ChatNotificationIds.forConversation(conversationId)
        val messages = payload.visibleMessages
        val urls = distinctAvatarUrls(payload, messages)
        val avatars = mutableMapOf<String, Bitmap>()
        // Only cache lookups run here, with no network access, so the first post is not delayed by
        // downloads.
        for (url in urls) {
            cachedAvatarBitmap(context, url)?.let { avatars[url] = it }
        }

        val initialPosted = postChatNotification(
            context = context,
            payload = payload,
            messages = messages,
            notificationId = notificationId,
            avatars = avatars,
            imagesPending = false,
        )
        // The payload is marked handled only after a successful first post, so a failed post can
        // be retried by a later duplicate push.
        if (initialPosted) {
            ChatPushDisplayLedger.markHandled(context, payload)
        }
        onPosted(initialPosted)
        // `onPosted` reports the first post alone, while `onComplete` waits for the optional image
        // update.
        if (!initialPosted) {
            onComplete(false)
            return
        }

        val missingUrls = urls.filter { it !in avatars }
        if (missingUrls.isEmpty()) {
            onComplete(true)
            return
        }

        // This blocks the single render thread for up to `avatarFetchDeadlineMs`, which delays any
        // queued renders.
        val fetched = fetchAvatarsWithDeadline(context, missingUrls)
        if (fetched.isEmpty()) {
            onComplete(true)
            return
        }
        avatars.putAll(fetched)
        // The repost uses the same id and `imagesPending = true`, so it replaces the shown
        // notification through `setOnlyAlertOnce` without sounding again.
        val updatedPosted = postChatNotification(
            context = context,
            payload = payload,
            messages = messages,
            notificationId = notificationId,
            avatars = avatars,
            imagesPending = true,
        )
        onComplete(updatedPosted)
    }

    private fun fetchAvatarsWithDeadline(
        context: Context,
        urls: List<String>,
    ): Map<String, Bitmap> {
        if (urls.isEmpty()) return emptyMap()
        // There are at most four download threads. For example, six URLs share four threads, while
        // two URLs get two.
        val fetchPool = Executors.newFixedThreadPool(minOf(urls.size, 4))
        return try {
            val futures = urls.map { url ->
                url to fetchPool.submit(MultiTaskCallable(0, context, url))
            }
            // Every future is waited on against this one deadline, in list order. If the first
            // download takes 5,000 ms, the second may wait only the remaining 1,500 ms.
            val deadline = System.currentTimeMillis() + avatarFetchDeadlineMs
            buildMap {
                for ((url, future) in futures) {
                    val remaining = deadline - System.currentTimeMillis()
                    // Once the budget is spent, the remaining futures are cancelled instead of
                    // awaited.
                    if (remaining <= 0L) {
                        future.cancel(true)
                        continue
                    }
                    // A timeout, an exception or a null result all become null, so that URL is
                    // simply left out of the returned map.
                    val bitmap = runCatching { future.get(remaining, TimeUnit.MILLISECONDS) as Bitmap? }.getOrNull()
                    if (bitmap != null) {
                        put(url, bitmap)
                    }
                }
            }
        } finally {
            // `shutdownNow` interrupts any downloads still running after a timeout, so no worker
            // outlives the call.
            fetchPool.shutdownNow()
        }
    }

    private fun postChatNotification(
        context: Context,
        payload: ChatNotificationPayload,
        messages: List<ChatMessageLine>,
        notificationId: Int,
        avatars: Map<String, Bitmap>,
        imagesPending: Boolean,
    ): Boolean {
        val gender = latestGender(payload, messages)
        val latestAvatarUrl = latestAvatarUrl(payload, messages)
        // If the latest sender's avatar is not yet available, a gender-based default is used. The
        // icon is null only if that default also fails to decode.
        val largeIcon = latestAvatarUrl?.let { avatars[it] } ?: defaultAvatarBitmap(context, gender)
        val style = buildStyle(context, payload, messages, avatars)
        // Using the notification id as the request code gives each conversation its own
        // `PendingIntent`. `FLAG_UPDATE_CURRENT` replaces the extras with the newest payload each
        // time.
        val openIntent = PendingIntent.getActivity(
            context,
            notificationId,
            Intent(context, MainActivity::class.java)
                .setAction(NativeNotificationBridge.actionNotificationTap)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(NativeNotificationBridge.extraPayloadJson, payload.raw.toString()),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(accentColor)
            .setContentTitle(payload.collapsedTitle)
            .setContentText(payload.collapsedBody)
            .setStyle(style)
            .setContentIntent(openIntent)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOnlyAlertOnce(imagesPending)
            .setShowWhen(true)
            .setWhen(timestampMillis(payload.messageCreatedAt ?: payload.updatedAt ?: payload.createdAt))
            .apply {
                if (largeIcon != null) {
                    setLargeIcon(largeIcon)
                }
            }
            .build()
        // `notify` can throw, for example when posting is refused. Such errors are logged and
        // reported as false instead of being raised.
        return runCatching {
            NotificationManagerCompat.from(context).notify(notificationId, notification)
            true
        }.getOrElse { error ->
            Log.w(tag, "Chat notification post failed", error)
            false
        }
    }

    private fun buildStyle(
        context: Context,
        payload: ChatNotificationPayload,
        messages: List<ChatMessageLine>,
        avatars: Map<String, Bitmap>,
    ): NotificationCompat.MessagingStyle {
        val self = Person.Builder().setName("Lumora").build()
        val style = NotificationCompat.MessagingStyle(self)
        // Only group chats get a conversation title. In one-to-one chats the collapsed title
        // serves as the sender name.
        if (payload.isGroup) {
            style.setConversationTitle(payload.collapsedTitle)
            style.setGroupConversation(true)
        }
        val styleMessages = mutableListOf<NotificationCompat.MessagingStyle.Message>()
        messages.forEach { message ->
            val senderName = if (payload.isGroup) {
                // In a group, a blank sender name falls back to the payload's latest sender, then
                // to the collapsed title.
                message.senderDisplayName?.trim()?.takeIf { it.isNotEmpty() }
                    ?: payload.latestSenderName
                    ?: payload.collapsedTitle
            } else {
                payload.collapsedTitle
            }
            val senderUrl = senderAvatarUrl(payload, message)
            val senderAvatar = senderUrl?.let { avatars[it] }
                ?: defaultAvatarBitmap(context, clean(message.senderGender) ?: payload.senderGender)
            val person = Person.Builder()
                .setName(senderName)
                .setIcon(senderAvatar?.let(IconCompat::createWithBitmap))
                .build()
            styleMessages += NotificationCompat.MessagingStyle.Message(
                message.preview.orEmpty(),
                timestampMillis(message.createdAt ?: payload.messageCreatedAt ?: payload.updatedAt ?: payload.createdAt),
                person,
            )
            // The list keeps only the newest 25 messages. With 30 input messages, the first five
            // are dropped and messages 6 to 30 remain.
            if (styleMessages.size > 25) {
                styleMessages.removeAt(0)
            }
        }
        styleMessages.forEach(style::addMessage)
        return style
    }

    private fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // An existing channel is left untouched, so its name and importance are set only the first
        // time.
        if (manager.getNotificationChannel(channelId) != null) return
        manager.createNotificationChannel(
            NotificationChannel(channelId, "پیام\u200cها", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "نوتیفیکیشن\u200cهای پیام\u200cهای گفتگو"
                enableVibration(true)
            },
        )
    }

    private fun notificationsAllowed(context: Context): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        // Before Android 13 there is no runtime notification permission, so the app-level enabled
        // flag alone decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun distinctAvatarUrls(
        payload: ChatNotificationPayload,
        messages: List<ChatMessageLine>,
    ): List<String> = linkedSetOf<String>().apply {
        latestAvatarUrl(payload, messages)?.let(::add)
        messages.forEach { message -> senderAvatarUrl(payload, message)?.let(::add) }
    }.toList()

    private fun latestAvatarUrl(payload: ChatNotificationPayload, messages: List<ChatMessageLine>): String? {
        // The payload's `latestMessage` takes priority over the last visible message. Then the
        // payload-level URL is tried, then the newest message that has one.
        val fromLatest = clean((payload.latestMessage ?: messages.lastOrNull())?.senderAvatarUrl)
        if (fromLatest != null) return fromLatest
        return clean(payload.senderAvatarUrl) ?: messages.asReversed().firstNotNullOfOrNull { clean(it.senderAvatarUrl) }
    }

    private fun latestGender(payload: ChatNotificationPayload, messages: List<ChatMessageLine>): String? {
        val fromLatest = clean((payload.latestMessage ?: messages.lastOrNull())?.senderGender)
        if (fromLatest != null) return fromLatest
        return clean(payload.senderGender) ?: messages.asReversed().firstNotNullOfOrNull { clean(it.senderGender) }
    }

    /**
     * A message without its own avatar URL inherits the payload-level URL.
     */
    private fun senderAvatarUrl(payload: ChatNotificationPayload, message: ChatMessageLine): String? =
        clean(message.senderAvatarUrl) ?: clean(payload.senderAvatarUrl)

    private fun clean(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

    private fun timestampMillis(value: String?): Long {
        val now = System.currentTimeMillis()
        // Blank or unparseable text, including text that `Instant.parse` rejects, yields the
        // current time instead of failing.
        val parsed = value?.trim()?.takeIf { it.isNotEmpty() }?.let { isoString ->
            runCatching { Instant.parse(isoString).toEpochMilli() }.getOrNull()
        }
        return parsed ?: now
    }

    private fun defaultAvatarBitmap(
        context: Context,
        gender: String?,
    ): Bitmap? {
        // Only "female" (case-insensitive) selects the female art. Null, blank or any other value
        // maps to male.
        val key = when (gender?.trim()?.lowercase(Locale.ROOT)) {
            "female" -> "female"
            else -> "male"
        }
        defaultAvatarCache[key]?.let { return it }
        val resId = when (key) {
            "female" -> R.drawable.default_avatar_female
            else -> R.drawable.default_avatar_male
        }
        // A failed decode is not cached, so the next call tries again.
        return runCatching {
            val bitmap = BitmapFactory.decodeResource(context.resources, resId)
                ?: return@runCatching null
            val scaled = Bitmap.createScaledBitmap(bitmap, largeIconSizePx, largeIconSizePx, true)
            defaultAvatarCache[key] = scaled
            scaled
        }.getOrElse { error ->
            Log.w(tag, "Default avatar decode failed", error)
            null
        }
    }

    private fun cachedAvatarBitmap(
        context: Context,
        url: String?,
    ): Bitmap? {
        val cleanUrl = clean(url) ?: return null
        labAvatarBitmap(cleanUrl)?.let { return it }
        avatarCache[cleanUrl]?.let { return it }
        val file = diskCacheFile(context, cleanUrl)
        // On a disk hit, the bitmap is promoted into memory and the file's modified time is
        // refreshed. This makes the oldest-first eviction in `enforceDiskCap` behave as
        // least-recently-used.
        if (file.exists()) {
            runCatching { BitmapFactory.decodeFile(file.path) }.getOrNull()?.let { bitmap ->
                putMemory(cleanUrl, bitmap)
                file.setLastModified(System.currentTimeMillis())
                return bitmap
            }
        }
        // This lookup never downloads. A miss leaves the URL to `fetchAvatarsWithDeadline`.
        return null
    }

    @JvmStatic
    fun load(context: Context, url: String): Bitmap? = downloadAndCache(context, url)

    private fun downloadAndCache(
        context: Context,
        url: String?,
    ): Bitmap? {
        val cleanUrl = clean(url) ?: return null
        labAvatarBitmap(cleanUrl)?.let { return it }
        var connection: HttpURLConnection? = null
        return runCatching {
            // A URL whose connection is not HTTP(S), such as a file URL, yields null with nothing
            // logged.
            connection = (URL(cleanUrl).openConnection() as? HttpURLConnection) ?: return@runCatching null
            val conn = checkNotNull(connection)
            conn.connectTimeout = avatarConnectTimeoutMs
            conn.readTimeout = avatarReadTimeoutMs
            conn.instanceFollowRedirects = true
            conn.useCaches = true
            val raw = conn.inputStream.use(BitmapFactory::decodeStream) ?: return@runCatching null
            // The image is stretched to a 128×128 square whatever its aspect ratio, so every
            // cached avatar has the same size.
            val scaled = Bitmap.createScaledBitmap(raw, largeIconSizePx, largeIconSizePx, true)
            putMemory(cleanUrl, scaled)
            writeDisk(context, cleanUrl, scaled)
            scaled
        }.onFailure { error ->
            Log.w(tag, "Avatar fetch failed url=$cleanUrl", error)
        }.getOrNull().also {
            // `disconnect` runs on success, failure and null alike, because `also` follows
            // `getOrNull`.
            connection?.disconnect()
        }
    }

    private fun putMemory(url: String, bitmap: Bitmap) {
        // When the cache reaches 40 entries, it is emptied completely rather than evicting just
        // one entry, which keeps the map bounded without tracking order.
        if (avatarCache.size >= maxAvatarCacheEntries) {
            avatarCache.clear()
        }
        avatarCache[url] = bitmap
    }

    private fun labAvatarBitmap(url: String): Bitmap? {
        return null
    }

    private fun diskCacheFile(
        context: Context,
        url: String,
    ): File {
        val dir = File(context.cacheDir, diskCacheDirName)
        // Naming each file by the SHA-256 hex of its URL gives a fixed 64-character filename
        // whatever characters the URL contains.
        return File(dir, hashUrl(url))
    }

    private fun hashUrl(url: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        // `%02x` formats each signed byte as two unsigned hex digits, so 32 digest bytes become 64
        // characters.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private fun writeDisk(
        context: Context,
        url: String,
        bitmap: Bitmap,
    ) {
        // Write failures are swallowed. The avatar still sits in the memory cache.
        runCatching {
            val file = diskCacheFile(context, url)
            file.parentFile?.mkdirs()
            // PNG is lossless, so the quality argument of 100 has no effect here.
            FileOutputStream(file).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            }
            enforceDiskCap(file.parentFile)
        }
    }

    private fun enforceDiskCap(dir: File?) {
        dir ?: return
        val files = dir.listFiles() ?: return
        // Eviction runs only above the cap. With 55 files, the 5 with the oldest modified times
        // are deleted, and the file just written survives because it is the newest.
        if (files.size <= maxDiskCacheEntries) return
        files
            .sortedBy { file -> file.lastModified() }
            .take(files.size - maxDiskCacheEntries)
            .forEach { file -> file.delete() }
    }
}
