package ai.telterio.app.assistant.adapters

/** 适配器输出的可序列化上下文。 */
data class ContextSnapshot(
    val sourceApp: String,
    val adapterVersion: String,
    val messages: List<ChatMessage>,
    /** 输入框当前已有草稿（可选）。 */
    val inputDraft: String? = null,
    val capturedAt: Long = System.currentTimeMillis(),
) {
    /** 序列化成 JSON；空白的引用与草稿字段省略。 */
    fun toJson(): String {
        // Hand-built JSON: strings pass through jsonEscape, while order and capturedAt are written
        // as bare numbers.
        val messagesJson = messages.joinToString(",") { m ->
            val quoted = m.quotedText?.takeIf { it.isNotBlank() }
                ?.let { ",\"quotedText\":\"${it.jsonEscape()}\"" }.orEmpty()
            """{"order":${m.order},"sender":"${m.sender.wireValue}","text":"${m.text.jsonEscape()}"$quoted}"""
        }
        // Blank drafts are dropped, e.g. "   " emits no inputDraft key.
        val draft = inputDraft?.takeIf { it.isNotBlank() }
            ?.let { ""","inputDraft":"${it.jsonEscape()}"""" }.orEmpty()
        return """{"sourceApp":"${sourceApp.jsonEscape()}","adapterVersion":"${adapterVersion.jsonEscape()}","capturedAt":$capturedAt,"messages":[${messagesJson}]$draft}"""
    }
}

/**
 * Escapes quote, backslash, newline, carriage return and tab; other control characters become
 * \u escapes.
 */
fun String.jsonEscape(): String = buildString {
    for (ch in this@jsonEscape) {
        when (ch) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            in '\u0000'..'\u001f' -> append("\\u%04x".format(ch.code))
            else -> append(ch)
        }
    }
}
