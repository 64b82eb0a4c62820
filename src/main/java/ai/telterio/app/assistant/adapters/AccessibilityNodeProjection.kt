package ai.telterio.app.assistant.adapters

import android.graphics.Rect
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo

private const val MAX_DEPTH = 40

/** 把平台窗口节点投影成纯数据树；超过 [MAX_DEPTH] 层的子节点不再展开。 */
fun AccessibilityNodeInfo.toUiNode(depth: Int = 0): UiNode {
    // At depth 40 the node is projected with no children, so anything deeper is silently dropped
    // instead of recursing further.
    val children = if (depth >= MAX_DEPTH) emptyList() else buildList {
        for (i in 0 until childCount) {
            getChild(i)?.toUiNode(depth + 1)?.let { add(it) }
        }
    }
    val rect = Rect()
    getBoundsInScreen(rect)
    // handle keeps this platform node so setText can act on it later.
    return UiNode(
        viewId = viewIdResourceName,
        className = className?.toString(),
        text = text?.toString(),
        contentDescription = contentDescription?.toString(),
        isEditable = isEditable,
        isScrollable = isScrollable,
        bounds = NodeBounds(rect.left, rect.top, rect.right, rect.bottom),
        children = children,
        handle = this,
    )
}

/** 工具动作用：把文本写进输入框。返回是否成功发起。 */
fun UiNode.setText(value: String): Boolean {
    // Returns false without acting when handle is not a platform node.
    val node = handle as? AccessibilityNodeInfo ?: return false
    val args = Bundle().apply {
        putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, value)
    }
    return node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
}
