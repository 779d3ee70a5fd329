// Stand-in for the one-key login sign-in SDK (a sign-in service, not rebuilt): init reports its
// status; with no carrier network here, phone info and auth fail unless a test's own call sets a result.
package com.chuanglan.shanyan_sdk

import android.app.Application
import com.chuanglan.shanyan_sdk.listener.InitListener
import com.chuanglan.shanyan_sdk.listener.ResultListener

class OneKeyLoginManager private constructor() {

    /** What getPhoneInfo and loginAuth answer (code to result); only tests set a success. */
    var phoneInfoResult: Pair<Int, String?> = UNAVAILABLE to NO_CARRIER
    var loginAuthResult: Pair<Int, String?> = UNAVAILABLE to NO_CARRIER

    fun init(application: Application, appId: String, listener: InitListener) {
        if (appId.isEmpty()) listener.getInitStatus(UNAVAILABLE, "appId is empty")
        else listener.getInitStatus(INITIALISED, "initialised")
    }

    fun getPhoneInfo(listener: ResultListener) = listener.onResult(phoneInfoResult.first, phoneInfoResult.second)

    fun loginAuth(listener: ResultListener) = listener.onResult(loginAuthResult.first, loginAuthResult.second)

    companion object {
        const val INITIALISED = 1022
        const val UNAVAILABLE = 1023
        const val NO_CARRIER = "no carrier network on this device"
        private val instance = OneKeyLoginManager()

        @JvmStatic fun getInstance(): OneKeyLoginManager = instance
    }
}
