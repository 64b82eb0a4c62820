package ai.telterio.app.assistant

import ai.telterio.app.assistant.adapters.AdapterStatus
import ai.telterio.app.assistant.adapters.ChatAppAdapter
import ai.telterio.app.assistant.adapters.DingTalkAdapter
import ai.telterio.app.assistant.adapters.DouyinDirectMessageAdapter
import ai.telterio.app.assistant.adapters.FeishuAdapter
import ai.telterio.app.assistant.adapters.GenericScreenAdapter
import ai.telterio.app.assistant.adapters.InstagramDirectAdapter
import ai.telterio.app.assistant.adapters.LineAdapter
import ai.telterio.app.assistant.adapters.LinkedInMessagingAdapter
import ai.telterio.app.assistant.adapters.MessengerAdapter
import ai.telterio.app.assistant.adapters.MicrosoftTeamsAdapter
import ai.telterio.app.assistant.adapters.QQAdapter
import ai.telterio.app.assistant.adapters.SlackAdapter
import ai.telterio.app.assistant.adapters.TelegramAdapter
import ai.telterio.app.assistant.adapters.WeComAdapter
import ai.telterio.app.assistant.adapters.WhatsAppAdapter
import ai.telterio.app.assistant.adapters.XiaohongshuDirectMessageAdapter

/**
 * Maps chat-app package names to adapters and builds the capability list reported for each
 * platform.
 */
object AdapterRegistry {
    val OWN_PACKAGE_NAME: String = "ai.telterio.app"

    /**
     * This list is empty, so platformCapabilities never adds unstarted entries.
     */
    private val unstartedPlatforms: List<Pair<String, String>> = emptyList()

    /**
     * Packages listed here never get a fallback adapter and are reported as UNAVAILABLE.
     */
    private val unavailablePlatforms: List<Pair<String, String>> = listOf(
        "com.tencent.mm" to "微信"
    )

    /**
     * Each candidate is reported as EXPLORING unless the same package also appears in adapters.
     */
    private val candidateAdapterList: List<ChatAppAdapter> = listOf(
        FeishuAdapter(),
        WeComAdapter(),
        DingTalkAdapter(),
        QQAdapter(),
        DouyinDirectMessageAdapter(),
        XiaohongshuDirectMessageAdapter(),
        TelegramAdapter(),
        WhatsAppAdapter(),
        MicrosoftTeamsAdapter(),
        SlackAdapter(),
        LineAdapter(),
        MessengerAdapter(),
        InstagramDirectAdapter(),
        LinkedInMessagingAdapter()
    )

    /**
     * With this list empty, adapterFor returns null for every package, no package names are
     * verified, and every candidate is reported as EXPLORING.
     */
    private val adapters: List<ChatAppAdapter> = emptyList<ChatAppAdapter>()

    fun adapterFor(packageName: String?): ChatAppAdapter? {
        return adapters.firstOrNull { it.packageName == packageName }
    }

    fun getVerifiedPackageNames(): List<String> {
        return adapters.map { it.packageName }
    }

    /**
     * Null or blank input, this app's own package and unavailable platforms give null. Any other
     * package gets a new GenericScreenAdapter.
     */
    fun fallbackAdapterFor(packageName: String?): ChatAppAdapter? {
        val pkg = packageName?.takeIf { it.isNotBlank() } ?: return null
        if (pkg == OWN_PACKAGE_NAME) {
            return null
        }

        if (unavailablePlatforms.any { it.first == pkg }) {
            return null
        }

        return GenericScreenAdapter(pkg)
    }

    /**
     * The result is ordered verified, exploring, unstarted, then unavailable.
     */
    fun platformCapabilities(): List<PlatformCapability> {
        val verified = adapters.map {
            PlatformCapability(
                packageName = it.packageName,
                displayName = it.displayName,
                status = AdapterStatus.VERIFIED,
                supportsInsert = it.supportsInsert
            )
        }

        val verifiedPackages = verified.map { it.packageName }.toSet()

        val exploringAdapters = candidateAdapterList
            .filter { !verifiedPackages.contains(it.packageName) }
            .map {
                PlatformCapability(
                    packageName = it.packageName,
                    displayName = it.displayName,
                    status = AdapterStatus.EXPLORING,
                    supportsInsert = false
                )
            }

        val unavailable = unavailablePlatforms.map {
            PlatformCapability(it.first, it.second, AdapterStatus.UNAVAILABLE, false)
        }

        // An unstarted pair whose package is already a candidate is dropped here, so that package
        // is listed only once, as EXPLORING.
        val allKnownPackages = verifiedPackages + exploringAdapters.map { it.packageName } + unavailable.map { it.packageName }
        val unstartedList = unstartedPlatforms
            .filter { !allKnownPackages.contains(it.first) }
            .map { PlatformCapability(it.first, it.second, AdapterStatus.EXPLORING, false) }

        return verified + exploringAdapters + unstartedList + unavailable
    }

    fun getCandidateAdapters(): List<ChatAppAdapter> = candidateAdapterList

    fun getVerifiedAdapters(): List<ChatAppAdapter> = adapters
}
