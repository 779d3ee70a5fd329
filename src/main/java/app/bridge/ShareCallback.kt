package app.bridge

/** 微信分享的结果。 */
interface ShareCallback {
    fun onSuccess()
    fun onError(code: Int, message: String?)
    fun onCancel()
}
