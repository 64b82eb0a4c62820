// Stand-in for Alicom's fusion authentication SDK (com.alicom.fusion.auth: AlicomFusionBusiness,
// its two callback interfaces and HalfWayVerifyResult). The business authenticates the app's auth
// token, then runs a scene template whose number-auth node shows the one-click login page the app
// customises. The operator gateway that would verify the SIM's phone number is out of reach, so
// this stand-in verifies no number by itself: the run plays the user and the gateway through the
// members under "Run side". Callbacks reach the app through the main looper, as posted events.
package com.alicom.fusion.auth

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alicom.fusion.auth.error.AlicomFusionEvent
import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel
import com.alicom.fusion.auth.smsauth.AlicomFusionVerifyCodeView
import com.alicom.fusion.auth.token.AlicomFusionAuthToken
import com.alicom.fusion.auth.upsms.AlicomFusionUpSMSView

interface AlicomFusionAuthCallBack {
    fun onSDKTokenUpdate(): AlicomFusionAuthToken
    fun onSDKTokenAuthSuccess()
    fun onSDKTokenAuthFailure(token: AlicomFusionAuthToken?, event: AlicomFusionEvent?)
    fun onVerifySuccess(verifyToken: String?, nodeId: String?, event: AlicomFusionEvent?)
    fun onHalfWayVerifySuccess(nodeId: String?, verifyToken: String?, event: AlicomFusionEvent?, result: HalfWayVerifyResult?)
    fun onVerifyFailed(event: AlicomFusionEvent?, nodeId: String?)
    fun onTemplateFinish(event: AlicomFusionEvent?)
    fun onAuthEvent(event: AlicomFusionEvent?)
    fun onGetPhoneNumberForVerification(nodeId: String?, event: AlicomFusionEvent?): String
    fun onVerifyInterrupt(event: AlicomFusionEvent?)
}

interface AlicomFusionAuthUICallBack {
    fun onPhoneNumberVerifyUICustomView(templateId: String?, nodeId: String?, model: FusionNumberAuthModel?)
    fun onSMSCodeVerifyUICustomView(templateId: String?, nodeId: String?, isSMS: Boolean, view: AlicomFusionVerifyCodeView?)
    fun onSMSSendVerifyUICustomView(templateId: String?, nodeId: String?, view: AlicomFusionUpSMSView?, phone: String?, smsContent: String?)
}

/** Handed to the app with a half-way result; the app reports its own check of the token through it. */
class HalfWayVerifyResult internal constructor(private val report: (Boolean) -> Unit) {
    fun verifyResult(success: Boolean) = report(success)
}

class AlicomFusionBusiness {
    private val handler = Handler(Looper.getMainLooper())
    private var token: AlicomFusionAuthToken? = null
    private var callBack: AlicomFusionAuthCallBack? = null
    private var tokenAuthenticated = false

    var usesSdkCaptcha = true
        private set
    /** Template of the running scene; null when none runs. */
    var runningTemplateId: String? = null
        private set
    /** The number-auth page of the running scene, as the app customised it. */
    var page: FusionNumberAuthModel? = null
        private set
    /** Set when the app continued the running scene after its half-way check. */
    var continuedWith: Boolean? = null
        private set
    /** What the app reported through the last HalfWayVerifyResult. */
    var halfWayAnswer: Boolean? = null
        private set
    var isDestroyed = false
        private set

    fun initWithToken(context: Context, schemeCode: String, token: AlicomFusionAuthToken) {
        this.token = token
        current = this
        // Token authentication answers once the app has set its callback.
        handler.post { authenticateToken() }
    }

    fun useSDKSupplyCaptchaModule(use: Boolean) {
        usesSdkCaptcha = use
    }

    fun setAlicomFusionAuthCallBack(callBack: AlicomFusionAuthCallBack) {
        this.callBack = callBack
    }

    fun updateToken(token: AlicomFusionAuthToken) {
        this.token = token
    }

    fun startSceneWithTemplateId(activity: Activity, templateId: String, uiCallBack: AlicomFusionAuthUICallBack) {
        if (isDestroyed || !tokenAuthenticated) return
        runningTemplateId = templateId
        continuedWith = null
        val model = FusionNumberAuthModel()
        uiCallBack.onPhoneNumberVerifyUICustomView(templateId, NUMBER_AUTH_NODE, model)
        model.show(activity)
        page = model
    }

    fun continueSceneWithTemplateId(templateId: String, isSuccess: Boolean) {
        if (templateId == runningTemplateId) continuedWith = isSuccess
    }

    fun stopSceneWithTemplateId(templateId: String) {
        if (templateId == runningTemplateId) finishScene(AlicomFusionEvent("SCENE_STOPPED", "scene stopped by the app"))
    }

    fun destory() {
        page?.close()
        page = null
        runningTemplateId = null
        callBack = null
        isDestroyed = true
    }

    // Run side: the user on the login page and the operator gateway's answer.

    /** The gateway verified the number: the node's verify token, after which the template ends. */
    fun verifyNumber(verifyToken: String?) = whileRunning {
        it.onVerifySuccess(verifyToken, NUMBER_AUTH_NODE, AlicomFusionEvent("VERIFY_SUCCESS", "number verified"))
        finishScene(AlicomFusionEvent("TEMPLATE_FINISHED", "template finished"))
    }

    /** The gateway verified the number half-way: the scene waits for the app's own check. */
    fun verifyNumberHalfWay(verifyToken: String?) = whileRunning {
        val result = HalfWayVerifyResult { success -> halfWayAnswer = success }
        it.onHalfWayVerifySuccess(NUMBER_AUTH_NODE, verifyToken, AlicomFusionEvent("HALF_WAY", "check the token"), result)
    }

    fun failVerification(code: String, message: String) = whileRunning {
        it.onVerifyFailed(AlicomFusionEvent(code, message), NUMBER_AUTH_NODE)
    }

    /** The user leaves the login page without signing in. */
    fun leavePage() = whileRunning { finishScene(AlicomFusionEvent("USER_CANCELLED", "user left the login page")) }

    private fun whileRunning(block: (AlicomFusionAuthCallBack) -> Unit) {
        val callBack = callBack ?: return
        if (runningTemplateId != null) handler.post { block(callBack) }
    }

    private fun authenticateToken() {
        val callBack = callBack ?: return
        val current = token
        if (current?.getAuthToken().isNullOrBlank()) {
            callBack.onSDKTokenAuthFailure(current, AlicomFusionEvent("TOKEN_INVALID", "auth token is empty"))
        } else {
            tokenAuthenticated = true
            callBack.onSDKTokenAuthSuccess()
        }
    }

    private fun finishScene(event: AlicomFusionEvent) {
        page?.close()
        runningTemplateId = null
        val callBack = callBack ?: return
        handler.post { callBack.onTemplateFinish(event) }
    }

    companion object {
        const val NUMBER_AUTH_NODE = "number_auth"

        /** The business most recently initialised, for the run to act on. */
        @Volatile
        var current: AlicomFusionBusiness? = null
            private set
    }
}
