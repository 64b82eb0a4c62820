/*
 * Drives the TelterioAlipay module's pay method through AppHarness, and PayTask.answer decides
 * what each pay call returns. The tests check the rejection codes for no activity, a blank order
 * and a second order while one is running. They also check how missing result fields come back,
 * and that a failed call does not block the next payment.
 */
package ai.telterio.app.alipay

import ai.telterio.app.AppHarness
import com.alipay.sdk.app.PayTask
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayAlipayTest {
    @Test
    fun payRunsOneOrderAtATimeAndAnswersUnpaid() {
        // Before launch there is no current activity, so pay rejects even a valid order.
        assertEquals("E_NO_ACTIVITY", AppHarness.call("TelterioAlipay", "pay", "app_id=1").code)
        AppHarness.launch()
        assertEquals("E_INVALID_ORDER", AppHarness.call("TelterioAlipay", "pay", " ").code)

        // host.call does not wait, unlike AppHarness.call, so this order is still running when the
        // next pay arrives.
        val first = AppHarness.host.call("TelterioAlipay", "pay", "app_id=1&biz_content=a")
        assertEquals("E_PAYMENT_IN_PROGRESS", AppHarness.call("TelterioAlipay", "pay", "app_id=2").code)
        AppHarness.awaitSettled(first)
        assertEquals(PayTask.UNPAID, (first.value as ReadableMap).toHashMap())
    }

    @Test
    fun missingResultFieldsAreEmptyAndAFailedCallFreesTheNextPayment() {
        AppHarness.launch()
        try {
            PayTask.answer = { mapOf("resultStatus" to "9000") }
            val paid = AppHarness.call("TelterioAlipay", "pay", "app_id=1").value as ReadableMap
            assertEquals(mapOf("resultStatus" to "9000", "result" to "", "memo" to ""), paid.toHashMap())

            PayTask.answer = { error("cashier unreachable") }
            val failed = AppHarness.call("TelterioAlipay", "pay", "app_id=2")
            assertEquals("E_ALIPAY_PAY_FAILED" to "cashier unreachable", failed.code to failed.message)
        } finally {
            // PayTask.answer is shared static state, so the unpaid answer is restored even when an
            // assertion fails.
            PayTask.answer = { PayTask.UNPAID }
        }
        assertFalse(AppHarness.call("TelterioAlipay", "pay", "app_id=3").isRejected)
    }
}
