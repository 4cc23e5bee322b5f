/*
 * Pins the rules by which ChatNotificationPayload.fromJson reads push data: field sources, which
 * payloads may render, how recent messages become visible lines, and the collapsed title and body.
 * It also checks ChatNotificationIds hashing and the fingerprints and bound of
 * ChatPushDisplayLedger. Nested objects may arrive either as objects or as JSON text, and both
 * forms are covered. Robolectric supplies the application the ledger stores into.
 */
package com.talretix.player.notifications

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatPayloadRulesTest {
    private fun parse(json: String) = ChatNotificationPayload.fromJson(JSONObject(json))

    @Test
    fun paramsWinOverReferencesWhichMayArriveAsJsonText() {
        // Here references comes as JSON text, and the numeric id becomes "42". A referenceType of
        // conversation supplies the conversation id. The group flag, title and sender come from
        // references, and the gender is trimmed.
        val fromReferences = parse(
            """{"type":"new_message","id":42,"referenceType":"conversation","referenceId":"r1",
               "references":"{\"actor\":{\"username\":\"ali\"},\"conversation\":{\"type\":\"group\",\"name\":\"Team\"}}",
               "params":{"senderGender":" female "}}""",
        )
        assertEquals("42", fromReferences.notificationId)
        assertEquals("r1", fromReferences.conversationId)
        assertTrue(fromReferences.isGroup)
        assertEquals("Team", fromReferences.conversationTitle)
        assertEquals("ali", fromReferences.senderDisplayName)
        assertEquals("female", fromReferences.senderGender)

        // Fields in params, even when sent as JSON text, take precedence over references. A
        // referenceType other than conversation gives no conversation id.
        val fromParams = parse(
            """{"referenceType":"conversation","referenceId":"r1","references":{"conversation":{"title":"R"}},
               "params":"{\"conversationId\":\"p1\",\"conversationTitle\":\"P\"}"}""",
        )
        assertEquals("p1", fromParams.conversationId)
        assertEquals("P", fromParams.conversationTitle)
        assertNull(parse("""{"referenceType":"user","referenceId":"r1"}""").conversationId)
    }

    @Test
    fun onlyNonSilentNewMessagesWithAConversationRender() {
        val conversation = """"params":{"conversationId":"c"}"""
        // "TRUE" counts as silent whatever its case. An unrecognised "maybe" falls through to the
        // flags text. An explicit false at the top level overrides a silent flag.
        assertTrue(parse("""{"type":"new_message",$conversation}""").canRender)
        assertFalse(parse("""{"type":"new_message","silent":"TRUE",$conversation}""").canRender)
        assertFalse(parse("""{"type":"new_message","silent":"maybe","flags":"{\"silent\":true}",$conversation}""").canRender)
        assertTrue(parse("""{"type":"new_message","silent":false,"flags":{"silent":true},$conversation}""").canRender)
        assertFalse(parse("""{"type":"new_message","params":{"conversationId":" "}}""").canRender)
        assertFalse(parse("""{"type":"reaction",$conversation}""").canRender)
    }

    @Test
    fun groupLinesAndTexts() {
        // Mixes usable lines with a number, broken JSON text and a blank preview, all of which are
        // dropped. Lines sent as string entries are parsed, and messagePreview is read as the
        // preview.
        val recent = JSONArray().put(JSONObject("""{"id":"m1","preview":"p1","senderDisplayName":"S1"}"""))
            .put(42).put("{broken").put("""{"id":"m2","preview":" "}""")
        for (i in 3..7) recent.put("""{"id":"m$i","messagePreview":"p$i","senderDisplayName":"S$i"}""")
        val payload = ChatNotificationPayload.fromJson(
            JSONObject().put("params", JSONObject().put("conversationType", "group").put("messageId", "m3").put("recentMessages", recent)),
        )
        // Only m3 through m7 are shown. m3 is both the messageId and the first visible line, and
        // the collapsed group texts use its sender and preview.
        assertEquals(listOf("m3", "m4", "m5", "m6", "m7"), payload.visibleMessages.map { it.id })
        assertEquals("S3", payload.collapsedTitle)
        assertEquals("S3: p3", payload.collapsedBody)
    }

    @Test
    fun directChatWithoutLinesFallsBackToThePayload() {
        val payload = parse(
            """{"displayBody":"Body","displayTitle":"T","createdAt":"C","updatedAt":"U",
               "params":{"senderDisplayName":"Ann","messagePreview":"  ","recentMessages":"[]"}}""",
        )
        // With no usable line, one line is built from displayBody, timed by updatedAt in
        // preference to createdAt. The sender's name becomes the title.
        val line = payload.visibleMessages.single()
        assertEquals("Body", line.preview)
        assertEquals("U", line.createdAt)
        assertEquals("Ann", payload.collapsedTitle)
        assertEquals("Body", payload.collapsedBody)

        val empty = parse("""{"type":"new_message"}""")
        assertTrue(empty.visibleMessages.isEmpty())
        // With no data at all there are no lines, and fixed default texts are used.
        assertEquals("Streamlet", empty.collapsedTitle)
        assertEquals("پیام جدید", empty.collapsedBody)
    }

    @Test
    fun idsAndLedgerFingerprints() {
        // A conversation's id is the stable hash of "new_message:" plus its id. Long ids still
        // give a positive value, and an empty key gives 1.
        assertEquals(ChatNotificationIds.forConversation("c1"), ChatNotificationIds.stableNotificationId("new_message:c1"))
        assertTrue(ChatNotificationIds.forConversation("a-long-conversation-id-0123456789") > 0)
        assertEquals(1, ChatNotificationIds.stableNotificationId(""))

        val app = RuntimeEnvironment.getApplication()
        // A fingerprint is the id joined to updatedAt, which wins over createdAt, or to the
        // messageId.
        assertEquals("n1:U", ChatPushDisplayLedger.fingerprint(parse("""{"id":"n1","updatedAt":"U","createdAt":"C"}""")))
        assertEquals("n1:m", ChatPushDisplayLedger.fingerprint(parse("""{"id":"n1","params":{"messageId":"m"}}""")))
        val anonymous = parse("""{"type":"new_message"}""")
        ChatPushDisplayLedger.markHandled(app, anonymous)
        // A payload with no id has no fingerprint, so marking it handled records nothing.
        assertFalse(ChatPushDisplayLedger.hasHandled(app, anonymous))

        val first = parse("""{"id":"first"}""")
        ChatPushDisplayLedger.markHandled(app, first)
        assertTrue(ChatPushDisplayLedger.hasHandled(app, first))
        // The ledger is bounded: 200 later entries push out the oldest one, while recent entries
        // such as n1 stay.
        for (i in 1..200) ChatPushDisplayLedger.markHandled(app, parse("""{"id":"n$i"}"""))
        assertFalse(ChatPushDisplayLedger.hasHandled(app, first))
        assertTrue(ChatPushDisplayLedger.hasHandled(app, parse("""{"id":"n1"}""")))
    }
}
