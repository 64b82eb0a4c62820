package ai.telterio.app.assistant.adapters

/**
 * Base of the chat adapters that read their app through [StructuralChatReader]: an app needs only
 * its identity and the texts to ignore on top of [StructuralChatReader.DEFAULT_IGNORED_PATTERNS].
 */
open class StructuralChatAppAdapter(
    override val packageName: String,
    override val displayName: String,
    override val adapterVersion: String,
    ignoredTextPatterns: List<Regex> = emptyList(),
    includeContentDescriptions: Boolean = false,
    /** Count only screens with a composer, where the app also shows text lists of other kinds. */
    private val directMessageOnly: Boolean = false,
) : ChatAppAdapter {
    private val reader = StructuralChatReader(
        ignoredTextPatterns = StructuralChatReader.DEFAULT_IGNORED_PATTERNS + ignoredTextPatterns,
        includeContentDescriptions = includeContentDescriptions,
    )

    override val supportsInsert: Boolean = true

    override fun isConversationScreen(root: UiNode): Boolean =
        reader.findMessageList(root) != null && (!directMessageOnly || findInputField(root) != null)

    override fun readSnapshot(root: UiNode): ContextSnapshot? {
        if (!isConversationScreen(root)) return null
        val messages = reader.readMessages(root)
        if (messages.isEmpty()) return null
        return ContextSnapshot(
            sourceApp = packageName,
            adapterVersion = adapterVersion,
            messages = messages,
            // A composer showing its hint is no draft.
            inputDraft = findInputField(root)?.text?.trim()?.takeIf { it.isNotBlank() && !reader.isIgnored(it) },
        )
    }

    override fun findInputField(root: UiNode): UiNode? = reader.findInputField(root)
}
