package ai.telterio.app.assistant.adapters

/**
 * 全局屏幕理解的 fallback 适配器：不识别具体 App 的气泡 / 输入框族，只做「当前可见
 * 文本 + 可编辑输入控件」的启发式抽取。
 */
class GenericScreenAdapter(
    override val packageName: String,
    private val maxMessages: Int = 40,
    private val minTextLength: Int = 2,
    private val maxTextLength: Int = 2000,
    private val ignoredTextPatterns: List<Regex> = StructuralChatReader.DEFAULT_IGNORED_PATTERNS,
) : ChatAppAdapter {

    override val displayName: String
        get() = packageName
    /**
     * Insert stays unsupported even though findInputField can still locate a field.
     */
    override val supportsInsert: Boolean = false
    override val adapterVersion: String = ADAPTER_VERSION

    override fun isConversationScreen(root: UiNode): Boolean {
        val texts = collectTexts(root)
        return texts.size >= MIN_USEFUL_TEXTS
    }

    override fun readSnapshot(root: UiNode): ContextSnapshot? {
        val texts = collectTexts(root)
        if (texts.size < MIN_USEFUL_TEXTS) return null
        val messages = texts.mapIndexed { index, text ->
            ChatMessage(order = index, sender = MessageSender.UNKNOWN, text = text)
        }
        return ContextSnapshot(
            sourceApp = packageName,
            adapterVersion = adapterVersion,
            messages = messages,
            inputDraft = null,
        )
    }

    /**
     * Picks the editable node with the largest area; Long multiplication avoids Int overflow.
     */
    override fun findInputField(root: UiNode): UiNode? =
        root.walk()
            .filter { it.isEditable }
            .maxByOrNull { it.bounds.width.toLong() * it.bounds.height.toLong() }

    /** 收集可见且非系统栏的文本，按屏幕由上到下排序，过滤噪音后去重取尾部 maxMessages 条 */
    private fun collectTexts(root: UiNode): List<String> {
        val totalHeight = root.bounds.height
        if (totalHeight <= 0) return emptyList()
        // Example: height 2000 gives topInset 80 and bottomInset 1920; nodes lying wholly above 80
        // or below 1920 are skipped.
        val topInset = (totalHeight * SYSTEM_BAR_RATIO).toInt()
        val bottomInset = totalHeight - topInset
        return root.walk()
            .filter { it.children.isEmpty() } // 只取叶子节点避免父节点重复收集子节点文本
            .filterNot { it.bounds.isEmpty }
            .filter { it.bounds.bottom > topInset && it.bounds.top < bottomInset }
            .sortedWith(compareBy({ it.bounds.top }, { it.bounds.left }))
            .mapNotNull { it.visibleText }
            .map { it.take(maxTextLength) }
            .filter { it.length >= minTextLength }
            .filterNot { text -> ignoredTextPatterns.any { it.matches(text) } }
            .toList()
            .distinct()
            .takeLast(maxMessages)
    }

    private companion object {
        /** 至少要收到这么多段文本才认为屏幕里有可用内容 */
        const val MIN_USEFUL_TEXTS = 2
        /** 屏幕上下两端按此占屏比例视为系统栏，跳过其中的文本 */
        const val SYSTEM_BAR_RATIO = 0.04f
        /** 适配器版本标识 */
        const val ADAPTER_VERSION = "generic-1"
    }
}
