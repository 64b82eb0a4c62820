package ai.telterio.app.assistant.overlay

/** One reply suggestion. */
data class SuggestionItem(
    val direction: String,
    val text: String,
)
