/*
 * Outcomes of start and stop recording requests, turned into status messages by the bridge.
 */
package ai.telterio.app.recorder

enum class RecordingActionResult {
    Started,
    Stopped,
    NoActiveRecording,
    PermissionDenied,
    AlreadyRecording,
    Failed,
}
