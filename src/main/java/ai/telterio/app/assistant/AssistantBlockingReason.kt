package ai.telterio.app.assistant

/**
 * The order matches the checks in AssistantGate.blockingReason. Only the first unmet condition is
 * reported.
 */
enum class AssistantBlockingReason {
    DISABLED,
    OVERLAY_PERMISSION_MISSING,
    ACCESSIBILITY_PERMISSION_MISSING,
    SIGNED_OUT
}
