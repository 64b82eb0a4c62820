package ai.telterio.app.assistant.overlay

import ai.telterio.app.assistant.AssistantBlockingReason
import ai.telterio.app.assistant.adapters.ChatMessage

/**
 * Events flowing into the panel reducer. Each represents something the
 * world did to the panel.
 */
sealed interface SuggestionPanelEvent {
    /** A new round of suggestions was requested. */
    data object GenerateRequested : SuggestionPanelEvent

    /** Gate blocked the assistant. */
    data class GateClosed(val reason: AssistantBlockingReason) : SuggestionPanelEvent

    /** Context was read; we may proceed. */
    data class ContextRead(val messages: List<ChatMessage>) : SuggestionPanelEvent

    /** LLM returned suggestions; the reducer validates them. */
    data class SuggestionsReceived(val suggestions: List<SuggestionItem>) : SuggestionPanelEvent

    /** Context too thin to generate a reply. */
    data class NeedsMoreContext(val reason: String) : SuggestionPanelEvent

    /** LLM call or parse failed. */
    data class GenerationFailed(val message: String) : SuggestionPanelEvent
}
