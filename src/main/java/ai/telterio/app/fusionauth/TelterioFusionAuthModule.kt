/*
 * Connects a phone-number authentication SDK (AlicomFusionBusiness) to React Native, exposing
 * availability, app-signature, start and completion calls to JavaScript. JavaScript calls start,
 * which tears down any earlier session, keeps one pending promise, initializes the SDK with the
 * auth token and scene template, and arms a 20 second timeout. SDK callbacks then start the scene
 * on the UI thread, style its page, and settle that promise with a verify token or a reject code.
 * After a halfway verification, JavaScript must call completeVerification to pass its result back
 * and end the scene. All settling goes through deliverVerifyToken and rejectPending, which clear
 * the promise so each start settles it at most once.
 */
package ai.telterio.app.fusionauth

import ai.telterio.app.R
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.alicom.fusion.auth.AlicomFusionAuthCallBack
import com.alicom.fusion.auth.AlicomFusionAuthUICallBack
import com.alicom.fusion.auth.AlicomFusionBusiness
import com.alicom.fusion.auth.HalfWayVerifyResult
import com.alicom.fusion.auth.error.AlicomFusionEvent
import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel
import com.alicom.fusion.auth.smsauth.AlicomFusionVerifyCodeView
import com.alicom.fusion.auth.token.AlicomFusionAuthToken
import com.alicom.fusion.auth.upsms.AlicomFusionUpSMSView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds the state of at most one login session at a time; a new start discards the previous
 * session before it begins.
 */
class TelterioFusionAuthModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    /**
     * SDK instance for the current session, or null after destroyBusiness.
     */
    private var business: AlicomFusionBusiness? = null
    /**
     * Guards the destory and stopSceneWithTemplateId calls so they only reach an instance on which
     * initWithToken was called.
     */
    private var isBusinessInitialized = false
    /**
     * Template passed to start; stopCurrentScene and completeVerification do nothing while it is
     * null.
     */
    private var templateId: String? = null
    /**
     * Set by onHalfWayVerifySuccess and used once by completeVerification to report the outcome
     * back to the SDK.
     */
    private var halfWayResult: HalfWayVerifyResult? = null
    /**
     * The JavaScript promise of the latest start; it is nulled as soon as it is resolved or
     * rejected.
     */
    private var pendingPromise: Promise? = null
    /**
     * Becomes true once a verify token has resolved the promise, so later cancel, interrupt and
     * timeout paths stop rejecting.
     */
    private val hasDeliveredVerifyToken = AtomicBoolean(false)
    /**
     * Makes onSDKTokenAuthSuccess start the scene at most once per start call.
     */
    private val hasStartedScene = AtomicBoolean(false)

    override fun getName(): String = "TelterioFusionAuth"

    /**
     * Resolves available only when a TelephonyManager exists and the SIM state is READY; a null
     * manager yields false.
     */
    @ReactMethod
    fun checkAvailability(promise: Promise) {
        try {
            val telephonyManager =
                reactContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val available = telephonyManager?.simState == TelephonyManager.SIM_STATE_READY
            // A SecurityException while reading the operator only downgrades the carrier to
            // UNKNOWN and keeps the availability result.
            val carrierName =
                try {
                    carrierName(telephonyManager?.simOperator)
                } catch (exception: SecurityException) {
                    Log.i(LOG_TAG, "carrier_name_permission_unavailable", exception)
                    "UNKNOWN"
                }

            promise.resolve(
                Arguments.createMap().apply {
                    putBoolean("available", available)
                    putString("carrier", carrierName)
                },
            )
        } catch (exception: SecurityException) {
            // A permission failure elsewhere still resolves, reporting no availability, instead of
            // rejecting.
            Log.w(LOG_TAG, "carrier_availability_permission_unavailable", exception)
            promise.resolve(
                Arguments.createMap().apply {
                    putBoolean("available", false)
                    putString("carrier", "UNKNOWN")
                },
            )
        } catch (exception: Exception) {
            // Any other exception rejects the promise.
            promise.reject("CARRIER_AVAILABILITY_FAILED", exception.message, exception)
        }
    }

    /**
     * Resolves a lowercase hex MD5 of the first signing certificate, or rejects with
     * PACKAGE_SIGN_FAILED.
     */
    @ReactMethod
    fun getPackageSign(promise: Promise) {
        try {
            // API 28 and later request signing certificates; older versions use the deprecated
            // signatures flag.
            val packageInfo =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    reactContext.packageManager.getPackageInfo(
                        reactContext.packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES,
                    )
                } else {
                    @Suppress("DEPRECATION")
                    reactContext.packageManager.getPackageInfo(
                        reactContext.packageName,
                        PackageManager.GET_SIGNATURES,
                    )
                }
            // With no signer on either path the exception below is thrown and turned into a
            // rejection by the catch.
            val signature =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.signingInfo
                        ?.apkContentsSigners
                        ?.firstOrNull()
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.signatures?.firstOrNull()
                } ?: throw IllegalStateException("App signature is unavailable")
            // The digest is taken over the certificate's encoded bytes, giving 16 bytes.
            val digest = MessageDigest.getInstance("MD5").digest(signature.toByteArray())
            // Each byte becomes two hex digits, so a byte of -1 becomes "ff" and the result is
            // always 32 characters.
            val hexSignature = digest.joinToString(separator = "") { byte ->
                "%02x".format(byte)
            }
            promise.resolve(hexSignature)
        } catch (exception: Exception) {
            promise.reject("PACKAGE_SIGN_FAILED", exception.message, exception)
        }
    }

    /**
     * Rejects at once without touching any state when there is no foreground activity, because the
     * scene later needs one.
     */
    @ReactMethod
    fun start(authToken: String, schemeCode: String, sceneTemplateId: String, promise: Promise) {
        if (reactContext.currentActivity == null) {
            promise.reject("NO_ACTIVITY", "Login requires a foreground activity")
            return
        }

        // Tearing down first keeps callbacks of the earlier session from reaching the new template
        // and halfway result.
        destroyBusiness()
        // Must run before the new promise is stored, otherwise the new promise would be rejected
        // instead of the old one.
        rejectPending("AUTH_REPLACED", "A newer login replaced this one")
        pendingPromise = promise
        templateId = sceneTemplateId
        // Both flags are reset per start so the new session can start its scene and settle its
        // promise again.
        hasDeliveredVerifyToken.set(false)
        hasStartedScene.set(false)

        // The same raw auth token is also returned from onSDKTokenUpdate.
        val token = AlicomFusionAuthToken().apply { setAuthToken(authToken) }
        val fusionBusiness = AlicomFusionBusiness()
        business = fusionBusiness
        fusionBusiness.initWithToken(
            reactContext.applicationContext,
            schemeCode,
            token,
        )
        // Set right after initWithToken so destroyBusiness and stopCurrentScene may now call into
        // this instance.
        isBusinessInitialized = true
        fusionBusiness.useSDKSupplyCaptchaModule(false)
        // The callback is registered before updateToken so the SDK responses for this token reach
        // it.
        fusionBusiness.setAlicomFusionAuthCallBack(createCallback(authToken))
        Log.i(LOG_TAG, "initialized template=$sceneTemplateId")
        fusionBusiness.updateToken(token)

        // If this start's promise is still pending after 20 seconds, it is rejected with
        // AUTH_TIMEOUT and the scene is stopped.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                // The identity check keeps a timer from an older start from rejecting a newer
                // start's promise.
                if (pendingPromise === promise && !hasDeliveredVerifyToken.get()) {
                    Log.e(LOG_TAG, "authentication_timeout template=$sceneTemplateId")
                    rejectPending("AUTH_TIMEOUT", "本机号码认证超时，请重试")
                    stopCurrentScene()
                }
            },
            AUTHENTICATION_TIMEOUT_MILLISECONDS,
        )
    }

    /**
     * Returns without effect when no session template is set.
     */
    @ReactMethod
    fun completeVerification(success: Boolean) {
        val currentTemplate = templateId ?: return
        // Reports the JavaScript outcome to the SDK once; clearing it keeps a repeated call from
        // reporting again.
        halfWayResult?.verifyResult(success)
        halfWayResult = null
        if (success) {
            business?.continueSceneWithTemplateId(currentTemplate, true)
            // On success the scene is continued first and stopped 250 ms later; on failure it is
            // stopped at once.
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    stopCurrentScene()
                },
                FINAL_SCENE_DELAY_MILLISECONDS,
            )
        } else {
            stopCurrentScene()
        }
    }

    /**
     * Builds the SDK callback for one session; it settles the promise and starts or stops the
     * scene.
     */
    private fun createCallback(authToken: String) =
        object : AlicomFusionAuthCallBack {
            // Supplies a fresh token object with the same string each time the SDK asks for one.
            override fun onSDKTokenUpdate(): AlicomFusionAuthToken =
                AlicomFusionAuthToken().apply { setAuthToken(authToken) }

            override fun onSDKTokenAuthSuccess() {
                Log.i(LOG_TAG, "token_auth_success template=$templateId")
                // Only the first success per start continues; repeated successes return here.
                if (!hasStartedScene.compareAndSet(false, true)) return
                val currentTemplateId = templateId ?: run {
                    rejectPending("MISSING_TEMPLATE", "Login template is unavailable")
                    return
                }
                // The activity is read again because it may have gone away since start.
                val activity = reactContext.currentActivity ?: run {
                    rejectPending("NO_ACTIVITY", "Login activity is no longer available")
                    return
                }
                // The scene is started on the activity's UI thread.
                activity.runOnUiThread {
                    business?.startSceneWithTemplateId(
                        activity,
                        currentTemplateId,
                        createUiCallback(),
                    )
                }
            }

            override fun onSDKTokenAuthFailure(
                token: AlicomFusionAuthToken?,
                event: AlicomFusionEvent?,
            ) {
                // 300001 is treated as pending rather than as a failure.
                if (event?.errorCode == "300001") {
                    Log.i(LOG_TAG, "token_auth_pending ${eventDescription(event)}")
                    return
                }
                // Other failures reject but leave the scene running.
                Log.e(LOG_TAG, "token_auth_failed ${eventDescription(event)}")
                rejectPending("TOKEN_AUTH_FAILED", eventMessage(event))
            }

            // The token resolves the promise through deliverVerifyToken; empty tokens reject there
            // instead.
            override fun onVerifySuccess(
                verifyToken: String?,
                nodeId: String?,
                event: AlicomFusionEvent?,
            ) {
                Log.i(LOG_TAG, "verify_success node=$nodeId")
                deliverVerifyToken(verifyToken)
            }

            override fun onHalfWayVerifySuccess(
                nodeId: String?,
                verifyToken: String?,
                event: AlicomFusionEvent?,
                result: HalfWayVerifyResult?,
            ) {
                Log.i(LOG_TAG, "halfway_verify_success node=$nodeId")
                // Stored before delivery so a completeVerification triggered by the resolved
                // promise finds it.
                halfWayResult = result
                deliverVerifyToken(verifyToken)
            }

            override fun onVerifyFailed(event: AlicomFusionEvent?, nodeId: String?) {
                Log.e(LOG_TAG, "verify_failed node=$nodeId ${eventDescription(event)}")
                rejectPending("ONE_CLICK_VERIFY_FAILED", eventMessage(event))
                stopCurrentScene()
            }

            // Ending the template without a delivered token counts as a cancellation; in every
            // case the business is then destroyed.
            override fun onTemplateFinish(event: AlicomFusionEvent?) {
                Log.i(LOG_TAG, "template_finish ${eventDescription(event)}")
                if (!hasDeliveredVerifyToken.get()) {
                    rejectPending("AUTH_CANCELLED", eventMessage(event))
                }
                destroyBusiness()
            }

            // Events are logged; only 400003 triggers action.
            override fun onAuthEvent(event: AlicomFusionEvent?) {
                Log.i(LOG_TAG, "auth_event ${eventDescription(event)}")
                if (event?.errorCode == "400003") {
                    val handler = Handler(Looper.getMainLooper())
                    // The hide is retried at 0, 120, 350 and 800 ms; each attempt quietly returns
                    // if the activity or view is absent.
                    intArrayOf(0, 120, 350, 800).forEach { delay ->
                        handler.postDelayed({ hideFusionOtherPhoneButton() }, delay.toLong())
                    }
                }
            }

            // No number is supplied here; the request is only logged.
            override fun onGetPhoneNumberForVerification(
                nodeId: String?,
                event: AlicomFusionEvent?,
            ): String {
                Log.i(LOG_TAG, "phone_requested node=$nodeId ${eventDescription(event)}")
                return ""
            }

            // Rejects unless a token was already delivered, but does not stop the scene.
            override fun onVerifyInterrupt(event: AlicomFusionEvent?) {
                if (!hasDeliveredVerifyToken.get()) {
                    rejectPending("AUTH_INTERRUPTED", eventMessage(event))
                }
            }
        }

    /**
     * Maps the SIM operator string to a carrier label by exact match; null or unlisted values give
     * UNKNOWN.
     */
    private fun carrierName(operator: String?): String =
        when (operator) {
            "46000", "46002", "46004", "46007", "46008" -> "CMCC"
            "46001", "46006", "46009" -> "CUCC"
            "46003", "46005", "46011" -> "CTCC"
            else -> "UNKNOWN"
        }

    /**
     * Builds the UI callback that styles the number page and turns every exit path into a reject
     * code.
     */
    private fun createUiCallback() =
        object : AlicomFusionAuthUICallBack {
            override fun onPhoneNumberVerifyUICustomView(
                templateId: String?,
                nodeId: String?,
                model: FusionNumberAuthModel?,
            ) {
                Log.i(LOG_TAG, "customizing_number_auth_ui template=$templateId node=$nodeId")
                // Switching login from the page rejects with USE_OTHER_LOGIN and stops the scene.
                model?.setSwitchLoginBack {
                    rejectPending("USE_OTHER_LOGIN", "使用其他登录方式")
                    stopCurrentScene()
                }
                // Clicks on the element with id 700001 take the same path as the switch-login
                // button; other ids are ignored.
                model?.setUiClickListener { uiId, _, _ ->
                    if (uiId == "700001") {
                        rejectPending("USE_OTHER_LOGIN", "使用其他登录方式")
                        stopCurrentScene()
                    }
                }
                // The builder calls are chained null-safely, so a null model or builder skips all
                // of them.
                model
                    ?.builder
                    ?.setPageBackgroundDrawable(ColorDrawable(Color.WHITE))
                    ?.setStatusBarColor(Color.WHITE)
                    ?.setBottomNavColor(Color.WHITE)
                    ?.setLightColor(true)
                    ?.setNavHidden(true)
                    ?.setNavReturnHidden(true)
                    ?.setLogoHidden(true)
                    ?.setSloganText("Telterio")
                    ?.setSloganTextColor(Color.rgb(34, 30, 28))
                    ?.setSloganTextSizeDp(28)
                    ?.setSloganOffsetY(202)
                    ?.setNumberColor(Color.rgb(34, 30, 28))
                    ?.setNumberSizeDp(29)
                    ?.setNumFieldOffsetY(274)
                    ?.setNumberFieldOffsetX(0)
                    ?.hiddenNumberCountry(true)
                    ?.setLogBtnText("本机号码一键登录")
                    ?.setLogBtnTextColor(Color.WHITE)
                    ?.setLogBtnTextSizeDp(18)
                    ?.setLogBtnBackgroundDrawable(coralButtonDrawable())
                    ?.setLogBtnBgStateListDrawable(coralButtonDrawable())
                    ?.setLogBtnHeight(56)
                    ?.setLogBtnMarginLeftAndRight(32)
                    ?.setLogBtnOffsetY(352)
                    ?.setPrivacyState(true)
                    ?.setPrivacyAlertIsNeedAutoLogin(true)
                    ?.hiddenLoginText(true)
                    ?.hiddenSwtichLogin(true)
                    ?.setSwitchAccHidden(true)
                    ?.setPrivacyOneColor(Color.rgb(239, 91, 67))
                    ?.setPrivacyTwoColor(Color.rgb(239, 91, 67))
                    ?.setPrivacyThreeColor(Color.rgb(239, 91, 67))
                    ?.setPrivacyOperatorColor(Color.rgb(239, 91, 67))
                // Preselect the privacy agreement.
                model?.setProtocolChecked(true)
                // The custom views are added through registered view configs, each keyed by a name
                // from the companion object.
                model?.addAuthRegistViewConfig(
                    UI_BRAND_LOGO,
                    AuthRegisterViewConfig
                        .Builder()
                        .setView(brandLogoView())
                        .setRootViewId(0)
                        .build(),
                )
                // Tapping this view rejects with USE_OTHER_LOGIN and stops the scene, like the
                // switch-login button.
                model?.addAuthRegistViewConfig(
                    UI_USE_OTHER_LOGIN,
                    AuthRegisterViewConfig
                        .Builder()
                        .setView(otherLoginView())
                        .setRootViewId(0)
                        .setCustomInterface {
                            rejectPending("USE_OTHER_LOGIN", "使用其他登录方式")
                            stopCurrentScene()
                        }.build(),
                )
                // Tapping the close view rejects with BROWSE_AS_GUEST and stops the scene.
                model?.addAuthRegistViewConfig(
                    UI_CLOSE_AUTH,
                    AuthRegisterViewConfig
                        .Builder()
                        .setView(closeAuthView())
                        .setRootViewId(0)
                        .setCustomInterface {
                            rejectPending("BROWSE_AS_GUEST", "关闭登录")
                            stopCurrentScene()
                        }.build(),
                )

            }

            // Any SMS code step ends the login: the promise is rejected with FALLBACK_REQUIRED and
            // the scene is stopped.
            override fun onSMSCodeVerifyUICustomView(
                templateId: String?,
                nodeId: String?,
                isSMS: Boolean,
                view: AlicomFusionVerifyCodeView?,
            ) {
                Log.e(LOG_TAG, "blocked_sms_code_fallback template=$templateId node=$nodeId")
                rejectPending("FALLBACK_REQUIRED", "请使用其他登录方式")
                stopCurrentScene()
            }

            // The uplink SMS step is blocked the same way.
            override fun onSMSSendVerifyUICustomView(
                templateId: String?,
                nodeId: String?,
                view: AlicomFusionUpSMSView?,
                phone: String?,
                smsContent: String?,
            ) {
                Log.e(LOG_TAG, "blocked_sms_send_fallback template=$templateId node=$nodeId")
                rejectPending("FALLBACK_REQUIRED", "请使用其他登录方式")
                stopCurrentScene()
            }
        }

    private fun browseAsGuestView() =
        TextView(reactContext).apply {
            text = "随便看看"
            setTextColor(Color.rgb(138, 128, 120))
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(18), dp(12), dp(18), dp(12))
            layoutParams =
                RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_END)
                    setMargins(0, dp(-36), dp(6), 0)
                }
        }

    /**
     * A 96 dp logo centred horizontally 92 dp below the top of its parent.
     */
    private fun brandLogoView() =
        ImageView(reactContext).apply {
            setImageDrawable(brandLogoDrawable())
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            layoutParams =
                RelativeLayout.LayoutParams(dp(96), dp(96)).apply {
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                    setMargins(0, dp(92), 0, 0)
                }
        }

    /**
     * A 52 dp close glyph; the -36 dp top margin pulls it above the parent's top edge.
     */
    private fun closeAuthView() =
        TextView(reactContext).apply {
            text = "×"
            setTextColor(Color.rgb(92, 86, 81))
            textSize = 30f
            gravity = Gravity.CENTER
            layoutParams =
                RelativeLayout.LayoutParams(dp(52), dp(52)).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_START)
                    setMargins(dp(18), dp(-36), 0, 0)
                }
        }

    /**
     * Wrap-sized text centred horizontally with a 431 dp top margin.
     */
    private fun otherLoginView() =
        TextView(reactContext).apply {
            text = "其他登录方式"
            setTextColor(Color.rgb(138, 128, 120))
            textSize = 16f
            setPadding(dp(20), dp(12), dp(20), dp(12))
            layoutParams =
                RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                    setMargins(0, dp(431), 0, 0)
                }
        }

    /**
     * Looks up the view id by name at runtime because it belongs to the SDK layout and has no R
     * constant here.
     */
    private fun hideFusionOtherPhoneButton() {
        val activity = reactContext.currentActivity ?: return
        val buttonId =
            activity.resources.getIdentifier(
                UI_HIDE_OTHER_PHONE,
                "id",
                reactContext.packageName,
            )
        // getIdentifier returns 0 when no resource has that name.
        if (buttonId == 0) return
        // The view is both hidden and made unclickable.
        activity.findViewById<View>(buttonId)?.apply {
            visibility = View.GONE
            isClickable = false
        }
    }

    private fun brandLogoDrawable(): Drawable? {
        // Prefer the app's logo asset, otherwise fall back to the splash screen logo.
        val assetId =
            reactContext.resources.getIdentifier(
                "assets_homeoctopus",
                "drawable",
                reactContext.packageName,
            )
        // An id of 0 means the named drawable does not exist in the package.
        if (assetId != 0) {
            reactContext.getDrawable(assetId)?.let { return it }
        }
        return reactContext.getDrawable(R.drawable.splashscreen_logo)
    }

    /**
     * Rounds to the nearest pixel for positive values: at density 2.75, dp(96) gives 264.5,
     * truncated to 264; for negatives toInt truncates toward zero, so dp(-36) gives -98.
     */
    private fun dp(value: Int): Int = (value * reactContext.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Each call builds new drawables, so the two builder calls that use it do not share one
     * instance.
     */
    private fun coralButtonDrawable(): StateListDrawable {
        val active =
            GradientDrawable().apply {
                cornerRadius = 64f
                setColor(Color.rgb(239, 91, 67))
            }
        val pressed =
            GradientDrawable().apply {
                cornerRadius = 64f
                setColor(Color.rgb(214, 72, 50))
            }
        return StateListDrawable().apply {
            // The pressed state must be added first because the empty state set matches any state
            // and the first match wins.
            addState(intArrayOf(android.R.attr.state_pressed), pressed)
            addState(intArrayOf(), active)
        }
    }

    /**
     * Resolves the pending promise with a non-blank token at most once per start.
     */
    private fun deliverVerifyToken(verifyToken: String?) {
        // A null or blank token rejects with EMPTY_VERIFY_TOKEN but leaves the scene running.
        if (verifyToken.isNullOrBlank()) {
            rejectPending("EMPTY_VERIFY_TOKEN", "The operator returned an empty verify token")
            return
        }
        // compareAndSet lets only the first token win; later tokens leave the already settled
        // state untouched.
        if (hasDeliveredVerifyToken.compareAndSet(false, true)) {
            pendingPromise?.resolve(verifyToken)
            pendingPromise = null
        }
    }

    /**
     * Does nothing when no promise is pending, so it can be called from several exit paths.
     */
    private fun rejectPending(code: String, message: String) {
        pendingPromise?.reject(code, message)
        pendingPromise = null
    }

    /**
     * Uses the SDK's message when present, otherwise a generic one.
     */
    private fun eventMessage(event: AlicomFusionEvent?): String =
        event?.errorMsg ?: "Fusion authentication failed"

    /**
     * Null events or fields print as "null" in the log line.
     */
    private fun eventDescription(event: AlicomFusionEvent?): String =
        "code=${event?.errorCode} message=${event?.errorMsg} carrier=${event?.carrierFailedResultData}"

    /**
     * Needs both an initialized business and a template; otherwise nothing is stopped.
     */
    private fun stopCurrentScene() {
        if (isBusinessInitialized) {
            templateId?.let { business?.stopSceneWithTemplateId(it) }
        }
    }

    /**
     * Clears the SDK and session state but keeps the pending promise and flags, which start resets
     * itself.
     */
    private fun destroyBusiness() {
        if (isBusinessInitialized) {
            business?.destory()
        }
        business = null
        isBusinessInitialized = false
        halfWayResult = null
        templateId = null
    }

    /**
     * Releases the SDK when React tears the module down.
     */
    override fun invalidate() {
        destroyBusiness()
        super.invalidate()
    }

    private companion object {
        const val LOG_TAG = "TelterioFusionAuth"
        /**
         * Timeout in milliseconds after start before an unsettled promise is rejected.
         */
        const val AUTHENTICATION_TIMEOUT_MILLISECONDS = 20_000L
        /**
         * Delay between continuing a successful scene and stopping it.
         */
        const val FINAL_SCENE_DELAY_MILLISECONDS = 250L
        const val UI_BRAND_LOGO = "brand_logo"
        const val UI_USE_OTHER_LOGIN = "use_other_login"
        const val UI_CLOSE_AUTH = "close_auth"
        /**
         * Resource name of the SDK view hidden by hideFusionOtherPhoneButton.
         */
        const val UI_HIDE_OTHER_PHONE = "tv_otherNumber"
    }
}
