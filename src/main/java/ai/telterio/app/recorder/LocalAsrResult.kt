/*
 * Outcome of local recognition: transcribed text, or why no text came out.
 */
package ai.telterio.app.recorder

sealed class LocalAsrResult {
    data class Completed(val text: String) : LocalAsrResult()
    data object NoSegment : LocalAsrResult()
    data object ModelMissing : LocalAsrResult()
    data object Failed : LocalAsrResult()
}
