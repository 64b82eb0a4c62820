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

/**
 * Both the item count and the distinct-direction count must equal this.
 */
private const val EXPECTED_SUGGESTION_COUNT: Int = 3

/**
 * Single reducer for the suggestion panel. Pure function — no side
 * effects, no I/O, no logging; it only computes the next state.
 */
fun SuggestionPanelState.reduce(event: SuggestionPanelEvent): SuggestionPanelState = when (event) {
    is SuggestionPanelEvent.GateClosed -> SuggestionPanelState.Blocked(event.reason)

    is SuggestionPanelEvent.GenerateRequested -> when (this) {
        is SuggestionPanelState.Blocked -> this
        else -> SuggestionPanelState.Generating
    }

    is SuggestionPanelEvent.ContextRead -> when (this) {
        is SuggestionPanelState.Generating -> {
            // An empty read ends the round as NoContext. Otherwise the state stays Generating
            // until suggestions or a failure arrive.
            if (event.messages.isEmpty()) {
                SuggestionPanelState.NoContext("暂时无法读取当前对话")
            } else {
                SuggestionPanelState.Generating
            }
        }
        else -> this
    }

    is SuggestionPanelEvent.SuggestionsReceived -> when (this) {
        is SuggestionPanelState.Generating -> {
            // This needs exactly three items with three distinct directions. Three items where two
            // share a direction give a set of two, so the round fails.
            val ok = event.suggestions.size == EXPECTED_SUGGESTION_COUNT &&
                event.suggestions.map { it.direction }.toSet().size == EXPECTED_SUGGESTION_COUNT
            if (ok) {
                SuggestionPanelState.Ready(event.suggestions)
            } else {
                SuggestionPanelState.Failed("AI 未返回三条方向互不相同的建议")
            }
        }
        else -> this
    }

    is SuggestionPanelEvent.NeedsMoreContext -> when (this) {
        is SuggestionPanelState.Generating -> SuggestionPanelState.NoContext(event.reason)
        else -> this
    }

    is SuggestionPanelEvent.GenerationFailed -> when (this) {
        is SuggestionPanelState.Generating -> SuggestionPanelState.Failed(event.message)
        else -> this
    }
}
