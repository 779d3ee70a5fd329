/*
 * Copies the three known keys out of the SDK's raw result map into nullable fields. Unknown keys
 * are ignored, and missing ones stay null.
 */
package alipay

import android.text.TextUtils

/**
 * 支付宝同步回调结果结构。
 */
class AlipayResult(rawResult: Map<String, String>) {
    var resultStatus: String? = null
    var result: String? = null
    var memo: String? = null

    init {
        for (key in rawResult.keys) {
            when {
                TextUtils.equals(key, "resultStatus") -> resultStatus = rawResult[key]
                TextUtils.equals(key, "result") -> result = rawResult[key]
                TextUtils.equals(key, "memo") -> memo = rawResult[key]
            }
        }
    }
}
