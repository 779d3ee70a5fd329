// Stand-in for the Alipay SDK's PayTask (a billing service, not rebuilt here): every payment answers
// unpaid (resultStatus "4000", payment failed); only a test's own call may set another answer.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {

    /** The SDK's synchronous pay result: resultStatus, result and memo. */
    fun payV2(orderInfo: String?, isShowPayLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to answer, "result" to "", "memo" to "")

    companion object {
        /** The resultStatus every payV2 answers; set only by tests. */
        @Volatile
        var answer = "4000"
    }
}
