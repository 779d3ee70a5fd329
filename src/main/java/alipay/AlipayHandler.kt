/*
 * Runs Alipay payment and deduction signing and turns each SDK outcome into one call on the
 * caller's callback. pay stores its callback, runs the blocking PayTask.payV2 on a new thread, and
 * posts the raw result map to a main-looper Handler, which maps the status to success, cancel or
 * error. sign stores its callback and passes the shared authCallback to OpenAuthTask. Each
 * callback field holds only the latest caller and is cleared after one report, so starting a
 * second pay or sign before the first finishes replaces the earlier callback.
 */
package alipay

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.alipay.sdk.app.OpenAuthTask
import com.alipay.sdk.app.PayTask
import payresult.ResultCodes
import payment.PayProcessor
import paycallback.PayCallback
import paycallback.PaySignCallback

/**
 * 用支付宝 SDK 实现 [PayProcessor]：支付与签约。
 */
class AlipayHandler : PayProcessor<AlipayInfo> {

    /**
     * Set by pay and read on the main thread by handler. It is null between payments, so a
     * repeated result message reaches no one.
     */
    private var payCallback: PayCallback? = null
    private var signCallback: PaySignCallback? = null

    /**
     * Bound to the main looper so payment callbacks run on the UI thread even though payV2 returns
     * on a worker thread.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (MSG_PAY_RESULT == msg.what ) {
                @Suppress("unchecked_cast")
                val payResult = AlipayResult(msg.obj as Map<String, String>)
                // A missing resultStatus key leaves null, which matches neither code and goes to
                // onError through ResultCodes.
                val resultStatus = payResult.resultStatus
                // 9000 为成功，6001 为用户取消，其余按错误处理
                when {
                    TextUtils.equals(resultStatus, "9000") -> {
                        payCallback?.onSuccess()
                    }
                    TextUtils.equals(resultStatus, "6001") -> {
                        payCallback?.onCancel()
                    }
                    else->payCallback?.onError(ResultCodes.status(resultStatus), ResultCodes.message(resultStatus))
                }
                // Cleared after one report so no reference to the caller outlives this payment.
                payCallback = null
            }
        }
    }

    /**
     * 9000 reports success and any other status an error; signCallback is then cleared.
     */
    private val authCallback = OpenAuthTask.Callback { status, _, _ ->
        // 9000 为成功，其余状态均按失败回调
        when {
            status == 9000 -> {
                signCallback?.onSuccess()
            }
            else -> {
                signCallback?.onError(status, ResultCodes.message(status.toString()))
            }
        }
        signCallback = null
    }

    override fun pay(activity: Activity, payInfo: AlipayInfo, payCallback: PayCallback) {
        this.payCallback = payCallback
        // 在子线程中发起支付，结果通过 handler 回到主线程
        Thread {
            // payV2 blocks until the Alipay flow ends, which is why it runs off the main thread.
            val result = PayTask(activity).payV2(payInfo.getOrderString(), true)
            val msg = Message().apply {
                what = MSG_PAY_RESULT
                obj = result
            }
            // Hands the result map across threads to handleMessage.
            handler.sendMessage(msg)
        }.start()
    }

    override fun sign(activity: Activity, payInfo: AlipayInfo, paySignCallback: PaySignCallback) {
        this.signCallback = paySignCallback
        // The sign string goes first and the order string travels in the sign_params entry. The
        // outcome arrives through authCallback.
        OpenAuthTask(activity).execute(
             payInfo.getSignString(),
            OpenAuthTask.BizType.Deduct,
            mapOf("sign_params" to payInfo.getOrderString()),
            authCallback,
            true
        )
    }

    companion object {
        /**
         * Tags payment results posted to handler so handleMessage ignores any other message.
         */
        const val MSG_PAY_RESULT = 1
    }
}
