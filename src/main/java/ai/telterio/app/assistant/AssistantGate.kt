package ai.telterio.app.assistant

data class AssistantGate(
    val enabled: Boolean,
    val overlayGranted: Boolean,
    val accessibilityGranted: Boolean,
    val signedIn: Boolean
) {
    /**
     * Showing the bubble does not require sign-in. Reading context additionally requires signedIn.
     */
    val canShowBubble: Boolean
        get() = enabled && overlayGranted && accessibilityGranted

    val canReadContext: Boolean
        get() = enabled && overlayGranted && accessibilityGranted && signedIn

    /**
     * Returns the first unmet condition; disabled and signed out together gives DISABLED. The
     * result is null exactly when canReadContext is true.
     */
    val blockingReason: AssistantBlockingReason?
        get() = when {
            !enabled -> AssistantBlockingReason.DISABLED
            !overlayGranted -> AssistantBlockingReason.OVERLAY_PERMISSION_MISSING
            !accessibilityGranted -> AssistantBlockingReason.ACCESSIBILITY_PERMISSION_MISSING
            !signedIn -> AssistantBlockingReason.SIGNED_OUT
            else -> null
        }
}
