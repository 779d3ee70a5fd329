// Stand-in for the Alipay SDK's OpenAuthTask (a billing service, not rebuilt here): every signing
// answers unsigned (status 4000, failed); only a test's own call may set another answer.
package com.alipay.sdk.app

import android.app.Activity
import android.os.Bundle

class OpenAuthTask(private val activity: Activity) {

    enum class BizType { Invoice, AccountAuth, Deduct }

    fun interface Callback {
        fun onResult(resultCode: Int, memo: String?, bundle: Bundle?)
    }

    fun execute(scheme: String?, bizType: BizType, params: Map<String, String?>, callback: Callback, isShowLoading: Boolean) {
        callback.onResult(answer, null, null)
    }

    companion object {
        /** The status every execute answers; set only by tests. */
        @Volatile
        var answer = 4000
    }
}
