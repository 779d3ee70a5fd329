package wechatpay

/** 服务端下单后返回的微信支付参数。 */
class PayReq(
    val sign: String?,
    val timestamp: String?,
    val partnerId: String?,
    val packageValue: String?,
    val appId: String?,
    val nonceStr: String?,
    val prepayId: String?,
)
