package wechatshare

import app.bridge.ShareCallback
import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * 等待微信分享结果的一方：launcher 的 share 发出请求，微信的结果经 WXEntryActivity 交回 [onResp]。
 */
object WechatShare {
    /** 请求未能发给微信（如未安装微信）。 */
    const val SEND_FAILED_CODE = 1001

    /** 发起分享的 AppId，供 WXEntryActivity 解析微信的回传。 */
    var appId: String? = null
    var callback: ShareCallback? = null

    /** errCode 0 为成功，-2 为取消，其余为错误；每次分享只回调一次。 */
    fun onResp(resp: BaseResp) {
        val cb = callback ?: return
        callback = null
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> cb.onSuccess()
            BaseResp.ErrCode.ERR_USER_CANCEL -> cb.onCancel()
            else -> cb.onError(resp.errCode, resp.errStr)
        }
    }
}
