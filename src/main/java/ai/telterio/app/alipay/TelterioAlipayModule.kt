package ai.telterio.app.alipay

import android.os.Handler
import android.os.Looper
import com.alipay.sdk.app.PayTask
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Exposes Alipay's PayTask to JavaScript and allows only one payment at a time per module
 * instance.
 */
class TelterioAlipayModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val paymentInProgress = AtomicBoolean(false)

    override fun getName(): String = MODULE_NAME

    @ReactMethod
    fun pay(orderString: String, promise: Promise) {
        val activity = reactContext.currentActivity
        if (activity == null) {
            promise.reject(NO_ACTIVITY_CODE, "支付宝支付需要前台 Activity")
            return
        }

        if (orderString.isBlank()) {
            promise.reject(INVALID_ORDER_CODE, "支付宝订单参数为空")
            return
        }

        // Only one caller can flip the flag. It is cleared only after the promise settles, so a
        // second call before then is rejected rather than queued.
        if (!paymentInProgress.compareAndSet(false, true)) {
            promise.reject(PAYMENT_IN_PROGRESS_CODE, "已有支付宝支付正在处理中")
            return
        }

        // payV2 returns its result synchronously, so it runs on a separate thread and leaves the
        // calling thread free.
        Thread {
            try {
                val result = PayTask(activity).payV2(orderString, true)
                val map = Arguments.createMap().apply {
                    // Missing keys become empty strings, so JavaScript always receives all three
                    // fields.
                    putString("resultStatus", result["resultStatus"] ?: "")
                    putString("result", result["result"] ?: "")
                    putString("memo", result["memo"] ?: "")
                }
                // The flag is reset and the promise settled in the same main-thread task, so a
                // retry cannot start before the result is delivered.
                mainHandler.post {
                    paymentInProgress.set(false)
                    promise.resolve(map)
                }
            } catch (error: Exception) {
                mainHandler.post {
                    paymentInProgress.set(false)
                    promise.reject(
                        PAYMENT_FAILED_CODE,
                        error.message ?: "支付宝支付调用失败",
                        error
                    )
                }
            }
        }.start()
    }

    private companion object {
        const val MODULE_NAME = "TelterioAlipay"
        const val NO_ACTIVITY_CODE = "E_NO_ACTIVITY"
        const val INVALID_ORDER_CODE = "E_INVALID_ORDER"
        const val PAYMENT_IN_PROGRESS_CODE = "E_PAYMENT_IN_PROGRESS"
        const val PAYMENT_FAILED_CODE = "E_ALIPAY_PAY_FAILED"
    }
}
