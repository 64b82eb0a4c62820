/*
 * Checks the rules the assistant's jobs rest on: the panel state reducer, parsing of the
 * suggestion reply, how SuggestionClient maps HTTP outcomes, how the generic adapter and
 * TelegramAdapter read a UiNode tree, how BallPositionStore saves and parses positions, and how
 * ContextSnapshot writes JSON. Replies are built by body(), and HTTP goes through a connection
 * factory handed to SuggestionClient, so no network is used.
 */
package ai.telterio.app.assistant

import ai.telterio.app.assistant.adapters.ChatMessage
import ai.telterio.app.assistant.adapters.ContextSnapshot
import ai.telterio.app.assistant.adapters.GenericScreenAdapter
import ai.telterio.app.assistant.adapters.MessageSender
import ai.telterio.app.assistant.adapters.NodeBounds
import ai.telterio.app.assistant.adapters.TelegramAdapter
import ai.telterio.app.assistant.adapters.UiNode
import ai.telterio.app.assistant.overlay.BallPosition
import ai.telterio.app.assistant.overlay.BallPositionStore
import ai.telterio.app.assistant.overlay.SuggestionItem
import ai.telterio.app.assistant.overlay.SuggestionPanelEvent as Event
import ai.telterio.app.assistant.overlay.SuggestionPanelState as State
import ai.telterio.app.assistant.overlay.reduce
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the assistant jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class AssistantRulesTest {
    /**
     * One item per direction, each with the text "t-" followed by its direction; a valid reply has
     * each direction exactly once.
     */
    private val three = listOf("discover_needs", "answer_objection", "advance_next_step").map { SuggestionItem(it, "t-$it") }
    /**
     * Values are inserted without escaping, so test texts must not contain quotes or backslashes.
     */
    private fun body(vararg items: Pair<String, String>) = """{"data":{"kind":"suggestions","suggestions":[""" +
        items.joinToString(",") { """{"direction":"${it.first}","text":"${it.second}"}""" } + "]}}"
    private val threeBody = body(*three.map { it.direction to it.text }.toTypedArray())

    /**
     * Blocked ignores a generate request, Failed retries into Generating, a closed gate blocks
     * even Ready, and Idle drops late results and failures.
     */
    @Test fun panelReducer() {
        val blocked = State.Blocked(AssistantBlockingReason.SIGNED_OUT)
        assertEquals(blocked, blocked.reduce(Event.GenerateRequested))
        assertEquals(State.Generating, State.Failed("x").reduce(Event.GenerateRequested))
        assertEquals(blocked, State.Ready(three).reduce(Event.GateClosed(AssistantBlockingReason.SIGNED_OUT)))
        // An empty context read ends in NoContext with a fixed message, while a read with messages
        // stays in Generating.
        assertEquals(State.NoContext("暂时无法读取当前对话"), State.Generating.reduce(Event.ContextRead(emptyList())))
        val message = ChatMessage(0, MessageSender.CUSTOMER, "hi")
        assertEquals(State.Generating, State.Generating.reduce(Event.ContextRead(listOf(message))))
        assertEquals(State.Ready(three), State.Generating.reduce(Event.SuggestionsReceived(three)))
        // Two items share discover_needs and one direction is missing, so this reply fails instead
        // of becoming Ready.
        val twoKinds = three.take(2) + three[0].copy(text = "other")
        assertTrue(State.Generating.reduce(Event.SuggestionsReceived(twoKinds)) is State.Failed)
        assertEquals(State.Idle, State.Idle.reduce(Event.SuggestionsReceived(three)))
        assertEquals(State.Idle, State.Idle.reduce(Event.GenerationFailed("x")))
        assertEquals(State.NoContext("r"), State.Generating.reduce(Event.NeedsMoreContext("r")))
    }

    @Test fun suggestionResponse() {
        assertEquals(SuggestionResult.Ready(three), parseSuggestionResponse(threeBody))
        // Failures, in order: a repeated direction, a blank text, only two items, another kind, an
        // error object, HTML and an empty body.
        val failures = listOf(
            body("discover_needs" to "a", "discover_needs" to "b", "advance_next_step" to "c"),
            body("discover_needs" to "a", "answer_objection" to " ", "advance_next_step" to "c"),
            body("discover_needs" to "a", "answer_objection" to "b"),
            """{"data":{"kind":"other"}}""", """{"error":{}}""", "<html>", "",
        )
        failures.forEach { assertTrue(it, parseSuggestionResponse(it) is SuggestionResult.Failed) }
        // An empty reason is replaced by the default no-context message, while a non-empty reason
        // is kept as given.
        assertEquals(SuggestionResult.NeedsMoreContext("暂时无法读取当前对话"),
            parseSuggestionResponse("""{"data":{"kind":"needs_more_context","reason":""}}"""))
        assertEquals(SuggestionResult.NeedsMoreContext("只有我方消息"),
            parseSuggestionResponse("""{"data":{"kind":"needs_more_context","reason":"只有我方消息"}}"""))
    }

    /**
     * Covers each outcome of suggest: a blank cookie, 401, another error status, bad JSON, success
     * and a thrown IOException.
     */
    @Test fun suggestionClientStatusMapping() {
        val snapshot = ContextSnapshot("com.x", "v", listOf(ChatMessage(0, MessageSender.CUSTOMER, "hi")))
        val sent = ByteArrayOutputStream()
        // Filled by setRequestProperty, so the test can check that the session goes out as the
        // Cookie header.
        var cookie: String? = null
        // The factory receives the URL and returns the connection SuggestionClient uses; the same
        // reply is served from both the input and the error stream.
        fun client(code: Int, reply: String) = SuggestionClient("", "sid=1") { url ->
            object : HttpURLConnection(url) {
                override fun getResponseCode() = code
                override fun getOutputStream() = sent
                override fun getInputStream() = ByteArrayInputStream(reply.toByteArray())
                override fun getErrorStream() = ByteArrayInputStream(reply.toByteArray())
                override fun setRequestProperty(key: String, value: String) { if (key == "Cookie") cookie = value }
                override fun connect() = Unit
                override fun disconnect() = Unit
                override fun usingProxy() = false
            }
        }
        // A blank cookie counts as signed out, and the factory throws if it is called, so this
        // also asserts that no request is made.
        val none = SuggestionClient("", " ") { error("no request when signed out") }
        assertEquals(SuggestionResult.Unauthorized, none.suggest(snapshot))
        assertEquals(SuggestionResult.Unauthorized, client(401, "").suggest(snapshot))
        // Any status other than 200 or 401 fails with a message naming the code.
        assertEquals(SuggestionResult.Failed("话术建议服务返回 500"), client(500, body()).suggest(snapshot))
        assertTrue(client(200, "not json").suggest(snapshot) is SuggestionResult.Failed)
        assertEquals(SuggestionResult.Ready(three), client(200, threeBody).suggest(snapshot))
        assertEquals("sid=1", cookie)
        // The request body ends with the snapshot's JSON.
        assertTrue(sent.toString().endsWith(snapshot.toJson()))
        val failing = SuggestionClient("", "sid=1") { throw java.io.IOException("refused") }
        // An exception from the factory becomes Failed with the exception's message.
        assertEquals(SuggestionResult.Failed("refused"), failing.suggest(snapshot))
    }

    /**
     * Each leaf is 400 wide and 60 high, starting at the given left and top.
     */
    private fun leaf(text: String?, top: Int, left: Int = 40, id: String? = null, desc: String? = null, edit: Boolean = false) =
        UiNode(viewId = id, text = text, contentDescription = desc, isEditable = edit,
            bounds = NodeBounds(left, top, left + 400, top + 60))

    @Test fun genericAdapterReading() {
        val adapter = GenericScreenAdapter("com.x")
        val screen = UiNode(bounds = NodeBounds(0, 0, 1080, 2000), children = listOf(
            leaf("status bar", 0),
            leaf("later", 600),
            UiNode(bounds = NodeBounds(0, 100, 1080, 500), children = listOf(leaf("first", 300, left = 500), leaf("earlier", 300))),
            leaf("12:30", 400),
            leaf("x", 450),
            leaf("199.00", 500),
            leaf("2024-03-05 09:30", 550),
            leaf(null, 700, desc = "from description"),
            leaf("later", 800),
            leaf("nav bar", 1950),
            leaf("", 1500, edit = true),
            UiNode(isEditable = true, bounds = NodeBounds(0, 1600, 1080, 1700)),
        ))
        val snapshot = adapter.readSnapshot(screen)!!
        // Sorted by top, then left: earlier (300,40), first (300,500), 199.00 (500), later (600),
        // from description (700). The second later at 800 is dropped as a repeat, and the bar,
        // time, single-letter, date and editable nodes are left out.
        assertEquals(listOf("earlier", "first", "199.00", "later", "from description"), snapshot.messages.map { it.text })
        assertEquals(listOf(0, 1, 2, 3, 4), snapshot.messages.map { it.order })
        assertTrue(snapshot.messages.all { it.sender == MessageSender.UNKNOWN })
        // Of the two editable nodes, the one at top 1600 is returned, not the one at 1500.
        assertEquals(1600, adapter.findInputField(screen)!!.bounds.top)
        // A single message gives no snapshot, and neither does a screen with zero-size bounds.
        assertNull(adapter.readSnapshot(screen.copy(children = listOf(leaf("only one", 300)))))
        assertNull(adapter.readSnapshot(screen.copy(bounds = NodeBounds())))
    }

    @Test fun telegramAdapterReading() {
        val id = { name: String -> "org.telegram.messenger:id/$name" }
        fun bubble(text: String?, vararg extra: UiNode) = UiNode(children = listOf(leaf(text, 0, id = id("chat_message_text"))) + extra)
        // Twenty-two bubbles, one of them with no text. The first is also dropped, leaving the
        // last 20, which start at ours.
        val bubbles = listOf(bubble("first"), bubble(null),
            bubble(" ours ", leaf("quoted", 0, id = id("chat_reply_text")), leaf(null, 0, desc = "delivered ✓")),
            bubble("status", leaf(null, 0, id = id("chat_message_status")))) + (1..18).map { bubble("m$it") }
        val input = leaf(" draft ", 0, id = id("chat_edit_text"), edit = true)
        val screen = UiNode(children = listOf(UiNode(viewId = id("chat_list_view"), children = bubbles),
            leaf("fake", 0, id = id("chat_edit_text")), input))
        val adapter = TelegramAdapter()
        val snapshot = adapter.readSnapshot(screen)!!
        assertEquals(20, snapshot.messages.size)
        assertEquals((0 until 20).toList(), snapshot.messages.map { it.order })
        assertEquals(listOf("ours", "status", "m1"), snapshot.messages.take(3).map { it.text })
        // Bubbles with a delivered description or a chat_message_status node are SELF; m1 has
        // neither and is CUSTOMER.
        assertEquals(listOf(MessageSender.SELF, MessageSender.SELF, MessageSender.CUSTOMER), snapshot.messages.take(3).map { it.sender })
        assertEquals("quoted", snapshot.messages[0].quotedText)
        // Message text is trimmed, but the draft keeps its spaces.
        assertEquals(" draft ", snapshot.inputDraft)
        // The non-editable node with the same id is skipped in favour of the editable composer.
        assertEquals(input, adapter.findInputField(screen))
        // Without chat_list_view there is no snapshot.
        assertNull(adapter.readSnapshot(screen.copy(children = listOf(input))))
        // viewIdName is the part after ":id/" and is null when that part is empty; an id without
        // the separator comes back whole.
        assertNull(UiNode(viewId = "pkg:id/").viewIdName)
        assertEquals("plain", UiNode(viewId = "plain").viewIdName)
    }

    /**
     * A position is saved as "x,y" under assistant_ball_pos_ plus the key. Three fields, a
     * non-number or an empty string all fall back to the default (1,2), as does an unknown key.
     */
    @Test fun ballPositionStoreParsing() {
        val saved = mutableMapOf<String, String>()
        val store = BallPositionStore(saved::get, { k, v -> saved[k] = v }, BallPosition(1, 2))
        store.remember("a", BallPosition(40, -8))
        assertEquals(mapOf("assistant_ball_pos_a" to "40,-8"), saved)
        assertEquals(BallPosition(40, -8), store.positionFor("a"))
        for (raw in listOf("1,2,3", "12,abc", "")) {
            saved["assistant_ball_pos_b"] = raw
            assertEquals(raw, BallPosition(1, 2), store.positionFor("b"))
        }
        assertEquals(BallPosition(1, 2), store.positionFor("unknown"))
    }

    @Test fun snapshotJsonEscaping() {
        val messages = listOf(
            ChatMessage(0, MessageSender.CUSTOMER, "say \"hi\"\\\n\tok\r", quotedText = " "),
            ChatMessage(1, MessageSender.SELF, "a", quotedText = "q\""),
        )
        // Quotes, backslashes, newlines, tabs and carriage returns are escaped. A blank quotedText
        // and a blank inputDraft are left out, and a missing sender label never appears because
        // both senders are given.
        assertEquals("""{"sourceApp":"p\"","adapterVersion":"v","capturedAt":5,"messages":[""" +
            """{"order":0,"sender":"customer","text":"say \"hi\"\\\n\tok\r"},""" +
            """{"order":1,"sender":"self","text":"a","quotedText":"q\""}]}""",
            ContextSnapshot("p\"", "v", messages, inputDraft = "  ", capturedAt = 5).toJson())
        // A non-blank draft is written, escaped, after the messages array.
        assertTrue(ContextSnapshot("p", "v", emptyList(), inputDraft = "d\n").toJson().endsWith(""""messages":[],"inputDraft":"d\n"}"""))
    }
}
