/*
 * Handles setSecureFlag by adding or clearing FLAG_SECURE on the window of the Activity this
 * handler was built with. The flag change is posted to the UI thread while the Dart call is
 * answered straight away, so the reply can arrive before the window has changed.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 防截屏/录屏通道处理
 *
 * Channel: com.elvivan.flutter/secure_window
 *
 * 方法映射:
 *   setSecureFlag(args: {secure: true/false}) — 添加/清除 WindowManager.LayoutParams.FLAG_SECURE
 */
class SecureWindowHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    companion object {
        const val CHANNEL_NAME = "com.elvivan.flutter/secure_window"
        const val TAG = "SecureWindow"
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setSecureFlag" -> {
                // A missing or null secure argument counts as false, which clears the flag.
                val secure = call.argument<Boolean>("secure") ?: false
                val activity = context as? Activity
                // A non-Activity context has no window to change, so the call still succeeds but
                // does nothing.
                if (activity == null) {
                    result.success(null)
                    return
                }
                activity.runOnUiThread { applySecureFlag(secure, activity) }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun applySecureFlag(secure: Boolean, activity: Activity) {
        if (secure) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
