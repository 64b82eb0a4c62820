package ai.telterio.app.assistant.adapters

/** Who wrote a chat message, and the value sent for it in [ContextSnapshot.toJson]. */
enum class MessageSender(val wireValue: String) {
    /** The user of this phone. */
    SELF("self"),
    /** The other side of the conversation. */
    CUSTOMER("customer"),
    /** The side could not be told, e.g. text read by the generic fallback adapter. */
    UNKNOWN("unknown"),
}
