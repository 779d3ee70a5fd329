package wechatpay

import android.os.Bundle
import callback.PayCallback
import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * 等待微信支付结果的一方：launcher 的 pay 发出请求，微信的结果经 WXPayEntryActivity 交回 [onResp]。
 */
object WechatPay {
    /** 发起支付的 AppId，供 WXPayEntryActivity 解析微信的回传。 */
    var appId: String? = null
    var callback: PayCallback? = null

    /** errCode 0 为成功，-2 为取消，其余为错误；每次支付只回调一次。 */
    fun onResp(resp: BaseResp) {
        val cb = callback ?: return
        callback = null
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> cb.onSuccess(Bundle().also { resp.toBundle(it) })
            BaseResp.ErrCode.ERR_USER_CANCEL -> cb.onCancel()
            else -> cb.onError(resp.errCode, resp.errStr)
        }
    }
}
