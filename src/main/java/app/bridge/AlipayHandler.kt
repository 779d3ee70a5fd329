/*
 * Bridges a Flutter method channel to the Alipay SDK task calls. onMethodCall routes "pay" and
 * "sign" to methods that need the held Context to be an Activity. Each method wraps orderInfo and
 * scheme from the call into an AlipayInfo and starts PayTask with a fresh AlipayClient and a
 * callback object. Every outcome, failure included, goes back through result.success as a map
 * holding resultCode and sometimes message, so the Dart side tells outcomes apart by code rather
 * than by a channel error. Each call keeps its own reply-once flag, which the callback methods
 * check before answering.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.os.Bundle
import alipay.AlipayHandler as AlipayClient
import alipay.AlipayInfo
import alipaycallback.PayCallback
import alipaycallback.SignCallback
import alipaytask.PayTask
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 支付宝 SDK 桥 Handler
 *
 * 【用途】
 *   Flutter 侧调起支付宝：
 *     - pay：拉起支付宝支付，回调结果
 *     - sign：拉起支付宝签约，回调结果
 *
 * 【平台通道】
 *   "com.elvivan.flutter/alipay"
 *   - pay  {orderInfo, scheme?} → { resultCode, message? }
 *   - sign {orderInfo, scheme?} → { resultCode, message? }
 */
class AlipayHandler(
    private val context: Context,
) : MethodChannel.MethodCallHandler {

    companion object {
        const val TAG = "AlipayHandler"
        const val CHANNEL = "com.elvivan.flutter/alipay"

        /** 结果 Map 的键名与结果码 */
        const val RESULT_CODE_KEY = "resultCode"
        const val MESSAGE_KEY = "message"
        /**
         * Codes Flutter can see are 0 for success, -2 for cancel (pay only) and -1 when there is
         * no Activity. Any other value is the code passed to onFailure, unchanged.
         */
        const val CODE_SUCCESS = 0
        const val CODE_CANCELLED = -2
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "pay" -> pay(call, result)
            "sign" -> sign(call, result)
            else -> result.notImplemented()
        }
    }

    fun pay(call: MethodCall, result: MethodChannel.Result) {
        // A non-Activity Context makes every pay call answer resultCode -1 without reaching the
        // SDK.
        val activity = context as? Activity
        if (activity == null) {
            result.success(buildResultMap(-1, "Activity 不可用"))
            return
        }

        val info = AlipayInfo(
            call.argument<String>("orderInfo"),
            call.argument<String>("scheme"),
        )

        // 保证只回复 Flutter 一次
        var callbackDone = false
        // callbackDone is local to this call and captured by the callback object, so any later
        // callback for the same request returns early instead of replying a second time to the
        // same Result.
        PayTask.pay(AlipayClient(), activity, info, object : PayCallback {
            override fun onFailure(code: Int, message: String?) {
                if (callbackDone) return
                callbackDone = true
                result.success(buildResultMap(code, message))
            }

            // The Bundle is not read; success reports only resultCode 0, with no message key.
            override fun onSuccess(bundle: Bundle?) {
                if (callbackDone) return
                callbackDone = true
                result.success(buildSuccessMap())
            }

            override fun onCancel() {
                if (callbackDone) return
                callbackDone = true
                result.success(buildCancelMap())
            }
        })
    }

    fun sign(call: MethodCall, result: MethodChannel.Result) {
        val activity = context as? Activity
        if (activity == null) {
            result.success(buildResultMap(-1, "Activity 不可用"))
            return
        }

        val info = AlipayInfo(
            call.argument<String>("orderInfo"),
            call.argument<String>("scheme"),
        )

        // 保证只回复 Flutter 一次
        var callbackDone = false
        // Same flow as pay, but SignCallback has no cancel path, so only 0, -1 or the code passed
        // to onFailure reach Flutter.
        PayTask.sign(AlipayClient(), activity, info, object : SignCallback {
            override fun onFailure(code: Int, message: String?) {
                if (callbackDone) return
                callbackDone = true
                result.success(buildResultMap(code, message))
            }

            override fun onSuccess() {
                if (callbackDone) return
                callbackDone = true
                result.success(buildSuccessMap())
            }
        })
    }

    private fun buildSuccessMap(): Map<String, Any> =
        mapOf(RESULT_CODE_KEY to CODE_SUCCESS)

    private fun buildCancelMap(): Map<String, Any> =
        mapOf(
            RESULT_CODE_KEY to CODE_CANCELLED,
            MESSAGE_KEY to "用户取消",
        )

    /**
     * A null message becomes the default text, so failure maps from both pay and sign always carry
     * a message key; e.g. onFailure(7, null) yields {resultCode: 7, message: 支付失败}.
     */
    private fun buildResultMap(code: Int, msg: String?): Map<String, Any> =
        mapOf(
            RESULT_CODE_KEY to code,
            MESSAGE_KEY to (msg ?: "支付失败"),
        )
}
