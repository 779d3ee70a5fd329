package alipaycallback

import android.os.Bundle

/** [alipaytask.PayTask.pay] 交给桥的支付结果。 */
interface PayCallback {
    fun onFailure(code: Int, message: String?)
    fun onSuccess(bundle: Bundle?)
    fun onCancel()
}

/** [alipaytask.PayTask.sign] 交给桥的签约结果。 */
interface SignCallback {
    fun onFailure(code: Int, message: String?)
    fun onSuccess()
}
