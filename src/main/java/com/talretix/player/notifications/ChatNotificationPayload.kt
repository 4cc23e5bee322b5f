/*
 * Turns one chat notification JSON object into a flat set of nullable fields, then derives the
 * text a notification shows from them. fromJson reads most fields from params first and falls back
 * to references.actor, references.conversation or top-level keys. Nested objects, arrays and array
 * entries may also arrive as JSON-encoded strings. The computed properties then stack fallbacks:
 * latestMessage picks one recent line, latestPreview and latestSenderName fall back to
 * payload-level fields, and collapsedTitle and collapsedBody build the final strings from those.
 */
package com.talretix.player.notifications

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every text field is already trimmed, with blank text stored as null. raw keeps the object
 * exactly as passed to fromJson.
 */
data class ChatNotificationPayload(
    val raw: JSONObject,
    val notificationId: String?,
    val type: String?,
    val conversationId: String?,
    val conversationType: String?,
    val conversationTitle: String?,
    val senderDisplayName: String?,
    val senderAvatarUrl: String?,
    val senderGender: String?,
    val messageId: String?,
    val messagePreview: String?,
    val messageCreatedAt: String?,
    val displayTitle: String?,
    val displayBody: String?,
    val createdAt: String?,
    val updatedAt: String?,
    val isSilent: Boolean,
    val recentMessages: List<ChatMessageLine>
) {
    val isNewMessage: Boolean
        get() = type == "new_message"

    val isGroup: Boolean
        get() = conversationType == "group"

    /**
     * False when the payload is silent, its type is anything other than new_message, or it has no
     * conversation id.
     */
    val canRender: Boolean
        get() = isNewMessage && !isSilent && !conversationId.isNullOrBlank()

    // The line matching messageId, otherwise the newest line that has a preview.
    val latestMessage: ChatMessageLine?
        get() = recentMessages.firstOrNull { it.id != null && it.id == messageId }
            ?: recentMessages.lastOrNull { !it.preview.isNullOrBlank() }

    /**
     * clean runs on each step, so a line matched by id whose preview is only whitespace still
     * falls through to messagePreview and then displayBody.
     */
    val latestPreview: String?
        get() = latestMessage?.preview?.clean() ?: messagePreview.clean() ?: displayBody.clean()

    /**
     * Prefers the sender of the chosen recent line, so in a group the name follows the newest
     * message rather than the payload's sender.
     */
    val latestSenderName: String?
        get() = latestMessage?.senderDisplayName.clean() ?: senderDisplayName.clean()

    val visibleMessages: List<ChatMessageLine>
        get() {
            // Blank lines are dropped before the limit, so the newest 5 lines that have text are
            // kept, in array order (oldest to newest).
            val lines = recentMessages
                .filter { !it.preview.isNullOrBlank() }
                .takeLast(5)
            // A non-empty filtered list wins outright, and the payload-level preview is then not
            // added as an extra line.
            if (lines.isNotEmpty()) return lines

            // Without recent lines, build a single line from the payload itself.
            val preview = latestPreview ?: return emptyList()
            // The timestamp falls back from messageCreatedAt to updatedAt to createdAt, and
            // senderUserId stays null because the payload carries no such field.
            return listOf(
                ChatMessageLine(
                    id = messageId,
                    senderUserId = null,
                    senderDisplayName = senderDisplayName,
                    senderAvatarUrl = senderAvatarUrl,
                    senderGender = senderGender,
                    preview = preview,
                    createdAt = messageCreatedAt ?: updatedAt ?: createdAt
                )
            )
        }

    val collapsedTitle: String
        get() = if (isGroup) {
            // A group prefers the conversation title and a one-to-one chat prefers the sender
            // name. For example, a group with title Team and sender X gets Team, while a direct
            // chat with the same fields gets X.
            conversationTitle.clean() ?: displayTitle.clean() ?: latestSenderName.clean() ?: "Streamlet"
        } else {
            latestSenderName.clean() ?: conversationTitle.clean() ?: displayTitle.clean() ?: "Streamlet"
        }

    val collapsedBody: String
        get() {
            // Falls back to a fixed placeholder text when no preview exists.
            val preview = latestPreview ?: "پیام جدید"
            if (!isGroup) return preview
            val sender = latestSenderName
            // Only groups get a sender prefix, so sender X with preview hi gives X: hi in a group
            // and just hi in a direct chat.
            return if (!sender.isNullOrBlank()) "$sender: $preview" else preview
        }

    companion object {
        /**
         * Absent or unparseable sections become empty objects, so every later lookup simply yields
         * null instead of needing its own null check.
         */
        fun fromJson(raw: JSONObject): ChatNotificationPayload {
            val params = raw.objectValue("params") ?: JSONObject()
            val references = raw.objectValue("references") ?: JSONObject()
            val actor = references.objectValue("actor") ?: JSONObject()
            val conversation = references.objectValue("conversation") ?: JSONObject()
            val flags = raw.objectValue("flags") ?: JSONObject()

            // referenceId is used as the conversation id only when referenceType is conversation.
            // For silent, a top-level value takes precedence over flags, and a value that is
            // neither a boolean nor a true/false string counts as absent.
            return ChatNotificationPayload(
                raw = raw,
                notificationId = raw.textValue("notificationId") ?: raw.textValue("id"),
                type = raw.textValue("type"),
                conversationId = params.textValue("conversationId")
                    ?: if (raw.textValue("referenceType") == "conversation") raw.textValue("referenceId") else null,
                conversationType = params.textValue("conversationType") ?: conversation.textValue("type"),
                conversationTitle = params.textValue("conversationTitle")
                    ?: conversation.textValue("title")
                    ?: conversation.textValue("name"),
                senderDisplayName = params.textValue("senderDisplayName")
                    ?: actor.textValue("displayName")
                    ?: actor.textValue("username"),
                senderAvatarUrl = params.textValue("senderAvatarUrl") ?: actor.textValue("avatarUrl"),
                senderGender = params.textValue("senderGender") ?: actor.textValue("gender"),
                messageId = params.textValue("messageId"),
                messagePreview = params.textValue("messagePreview"),
                messageCreatedAt = params.textValue("messageCreatedAt"),
                displayTitle = raw.textValue("displayTitle"),
                displayBody = raw.textValue("displayBody"),
                createdAt = raw.textValue("createdAt"),
                updatedAt = raw.textValue("updatedAt"),
                isSilent = raw.boolValue("silent") ?: flags.boolValue("silent") ?: false,
                recentMessages = messagesFrom(params.arrayValue("recentMessages"))
            )
        }

        private fun messagesFrom(array: JSONArray?): List<ChatMessageLine> {
            // A missing or unparseable recentMessages gives an empty list, which visibleMessages
            // later replaces with a single line built from the payload.
            if (array == null) return emptyList()
            return buildList {
                for (index in 0 until array.length()) {
                    // Entries may be objects or JSON-encoded strings.
                    val message = when (val value = array.opt(index)) {
                        is JSONObject -> value
                        is String -> value.clean()?.let { runCatching { JSONObject(it) }.getOrNull() }
                        else -> null
                    } ?: continue
                    // Entries that are neither objects nor parseable strings are skipped, so list
                    // positions need not match array indexes.
                    add(
                        ChatMessageLine(
                            id = message.textValue("id"),
                            senderUserId = message.textValue("senderUserId"),
                            senderDisplayName = message.textValue("senderDisplayName"),
                            senderAvatarUrl = message.textValue("senderAvatarUrl"),
                            senderGender = message.textValue("senderGender"),
                            preview = message.textValue("preview") ?: message.textValue("messagePreview"),
                            createdAt = message.textValue("createdAt")
                        )
                    )
                }
            }
        }

        /**
         * Numbers and booleans come back as their string form, for example 42 as "42", while JSON
         * null and whitespace-only text become null.
         */
        private fun JSONObject.textValue(name: String): String? {
            val value = opt(name)
            return when {
                value == null || value == JSONObject.NULL -> null
                else -> value.toString().clean()
            }
        }

        /**
         * Only case-insensitive true or false strings are accepted, so a number such as 1 returns
         * null.
         */
        private fun JSONObject.boolValue(name: String): Boolean? {
            val value = opt(name)
            return when (value) {
                is Boolean -> value
                is String -> when (value.clean()?.lowercase()) {
                    "true" -> true
                    "false" -> false
                    else -> null
                }
                else -> null
            }
        }

        /**
         * A string that fails to parse as an object returns null, and the exception is swallowed.
         */
        private fun JSONObject.objectValue(name: String): JSONObject? {
            val value = opt(name)
            return when (value) {
                is JSONObject -> value
                is String -> value.clean()?.let { runCatching { JSONObject(it) }.getOrNull() }
                else -> null
            }
        }

        /**
         * Same string handling as objectValue, but for arrays.
         */
        private fun JSONObject.arrayValue(name: String): JSONArray? {
            val value = opt(name)
            return when (value) {
                is JSONArray -> value
                is String -> value.clean()?.let { runCatching { JSONArray(it) }.getOrNull() }
                else -> null
            }
        }

        /**
         * Trims the text and maps an empty result to null, so blank and missing values are treated
         * alike everywhere.
         */
        private fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
    }
}
