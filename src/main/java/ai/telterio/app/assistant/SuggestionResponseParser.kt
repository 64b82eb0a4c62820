/*
 * Turns a suggestion-service JSON body into a SuggestionResult by reading its data object and
 * branching on data.kind.
 */
package ai.telterio.app.assistant

import ai.telterio.app.assistant.overlay.SuggestionItem

fun parseSuggestionResponse(body: String): SuggestionResult {
    // Unparseable JSON or a missing data field gives Failed.
    val data = parseJson(body)?.get("data") ?: return SuggestionResult.Failed("话术建议服务返回了无法识别的内容")
    return when (data.get("kind")?.asString) {
        "needs_more_context" -> SuggestionResult.NeedsMoreContext(data.get("reason")?.asString.orEmpty().ifBlank { "暂时无法读取当前对话" })
        "suggestions" -> {
            // Items with a missing or blank direction or text are dropped first, so four items
            // with one blank text still count as three.
            val suggestions = data.get("suggestions").orEmptyList().mapNotNull { item ->
                val direction = item.get("direction")?.asString?.takeIf(String::isNotBlank) ?: return@mapNotNull null
                val text = item.get("text")?.asString?.takeIf(String::isNotBlank) ?: return@mapNotNull null
                SuggestionItem(direction = direction, text = text)
            }
            // Exactly three suggestions, each with a distinct direction, are required.
            if (suggestions.size != EXPECTED_SUGGESTION_COUNT || suggestions.map { it.direction }.toSet().size != EXPECTED_SUGGESTION_COUNT) {
                SuggestionResult.Failed("AI 未返回三条方向互不相同的建议")
            } else {
                SuggestionResult.Ready(suggestions)
            }
        }
        else -> SuggestionResult.Failed("话术建议服务返回了无法识别的内容")
    }
}

private const val EXPECTED_SUGGESTION_COUNT = 3

private fun JsonValue?.orEmptyList(): List<JsonValue> = this?.asList ?: emptyList()
