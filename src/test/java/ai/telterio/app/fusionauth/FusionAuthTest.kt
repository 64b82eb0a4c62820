/*
 * Tests the TelterioFusionAuth module against an AlicomFusionBusiness double, reaching the
 * instance the module created through its current field. checkAvailability reads SIM state and
 * operator from the shadow TelephonyManager, and getPackageSign reads installed signing info. The
 * start helper begins a sign-in and idles the looper so the token auth and scene start run, then
 * returns the promise and its business. Each sign-in outcome (verify token, half-way token,
 * failure, leaving the page, custom buttons, timeout, host invalidation) is checked to settle the
 * promise and destroy the business.
 */
package ai.telterio.app.fusionauth

import ai.telterio.app.AppHarness
import ai.telterio.app.R
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.telephony.TelephonyManager
import android.widget.ImageView
import com.alicom.fusion.auth.AlicomFusionBusiness
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FusionAuthTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Sets the SIM state and operator on the shadow before each read, so every call sees only the
     * values it was given.
     */
    private fun availability(simState: Int, operator: String?): Map<String, Any?> {
        val telephony = AppHarness.reactContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(telephony).setSimState(simState)
        shadowOf(telephony).setSimOperator(operator)
        return (AppHarness.call("TelterioFusionAuth", "checkAvailability").value as ReadableMap).toHashMap()
    }

    /** Starts a sign-in and runs the SDK's token auth and scene start; returns the promise and the business. */
    private fun start(authToken: String = "auth-token"): Pair<PromiseImpl, AlicomFusionBusiness?> {
        val promise = AppHarness.host.call("TelterioFusionAuth", "start", authToken, "scheme-1", "template-1")
        looper.idle()
        return promise to AlicomFusionBusiness.current
    }

    @Test
    fun checkAvailabilityReadsSimStateAndCarrierCode() {
        AppHarness.launch()
        // Only a ready SIM makes the service available, while the carrier is still derived when
        // the SIM is absent, as 46001 shows below.
        assertEquals(mapOf("available" to true, "carrier" to "CMCC"), availability(TelephonyManager.SIM_STATE_READY, "46000"))
        val carriers = listOf("46002", "46007", "46001", "46009", "46003", "46011", "46010", "31026", null)
            .map { availability(TelephonyManager.SIM_STATE_READY, it)["carrier"] }
        // Each code maps as listed, and unlisted codes or a null operator give UNKNOWN.
        assertEquals(listOf("CMCC", "CMCC", "CUCC", "CUCC", "CTCC", "CTCC", "UNKNOWN", "UNKNOWN", "UNKNOWN"), carriers)
        assertEquals(mapOf("available" to false, "carrier" to "CUCC"), availability(TelephonyManager.SIM_STATE_ABSENT, "46001"))
    }

    @Test
    fun getPackageSignHashesTheFirstSigner() {
        AppHarness.launch()
        // Before any signing info is installed, the call rejects with PACKAGE_SIGN_FAILED.
        assertEquals("PACKAGE_SIGN_FAILED", AppHarness.call("TelterioFusionAuth", "getPackageSign").code)
        val context = AppHarness.reactContext
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        info.signingInfo = SigningInfo().also {
            // Two signatures are installed, and the expected value is a 32-character hex string.
            shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3)), Signature(byteArrayOf(4))))
        }
        shadowOf(context.packageManager).installPackage(info)
        assertEquals("5289df737df57326fcdd22597afb1fac", AppHarness.call("TelterioFusionAuth", "getPackageSign").value)
    }

    @Test
    fun startShowsTheCustomisedPageAndResolvesTheVerifyToken() {
        AppHarness.launch()
        val (promise, business) = start()
        val page = business!!.page!!
        assertEquals("template-1", business.runningTemplateId)
        assertFalse(business.usesSdkCaptcha)
        assertEquals("本机号码一键登录", page.builder.settings["logBtnText"])
        // The custom views are checked in insertion order: logo, the other-login button, then the
        // close button.
        assertEquals(listOf("brand_logo", "use_other_login", "close_auth"), page.customViews.keys.toList())
        val logo = page.customViews.getValue("brand_logo").view as ImageView
        assertEquals(R.drawable.splashscreen_logo, shadowOf(logo.drawable).createdFromResId)

        // A verify token resolves the promise with that token and destroys the business.
        business.verifyNumber("verify-token")
        AppHarness.awaitSettled(promise)
        assertEquals("verify-token", promise.value)
        assertTrue(business.isDestroyed)

        val (_, second) = start()
        // A second sign-in left open is destroyed when the host is invalidated.
        AppHarness.host.invalidate()
        assertTrue(second!!.isDestroyed)
    }

    @Test
    fun halfWayResultIsAnsweredByCompleteVerification() {
        AppHarness.launch()
        val (promise, business) = start()
        // A half-way token resolves the promise at once, but the business stays alive until
        // completeVerification answers.
        business!!.verifyNumberHalfWay("half-token")
        AppHarness.awaitSettled(promise)
        assertEquals("half-token", promise.value)

        AppHarness.host.call("TelterioFusionAuth", "completeVerification", true)
        // Answering true records the answer and continues the flow; the template is still running
        // after an idle and is destroyed 250 ms later.
        assertEquals(true to true, business.halfWayAnswer to business.continuedWith)
        looper.idle()
        assertEquals("template-1", business.runningTemplateId)
        looper.idleFor(Duration.ofMillis(250))
        assertTrue(business.isDestroyed)

        val (_, refused) = start()
        refused!!.verifyNumberHalfWay("half-token")
        looper.idle()
        // Answering false never continues the flow, and the business is destroyed after the next
        // idle.
        AppHarness.host.call("TelterioFusionAuth", "completeVerification", false)
        looper.idle()
        assertEquals(false, refused.halfWayAnswer)
        assertNull(refused.continuedWith)
        assertTrue(refused.isDestroyed)
    }

    @Test
    fun signInTimesOutTwentySecondsAfterItsOwnStart() {
        AppHarness.launch()
        // The first sign-in starts at 0 s and the second at 10 s. At 20 s the second is still
        // pending, and at 30 s, 20 s after its own start, it fails with AUTH_TIMEOUT.
        start()
        looper.idleFor(Duration.ofSeconds(10))
        val (promise, business) = start()
        looper.idleFor(Duration.ofSeconds(10))
        assertFalse(promise.isSettled)
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals("AUTH_TIMEOUT", promise.code)
        assertTrue(business!!.isDestroyed)
    }

    @Test
    fun eachFailedOutcomeRejectsWithItsCode() {
        // Before launch there is no activity, so start rejects with NO_ACTIVITY.
        assertEquals("NO_ACTIVITY", AppHarness.call("TelterioFusionAuth", "start", "t", "s", "template-1").code)
        AppHarness.launch()
        // Each action runs on a fresh sign-in, and its rejection code is collected in order.
        val outcomes = listOf<(AlicomFusionBusiness) -> Unit>(
            { it.failVerification("600011", "gateway refused") },
            { it.leavePage() },
            { it.page!!.customViews.getValue("use_other_login").view.performClick() },
            { it.page!!.customViews.getValue("close_auth").view.performClick() },
        ).map { act ->
            val (promise, business) = start()
            act(business!!)
            AppHarness.awaitSettled(promise)
            assertTrue(business.isDestroyed)
            promise.code
        }
        assertEquals(listOf("ONE_CLICK_VERIFY_FAILED", "AUTH_CANCELLED", "USE_OTHER_LOGIN", "BROWSE_AS_GUEST"), outcomes)
        // A blank auth token fails at the token auth step.
        assertEquals("TOKEN_AUTH_FAILED", start(authToken = " ").first.code)
    }
}
