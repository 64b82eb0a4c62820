/*
 * Outcomes of a playback request, which the bridge maps to promise rejections.
 */
package ai.telterio.app.recorder

enum class PlaybackActionResult {
    Started,
    NoSegment,
    RecordingActive,
    Failed,
}
