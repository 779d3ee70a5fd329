package app.bridge

import android.os.Handler
import android.os.Looper
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * App 退出 Handler
 *
 * 【用途】
 *   Flutter 侧请求退出 App：
 *     1. 先回复 Flutter
 *     2. ActivityUtils.finishAllActivities() —— 关闭所有 Activity
 *     3. 300ms 后 AppUtils.exitApp() 退出 App
 *
 * 【平台通道】
 *   "flutter_bridge/app_exit"
 *   - exitApp
 */
class AppExitHandler : MethodChannel.MethodCallHandler {

    companion object {
        const val CHANNEL = "flutter_bridge/app_exit"
        const val DELAY_MS = 300L
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "exitApp" -> {
                // The reply goes first, because once the app exits, no reply can reach Flutter.
                result.success(null)
                ActivityUtils.finishAllActivities()
                // The delay gives the finishing Activities 300ms before the app is exited.
                Handler(Looper.getMainLooper()).postDelayed({
                    AppUtils.exitApp()
                }, DELAY_MS)
            }
            else -> result.notImplemented()
        }
    }
}
