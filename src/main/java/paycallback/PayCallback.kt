package paycallback

/** [payment.PayProcessor.pay] 的结果。 */
interface PayCallback {
    fun onSuccess()
    fun onCancel()
    fun onError(code: Int, message: String?)
}

/** [payment.PayProcessor.sign] 的结果。 */
interface PaySignCallback {
    fun onSuccess()
    fun onError(code: Int, message: String?)
}
