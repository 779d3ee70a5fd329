package payresult

/**
 * 支付宝 resultStatus（既非 9000 成功也非 6001 取消）对应的结果码与说明。
 */
object ResultCodes {

    /** resultStatus 的数值；缺失或非数字时为 -1。 */
    fun status(resultStatus: String?): Int = resultStatus?.toIntOrNull() ?: -1

    fun message(resultStatus: String?): String = when (resultStatus) {
        "8000" -> "正在处理中，支付结果未知"
        "4000" -> "订单支付失败"
        "5000" -> "重复请求"
        "6002" -> "网络连接出错"
        "6004" -> "支付结果未知"
        else -> "支付失败"
    }
}
