package ai.telterio.app.assistant.overlay

import ai.telterio.app.assistant.AssistantBlockingReason

/**
 * Only Generating accepts context, suggestion or failure events, and every other state ignores
 * them. Blocked is never left, because GenerateRequested keeps it too.
 */
sealed interface SuggestionPanelState {
    /** No suggestion request in flight. */
    data object Idle : SuggestionPanelState

    /** Blocked by the gate. */
    data class Blocked(val reason: AssistantBlockingReason) : SuggestionPanelState

    /** Suggestion request in flight — show spinner. */
    data object Generating : SuggestionPanelState

    /** Three valid suggestions ready. */
    data class Ready(val suggestions: List<SuggestionItem>) : SuggestionPanelState

    /** Context too thin / unclear to generate a useful reply. */
    data class NoContext(val reason: String) : SuggestionPanelState

    /** LLM call or parse failed. */
    data class Failed(val message: String) : SuggestionPanelState
}
