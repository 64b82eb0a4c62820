// Stand-in for Alipay's client SDK payment call (com.alipay.sdk.app.PayTask). The real task hands
// the order to the Alipay app or its web cashier and blocks until the user leaves it; billing
// can't happen here, so every order ends unpaid, as when the user backs out of the cashier.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {
    /** Blocks the calling thread like the real call and returns the cashier's result fields. */
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> = answer(orderInfo)

    companion object {
        /** The order left unpaid: the user cancelled in the cashier. */
        val UNPAID: Map<String, String> = mapOf("resultStatus" to "6001", "result" to "", "memo" to "用户中途取消")

        /** How the cashier answers an order. Only tests change it (to a paid result); default unpaid. */
        @Volatile
        var answer: (orderInfo: String) -> Map<String, String> = { UNPAID }
    }
}
