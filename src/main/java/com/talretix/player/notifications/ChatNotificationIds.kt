/*
 * Derives positive notification ids from strings with a 31-multiplier hash masked to 31 bits at
 * each step.
 */
package com.talretix.player.notifications

object ChatNotificationIds {
    fun forConversation(conversationId: String): Int =
        stableNotificationId("new_message:$conversationId")

    fun stableNotificationId(input: String): Int {
        var hash = 0
        for (ch in input) {
            hash = ((hash * 31) + ch.code) and 0x7fff_ffff
        }
        // A zero hash becomes 1, so an id is never zero.
        return hash.takeIf { it != 0 } ?: 1
    }
}
