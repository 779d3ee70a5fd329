package payment

import android.app.Activity
import paycallback.PayCallback
import paycallback.PaySignCallback

/** 一个支付渠道：支付与签约。 */
interface PayProcessor<T : PayInfo> {
    fun pay(activity: Activity, payInfo: T, payCallback: PayCallback)

    fun sign(activity: Activity, payInfo: T, paySignCallback: PaySignCallback)
}
