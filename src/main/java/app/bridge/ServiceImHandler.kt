/*
 * Connects Dart to the Unicorn customer-service SDK. initUnicorn configures the SDK with an app
 * key, status-bar notification settings, an event factory and an image loader. startServiceIm
 * calls Unicorn.initSdk, sets the user info and, once that succeeds, opens CSServiceIMActivity
 * with the chosen group in the intent. Every SDK failure is reported to Dart as an error with a
 * code, and the two setUserInfo failure callbacks also log out of the SDK.
 */
package app.bridge

import android.app.Application
import android.content.Context
import android.content.Intent
import com.elvivan.flutter_bridge.activity.CSServiceIMActivity
import com.qiyukf.nimlib.sdk.RequestCallback
import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig
import com.qiyukf.unicorn.api.Unicorn
import com.qiyukf.unicorn.api.YSFOptions
import com.qiyukf.unicorn.api.YSFUserInfo
import com.qiyukf.unicorn.api.event.EventProcessFactory
import com.qiyukf.unicorn.api.event.SDKEvents
import com.qiyukf.unicorn.api.event.UnicornEventBase
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import unicorn.UnicornEventHandler

/**
 * 七鱼客服 IM 通道处理器
 *
 * channel: com.elvivan.flutter/service_im
 *
 * 通过 [CSServiceIMActivity] 打开客服会话，intent 中携带 serviceGroup。
 */
class ServiceImHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    /**
     * 不加载任何图片的空实现图片加载器。
     */
    class EmptyImageLoader : com.qiyukf.unicorn.api.UnicornImageLoader {
        /**
         * Both methods do nothing, so no image is ever loaded through this loader and the
         * synchronous call always returns null.
         */
        override fun loadImage(url: String?, width: Int, height: Int, listener: com.qiyukf.unicorn.api.ImageLoaderListener?) {}
        override fun loadImageSync(url: String?, width: Int, height: Int): android.graphics.Bitmap? = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initUnicorn" -> initUnicorn(call, result)
            "startServiceIm" -> startServiceIm(call, result)
            else -> result.notImplemented()
        }
    }

    private fun initUnicorn(call: MethodCall, result: MethodChannel.Result) {
        val unicornAppKey = call.argument<String>("appKey").orEmpty()
        // A missing appKey is handled like an empty one and rejected before any SDK work starts.
        if (unicornAppKey.isEmpty()) {
            result.error("INVALID_APPKEY", "unicornAppKey 为空", null)
            return
        }
        try {
            val app = context.applicationContext as Application
            val iconId = try {
                app.packageManager.getApplicationInfo(app.packageName, 0).icon
            } catch (_: Exception) {
                // If the app info cannot be read, the notification icon falls back to the system
                // info drawable.
                android.R.drawable.ic_dialog_info
            }
            val options = YSFOptions().apply {
                val config = StatusBarNotificationConfig().apply {
                    notificationSmallIconId = iconId
                    notificationEntrance = CSServiceIMActivity::class.java
                    notificationExtraType = com.qiyukf.nimlib.sdk.msg.constant.NotificationExtraTypeEnum.MESSAGE
                }
                statusBarNotificationConfig = config
                sdkEvents = SDKEvents().apply {
                    eventProcessFactory = object : EventProcessFactory {
                        override fun eventOf(type: Int): UnicornEventBase<*>? {
                            // Only event type 5 gets a handler, and the factory returns null for
                            // every other type.
                            return if (type == 5) {
                                UnicornEventHandler(context)
                            } else {
                                null
                            }
                        }
                    }
                }
            }
            // 空实现图片加载器
            val loader = EmptyImageLoader()
            // Whatever Unicorn.config returns is passed to Dart as the success value.
            result.success(Unicorn.config(app, unicornAppKey, options, loader))
        } catch (e: Exception) {
            result.error("INIT_ERROR", "七鱼 SDK 初始化失败", e.message)
        }
    }

    private fun startServiceIm(call: MethodCall, result: MethodChannel.Result) {
        // Without serviceGroup, the fixed default group id is used. A missing userId or userData
        // becomes an empty string.
        val serviceGroup = call.argument<String>("serviceGroup") ?: "483193481"
        val userId = call.argument<String>("userId") ?: ""
        val userData = call.argument<String>("userData") ?: ""

        try {
            Unicorn.initSdk()
            val userInfo = YSFUserInfo().apply {
                this.userId = userId
                this.data = userData
            }
            // The activity is started from this callback, so the Dart call is answered only after
            // setUserInfo reports success, or with an error when it fails.
            Unicorn.setUserInfo(userInfo, object : RequestCallback<Void> {
                override fun onSuccess(response: Void?) {
                    // 通过 activity intent 传递分组参数
                    val intent = Intent(context, CSServiceIMActivity::class.java).apply {
                        putExtra("serviceGroup", serviceGroup)
                        // SINGLE_TOP reuses an existing instance at the top of the stack instead
                        // of starting another one.
                        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }
                    context.startActivity(intent)
                    result.success(null)
                }

                override fun onFailed(code: Int) {
                    // Both failure callbacks log out before replying, so the next attempt begins
                    // from a logged-out SDK state.
                    Unicorn.logout()
                    result.error("UNICORN_FAILED", "系统繁忙，请稍后再试", code.toString())
                }

                override fun onException(error: Throwable?) {
                    Unicorn.logout()
                    result.error("UNICORN_ERROR", "系统繁忙，请稍后再试", error?.message)
                }
            })
        } catch (e: Exception) {
            result.error("INIT_ERROR", "七鱼 SDK 初始化失败", e.message)
        }
    }

    companion object {
        const val CHANNEL_NAME = "com.elvivan.flutter/service_im"
        const val TAG = "ServiceImHandler"
    }
}
