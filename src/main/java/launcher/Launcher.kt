package launcher

import android.app.Activity
import app.bridge.ShareCallback
import callback.PayCallback
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import wechatpay.PayReq
import wechatpay.WechatPay
import wechatshare.ShareBase
import wechatshare.WechatShare

/**
 * 通过微信 OpenSDK 发起支付；结果由 WXPayEntryActivity 交回。发送失败（如未安装微信）时立即回调错误。
 */
fun WechatPay.pay(activity: Activity, req: PayReq, callback: PayCallback) {
    val api = WXAPIFactory.createWXAPI(activity, req.appId)
    api.registerApp(req.appId)
    val request = com.tencent.mm.opensdk.modelpay.PayReq().apply {
        appId = req.appId
        partnerId = req.partnerId
        prepayId = req.prepayId
        packageValue = req.packageValue
        nonceStr = req.nonceStr
        timeStamp = req.timestamp
        sign = req.sign
    }
    appId = req.appId
    this.callback = callback
    if (!api.sendReq(request)) {
        this.callback = null
        callback.onError(BaseResp.ErrCode.ERR_SENT_FAILED, "微信支付请求发送失败，请确认已安装微信")
    }
}

/**
 * 通过微信 OpenSDK 分享网页或图片到会话/朋友圈；结果由 WXEntryActivity 交回。
 * 发送失败时以 [WechatShare.SEND_FAILED_CODE] 回调错误。
 */
fun WechatShare.share(activity: Activity, request: ShareBase, callback: ShareCallback) {
    val media = if (request.shareType == ShareBase.TYPE_IMAGE) {
        WXMediaMessage(WXImageObject(request.imageData))
    } else {
        WXMediaMessage(WXWebpageObject(request.webpageUrl)).apply { thumbData = request.imageData }
    }
    media.title = request.title
    media.description = request.description
    val req = SendMessageToWX.Req().apply {
        transaction = "share" + System.currentTimeMillis()
        message = media
        scene = if (request.timeline) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
    }
    val api = WXAPIFactory.createWXAPI(activity, request.appId)
    api.registerApp(request.appId)
    appId = request.appId
    this.callback = callback
    if (!api.sendReq(req)) {
        this.callback = null
        callback.onError(SEND_FAILED_CODE, "微信分享发送失败，请确认已安装微信")
    }
}
