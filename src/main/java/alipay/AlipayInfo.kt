/*
 * Mutable data holder for the order and sign strings that the Alipay handler passes to the SDK.
 * Both default to null, and the getters return them unchanged.
 */
package alipay

import payment.PayInfo

/**
 * 封装支付宝下单/签约所需的两段字符串：
 * - [orderInfo]：`PayTask` 的订单串，签约时作为 `sign_params` 传入 `OpenAuthTask`。
 * - [signInfo]：签约时作为 `OpenAuthTask.execute` 的第一个参数。
 */
data class AlipayInfo(var orderInfo: String? = null, var signInfo: String? = null) : PayInfo {
    fun getOrderString():String? {
        return orderInfo
    }

    fun getSignString():String? {
        return signInfo
    }

    override fun toString(): String {
        return "AliPayInfoImpl{" +
            "orderInfo='" + orderInfo + '\'' +
            '}'
    }
}
