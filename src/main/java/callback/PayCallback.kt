package callback

import android.os.Bundle

/** 微信支付 / H5 支付的结果。 */
interface PayCallback {
    fun onSuccess(bundle: Bundle?)
    fun onError(code: Int, message: String?)
    fun onCancel()
}
