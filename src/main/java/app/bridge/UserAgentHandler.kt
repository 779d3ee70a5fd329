package app.bridge

import android.content.Context
import android.webkit.WebSettings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * WebView UA Handler
 *
 * 【用途】
 *   让 Flutter 侧经 MethodChannel 拿到 WebSettings.getDefaultUserAgent 返回的默认 UA。
 *
 * 【平台通道】
 *   "com.elvivan.centerservice/user_agent"
 *   - getUserAgent → String (UA)
 */
class UserAgentHandler(
    private val context: Context,
) : MethodChannel.MethodCallHandler {

    companion object {
        const val CHANNEL = "com.elvivan.centerservice/user_agent"
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getUserAgent" -> result.success(getUserAgent())
            else -> result.notImplemented()
        }
    }

    /**
     * @return WebView 默认 UA；取不到时退回 http.agent 系统属性，
     *        还是拿不到就给空串，不返回 null。
     */
    fun getUserAgent(): String {
        return try {
            // getDefaultUserAgent may throw if WebView cannot load. The result is never null, so
            // Flutter can treat it as a String.
            WebSettings.getDefaultUserAgent(context) ?: ""
        } catch (e: Exception) {
            // http.agent is a JVM system property. It may be unset, which gives an empty string.
            System.getProperty("http.agent") ?: ""
        }
    }
}
