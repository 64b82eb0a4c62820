package ai.telterio.app.assistant

import android.content.Context

/**
 * The assistant's settings, kept in SharedPreferences so the bridge module, the accessibility
 * service and the overlay read the same values.
 */
class AssistantPreferences(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The in-app assistant toggle; off until the user turns it on. */
    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_ENABLED, value).apply()

    /** Blank when signed out. */
    var sessionCookie: String
        get() = prefs.getString(KEY_SESSION_COOKIE, null).orEmpty()
        set(value) = prefs.edit().putString(KEY_SESSION_COOKIE, value).apply()

    /** As stored; SuggestionClient normalises it, so blank means the default server. */
    val serverBaseUrl: String
        get() = prefs.getString(KEY_SERVER_BASE_URL, null).orEmpty()

    fun setServerBaseUrl(value: String) {
        prefs.edit().putString(KEY_SERVER_BASE_URL, value).apply()
    }

    /** True when the user turned the assistant off inside [packageName]. */
    fun isDisabledFor(packageName: String): Boolean =
        prefs.getBoolean(KEY_DISABLED_PREFIX + packageName, false)

    fun setDisabledFor(packageName: String, disabled: Boolean) {
        prefs.edit().putBoolean(KEY_DISABLED_PREFIX + packageName, disabled).apply()
    }

    private companion object {
        const val PREFS_NAME = "telterio_assistant"
        const val KEY_ENABLED = "enabled"
        const val KEY_SESSION_COOKIE = "session_cookie"
        const val KEY_SERVER_BASE_URL = "server_base_url"
        const val KEY_DISABLED_PREFIX = "disabled_for_"
    }
}
