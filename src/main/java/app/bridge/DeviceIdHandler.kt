/*
 * Serves the OAID and Android ID to Flutter and uses DeviceIdStore as a fallback. Each fresh
 * non-empty value is saved, and an empty or failed lookup answers with the last saved value, or ""
 * if there is none. getAndroidId replies synchronously. fetchOaid replies from OaidHelper's
 * callbacks, so every reply goes through replyOnMainThread.
 */
package app.bridge

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import oaid.OaidCallback
import oaid.OaidHelper

/**
 * 设备标识 Method Channel handler.
 *
 * OAID 异步回调经 [DeviceIdStore] 持久化，AndroidID 同步降级。
 */
class DeviceIdHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getOaid" -> fetchOaid(result)
            "getAndroidId" -> result.success(getAndroidId())
            else -> result.notImplemented()
        }
    }

    /**
     * A null from the resolver becomes "". That, or any exception, falls back to the stored id, so
     * the result is never null.
     */
    @SuppressLint("HardwareIds")
    fun getAndroidId(): String {
        return try {
            val id = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID,
            ) ?: ""
            if (id.isNotEmpty()) {
                DeviceIdStore.saveAndroidId(context, id)
                id
            } else {
                DeviceIdStore.getStoredAndroidId(context)
            }
        } catch (e: Exception) {
            DeviceIdStore.getStoredAndroidId(context)
        }
    }

    /**
     * 异步获取 OAID。
     *
     * 取得非空值时写入缓存；为空或出错时回复缓存值。结果经 [replyOnMainThread] 回复。
     */
    fun fetchOaid(result: MethodChannel.Result) {
        try {
            OaidHelper.getOaid(context, object : OaidCallback {
                override fun onSuccess(oaid: String?) {
                    // The value is saved before the reply, so a later call whose lookup fails
                    // still gets this OAID from the store.
                    if (!oaid.isNullOrEmpty()) {
                        DeviceIdStore.saveOaid(context, oaid)
                    }
                    // For example, null or "" gives the stored value, and "abc" gives "abc". Only
                    // a non-empty onSuccess updates the store.
                    val value = oaid?.takeIf { it.isNotEmpty() }
                        ?: DeviceIdStore.getStoredOaid(context)
                    replyOnMainThread(result, value)
                }

                override fun onError(e: Exception?) {
                    replyOnMainThread(result, DeviceIdStore.getStoredOaid(context))
                }
            })
        } catch (e: Exception) {
            replyOnMainThread(result, DeviceIdStore.getStoredOaid(context))
        }
    }

    /** context 为 Activity 时转到主线程回复 MethodChannel.Result，否则直接回复。 */
    fun replyOnMainThread(result: MethodChannel.Result, value: String?) {
        // With an Activity context, the reply is posted to its UI thread. runOnUiThread runs it at
        // once if the caller is already on that thread.
        val activity = context as? Activity
        if (activity != null) {
            activity.runOnUiThread { result.success(value) }
        } else {
            result.success(value)
        }
    }

    companion object {
        const val CHANNEL_NAME = "com.elvivan.centerservice/device_id"
    }
}
