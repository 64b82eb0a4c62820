/*
 * Holds the allowed share packages and their display order, which RecordingShareModule uses when
 * listing and sharing.
 */
package ai.telterio.app.share

object RecordingShareTargets {
    // Allowed share target packages, mapped to their display order.
    private val ranks = listOf(
        "com.tencent.mm",
        "com.whatsapp",
        "com.whatsapp.w4b",
        "com.ss.android.lark",
        "com.larksuite.suite",
        "com.discord",
        "com.tencent.wework",
        "com.alibaba.android.rimet",
        "org.telegram.messenger",
        "org.thoughtcrime.securesms",
    ).withIndex().associate { (index, packageName) -> packageName to index }

    /**
     * Only exact package names match.
     */
    fun isAllowed(packageName: String): Boolean {
        return ranks.containsKey(packageName)
    }

    /**
     * Unlisted packages get Int.MAX_VALUE, so they sort after every listed one.
     */
    fun rank(packageName: String): Int {
        return ranks[packageName] ?: Int.MAX_VALUE
    }
}
