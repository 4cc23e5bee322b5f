/*
 * Holds one chat message's id, sender details, preview text and creation time, all nullable.
 */
package com.talretix.player.notifications

data class ChatMessageLine(
    val id: String?,
    val senderUserId: String?,
    val senderDisplayName: String?,
    val senderAvatarUrl: String?,
    val senderGender: String?,
    val preview: String?,
    val createdAt: String?,
)
