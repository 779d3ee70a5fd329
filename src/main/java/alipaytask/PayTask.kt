package alipaytask

import alipaycallback.PayCallback
import alipaycallback.SignCallback
import android.app.Activity
import paycallback.PaySignCallback
import payment.PayInfo
import payment.PayProcessor

/**
 * 用 [PayProcessor] 支付/签约，并把结果转交给桥的回调。
 */
object PayTask {

    fun <T : PayInfo> pay(processor: PayProcessor<T>, activity: Activity, info: T, callback: PayCallback) {
        processor.pay(activity, info, object : paycallback.PayCallback {
            override fun onSuccess() = callback.onSuccess(null)
            override fun onCancel() = callback.onCancel()
            override fun onError(code: Int, message: String?) = callback.onFailure(code, message)
        })
    }

    fun <T : PayInfo> sign(processor: PayProcessor<T>, activity: Activity, info: T, callback: SignCallback) {
        processor.sign(activity, info, object : PaySignCallback {
            override fun onSuccess() = callback.onSuccess()
            override fun onError(code: Int, message: String?) = callback.onFailure(code, message)
        })
    }
}
