// Stand-in for Alicom fusion auth's number-auth page model
// (com.alicom.fusion.auth.numberauth.FusionNumberAuthModel): the one-click login page the app
// customises (page settings through the builder, custom views, listeners) before the SDK shows it
// over the app's activity.
package com.alicom.fusion.auth.numberauth

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig

class FusionNumberAuthModel internal constructor() {
    val builder = Builder()
    /** Custom views by the name the app registered them under, in order. */
    val customViews = LinkedHashMap<String, AuthRegisterViewConfig>()
    private var switchLoginBack: SwitchLoginBack? = null
    private var uiClickListener: UiClickListener? = null
    /** The page while it is shown. */
    var pageView: ViewGroup? = null
        private set

    fun interface SwitchLoginBack {
        fun onSwitch()
    }

    fun interface UiClickListener {
        fun onClick(uiId: String, context: Context?, detail: String?)
    }

    fun setSwitchLoginBack(callBack: SwitchLoginBack) {
        switchLoginBack = callBack
    }

    fun setUiClickListener(listener: UiClickListener) {
        uiClickListener = listener
    }

    fun setProtocolChecked(checked: Boolean) {
        builder.settings["protocolChecked"] = checked
    }

    fun addAuthRegistViewConfig(name: String, config: AuthRegisterViewConfig) {
        customViews[name] = config
    }

    /** Page settings, kept by name as the app set them. */
    class Builder {
        /**
         * The builder only records each setting by name, and show reads only the page background
         * from it; in the Alicom SDK these settings shape the login page that is shown.
         */
        val settings = LinkedHashMap<String, Any?>()

        private fun put(name: String, value: Any?) = apply { settings[name] = value }

        fun setPageBackgroundDrawable(drawable: Drawable) = put("pageBackgroundDrawable", drawable)
        fun setStatusBarColor(color: Int) = put("statusBarColor", color)
        fun setBottomNavColor(color: Int) = put("bottomNavColor", color)
        fun setLightColor(light: Boolean) = put("lightColor", light)
        fun setNavHidden(hidden: Boolean) = put("navHidden", hidden)
        fun setNavReturnHidden(hidden: Boolean) = put("navReturnHidden", hidden)
        fun setLogoHidden(hidden: Boolean) = put("logoHidden", hidden)
        fun setSloganText(text: String) = put("sloganText", text)
        fun setSloganTextColor(color: Int) = put("sloganTextColor", color)
        fun setSloganTextSizeDp(size: Int) = put("sloganTextSizeDp", size)
        fun setSloganOffsetY(offset: Int) = put("sloganOffsetY", offset)
        fun setNumberColor(color: Int) = put("numberColor", color)
        fun setNumberSizeDp(size: Int) = put("numberSizeDp", size)
        fun setNumFieldOffsetY(offset: Int) = put("numFieldOffsetY", offset)
        fun setNumberFieldOffsetX(offset: Int) = put("numberFieldOffsetX", offset)
        fun hiddenNumberCountry(hidden: Boolean) = put("numberCountryHidden", hidden)
        fun setLogBtnText(text: String) = put("logBtnText", text)
        fun setLogBtnTextColor(color: Int) = put("logBtnTextColor", color)
        fun setLogBtnTextSizeDp(size: Int) = put("logBtnTextSizeDp", size)
        fun setLogBtnBackgroundDrawable(drawable: Drawable) = put("logBtnBackgroundDrawable", drawable)
        fun setLogBtnBgStateListDrawable(drawable: StateListDrawable) = put("logBtnBgStateListDrawable", drawable)
        fun setLogBtnHeight(height: Int) = put("logBtnHeight", height)
        fun setLogBtnMarginLeftAndRight(margin: Int) = put("logBtnMarginLeftAndRight", margin)
        fun setLogBtnOffsetY(offset: Int) = put("logBtnOffsetY", offset)
        fun setPrivacyState(checked: Boolean) = put("privacyState", checked)
        fun setPrivacyAlertIsNeedAutoLogin(autoLogin: Boolean) = put("privacyAlertAutoLogin", autoLogin)
        fun hiddenLoginText(hidden: Boolean) = put("loginTextHidden", hidden)
        fun hiddenSwtichLogin(hidden: Boolean) = put("switchLoginHidden", hidden)
        fun setSwitchAccHidden(hidden: Boolean) = put("switchAccHidden", hidden)
        fun setPrivacyOneColor(color: Int) = put("privacyOneColor", color)
        fun setPrivacyTwoColor(color: Int) = put("privacyTwoColor", color)
        fun setPrivacyThreeColor(color: Int) = put("privacyThreeColor", color)
        fun setPrivacyOperatorColor(color: Int) = put("privacyOperatorColor", color)
    }

    /** Shows the page over the activity, with each custom view placed on it and its tap wired. */
    internal fun show(activity: Activity) {
        val page = RelativeLayout(activity)
        (builder.settings["pageBackgroundDrawable"] as? Drawable)?.let { page.background = it }
        customViews.values.forEach { config ->
            page.addView(config.view)
            config.customInterface?.let { action -> config.view.setOnClickListener { action.onClick() } }
        }
        activity.addContentView(page, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        pageView = page
    }

    internal fun close() {
        val page = pageView ?: return
        (page.parent as? ViewGroup)?.removeView(page)
        page.removeAllViews()
        pageView = null
    }
}
