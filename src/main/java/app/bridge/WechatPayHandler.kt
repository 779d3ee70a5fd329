/*
 * Starts an app payment ("pay") or a web payment ("h5Pay") from a Flutter call and replies with a
 * resultCode/message map. The code is 0 on success, -2 on cancel, the callback's code on error,
 * and -1 when the payment cannot start. Unlike ShareHandler, there is no shared busy flag, so
 * overlapping payments are not refused here. Each request guards only its own reply, using a local
 * completed flag.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import callback.PayCallback
import h5pay.H5Pay
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import launcher.pay
import wechatpay.PayReq
import wechatpay.WechatPay

/**
 * 微信支付 Method Channel handler.
 */
class WechatPayHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "pay" -> startPay(call, result)
            "h5Pay" -> startH5Pay(call, result)
            else -> result.notImplemented()
        }
    }

    private fun startPay(call: MethodCall, result: MethodChannel.Result) {
        // Any Activity will do here, while startH5Pay needs a ComponentActivity. A plain Activity
        // can run pay but gets -1 from h5Pay.
        val activity = context as? Activity
        if (activity == null) {
            result.success(buildResultMap(-1, "Activity 不可用"))
            return
        }
        // None of these arguments is checked, so missing values reach PayReq as null. This differs
        // from mwebUrl, which startH5Pay validates.
        val appId = call.argument<String>("appId")
        val partnerId = call.argument<String>("partnerId")
        val prepayId = call.argument<String>("prepayId")
        val packageValue = call.argument<String>("packageValue")
        val nonceStr = call.argument<String>("nonceStr")
        val timestamp = call.argument<String>("timestamp")
        val sign = call.argument<String>("sign")
        // PayReq takes its arguments in this order (sign, timestamp, partnerId, packageValue,
        // appId, nonceStr, prepayId), not the order they were read. Position matters because every
        // argument is a String?.
        val req = PayReq(sign, timestamp, partnerId, packageValue, appId, nonceStr, prepayId)
        // Keeps a second callback from replying on the same Result, which Flutter would reject.
        var completed = false
        WechatPay.pay(activity, req, object : PayCallback {
            // The Bundle is not used, and success reports only resultCode 0.
            override fun onSuccess(bundle: Bundle?) {
                if (completed) return
                completed = true
                result.success(successResultMap())
            }

            override fun onError(code: Int, message: String?) {
                if (completed) return
                completed = true
                result.success(buildResultMap(code, message))
            }

            override fun onCancel() {
                if (completed) return
                completed = true
                result.success(cancelResultMap())
            }
        })
    }

    /** 启动 H5支付 */
    fun startH5Pay(call: MethodCall, result: MethodChannel.Result) {
        val activity = context as? ComponentActivity
        if (activity == null) {
            result.success(buildResultMap(-1, "Activity 不可用 (需 ComponentActivity)"))
            return
        }
        val mwebUrl = call.argument<String>("mwebUrl")
        // Both null and "" reply -1 without starting H5Pay.
        if (mwebUrl.isNullOrEmpty()) {
            result.success(buildResultMap(-1, "mwebUrl 为空"))
            return
        }
        var completed = false
        // Uses the same once-only completed guard and the same result maps as startPay, so Flutter
        // cannot tell which path produced a reply.
        H5Pay.startPay(activity, mwebUrl, object : PayCallback {
            override fun onSuccess(bundle: Bundle?) {
                if (completed) return
                completed = true
                result.success(successResultMap())
            }

            override fun onError(code: Int, message: String?) {
                if (completed) return
                completed = true
                result.success(buildResultMap(code, message))
            }

            override fun onCancel() {
                if (completed) return
                completed = true
                result.success(cancelResultMap())
            }
        })
    }

    /**
     * A null message becomes the generic payment failure text, so the map never holds null.
     */
    private fun buildResultMap(code: Int, message: String?): Map<String, Any> = mapOf(
        RESULT_CODE_KEY to code,
        MESSAGE_KEY to (message ?: "支付失败"),
    )

    private fun successResultMap(): Map<String, Any> = mapOf(
        RESULT_CODE_KEY to SUCCESS_CODE,
    )

    private fun cancelResultMap(): Map<String, Any> = mapOf(
        RESULT_CODE_KEY to CANCEL_CODE,
        MESSAGE_KEY to "用户取消支付",
    )

    companion object {
        const val CHANNEL_NAME = "com.elvivan.flutter/wechat_pay"
        const val HANDLER_NAME = "WechatPayHandler"
        const val RESULT_CODE_KEY = "resultCode"
        const val MESSAGE_KEY = "message"
        const val SUCCESS_CODE = 0
        const val CANCEL_CODE = -2
    }
}
