/*
 * Models the four outcomes of a suggestion request: ready suggestions, a reason more context is
 * needed, unauthorized, or a failure message.
 */
package ai.telterio.app.assistant

import ai.telterio.app.assistant.overlay.SuggestionItem

sealed interface SuggestionResult {
    data class Ready(val suggestions: List<SuggestionItem>) : SuggestionResult
    data class NeedsMoreContext(val reason: String) : SuggestionResult
    data object Unauthorized : SuggestionResult
    data class Failed(val message: String) : SuggestionResult
}
