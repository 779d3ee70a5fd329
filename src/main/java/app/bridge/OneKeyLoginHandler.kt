/*
 * Bridges three Dart calls to the OneKeyLoginManager singleton: initialising it, prefetching phone
 * info and starting authorisation. Results arrive through SDK callbacks. Replies are posted to the
 * UI thread when context is an Activity. Prefetch results are pushed to Dart as onPreLoginResult
 * over loginChannel, which is assigned after construction. The token is read from the auth result
 * JSON only when the code is 1000.
 */
package app.bridge

import android.app.Activity
import android.app.Application
import android.content.Context
import com.chuanglan.shanyan_sdk.OneKeyLoginManager
import com.chuanglan.shanyan_sdk.listener.InitListener
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/**
 * 闪验 SDK 通道处理
 *
 * channel name: com.elvivan.centerservice/onekey_channel
 *
 * 方法映射:
 *   initSdk   — OneKeyLoginManager.init
 *   preLogin  — OneKeyLoginManager.getPhoneInfo (预取号)
 *   loginAuth — OneKeyLoginManager.loginAuth (拉起授权页, 返回 token)
 */
class OneKeyLoginHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    companion object {
        const val CHANNEL_NAME = "com.elvivan.centerservice/onekey_channel"
        const val TAG = "OnekeyChannelHandler"
    }

    // 用于向 Dart 推送预取号结果（onPreLoginResult）。
    var loginChannel: MethodChannel? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initSdk" -> {
                // A missing appId becomes an empty string and is still passed to init.
                val appId = call.argument<String>("appId").orEmpty()
                initSdk(appId, result)
            }
            "preLogin" -> preLogin(result)
            "loginAuth" -> loginAuth(result)
            else -> result.notImplemented()
        }
    }

    private fun initSdk(appId: String, result: MethodChannel.Result) {
        try {
            val app = context.applicationContext as Application
            // init 异步完成，有 Activity 时回到主线程调用 result.success 桥接回 Dart。
            OneKeyLoginManager.getInstance().init(app, appId, object : InitListener {
                override fun getInitStatus(code: Int, msg: String?) {
                    // 1022 时重新预取号
                    if (code == 1022) {
                        // Besides answering the init call, this starts a prefetch, and its result
                        // reaches Dart separately as onPreLoginResult.
                        fetchPhoneInfo()
                    }
                    val activity = context as? Activity
                    if (activity != null) {
                        activity.runOnUiThread {
                            result.success(mapOf("code" to code, "msg" to (msg ?: "")))
                        }
                        return
                    }
                    // Without an Activity, the reply is sent from whatever thread the SDK calls
                    // back on.
                    result.success(mapOf("code" to code, "msg" to (msg ?: "")))
                }
            })
        } catch (e: Exception) {
            // Only exceptions thrown synchronously by init end up here. Failure codes passed to
            // getInitStatus still reach Dart as a success map carrying that code.
            result.error("INIT_ERROR", e.message, null)
        }
    }

    private fun loginAuth(result: MethodChannel.Result) {
        try {
            // The result is captured by the callback and answered when the SDK calls back, not
            // when loginAuth returns.
            OneKeyLoginManager.getInstance().loginAuth { code, resultBody ->
                onLoginAuthResult(code, resultBody, result)
            }
        } catch (e: Exception) {
            result.error("LOGIN_AUTH_ERROR", e.message, null)
        }
    }

    /**
     * 预取号，立即返回 true。
     * 真正的取号在 [fetchPhoneInfo] 内部完成；context 为 Activity 时，
     * 取号结果以 method "onPreLoginResult" args {code,result} 异步回调到 Dart。
     */
    private fun preLogin(result: MethodChannel.Result) {
        try {
            fetchPhoneInfo()
            result.success(true)
        } catch (e: Exception) {
            result.error("PRE_LOGIN_ERROR", e.message, null)
        }
    }

    private fun fetchPhoneInfo() {
        OneKeyLoginManager.getInstance().getPhoneInfo { code, resultBody ->
            onPhoneInfoResult(code, resultBody)
        }
    }

    private fun onPhoneInfoResult(code: Int, resultBody: String?) {
        val activity = context as? Activity
        // With a non-Activity context no message is sent, so Dart never receives this prefetch
        // result.
        activity?.runOnUiThread {
            loginChannel?.invokeMethod(
                "onPreLoginResult",
                mapOf("code" to code, "result" to resultBody)
            )
        }
    }

    private fun onLoginAuthResult(code: Int, resultBody: String?, result: MethodChannel.Result) {
        // A null body becomes an empty string, so the reply map never holds a null value.
        val reply = mutableMapOf<String, Any>("code" to code, "result" to (resultBody ?: ""))
        if (code == 1000) {
            try {
                // If parsing fails, including on an empty body, the token is an empty string
                // rather than an error. For example, code 1000 with body {"token":"abc"} adds
                // token "abc", and any other code leaves the token key out.
                val json = JSONObject(resultBody ?: "")
                reply["token"] = json.optString("token", "")
            } catch (_: Exception) {
                reply["token"] = ""
            }
        }
        // 有 Activity 时切回主线程再回传结果
        val activity = context as? Activity
        if (activity != null) {
            activity.runOnUiThread { result.success(reply) }
        } else {
            result.success(reply)
        }
    }
}
