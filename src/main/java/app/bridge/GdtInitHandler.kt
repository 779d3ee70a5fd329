/*
 * Starts the GDTAction SDK at Flutter's request and logs a START_APP action. initSdk reads
 * userActionSetId, secretKey and channel, and rejects the call when either of the first two is
 * missing or empty. Otherwise it calls init with the application context and then start.
 * logActionStartApp sends its action without checking whether initSdk has run.
 */
package app.bridge

import android.content.Context
import com.qq.gdt.action.ChannelType
import com.qq.gdt.action.GDTAction
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * GDT 用户行为 SDK 初始化 Handler
 *
 * 【用途】
 *   由 Flutter 侧触发 GDTAction.init + GDTAction.start，并可上报 START_APP 行为。
 *
 * 【平台通道】
 *   "com.elvivan.centerservice/csgdtgy"
 *   - initSdk {userActionSetId, secretKey, channel}
 *   - logActionStartApp (no args) —— 上报 START_APP
 *
 * 【回调约束】
 *   若入参 userActionSetId / secretKey 为空则 error("INVALID_ARGS")，
 *   init 阶段的异常以 error("INIT_FAIL", Throwable.message) 返回。
 */
class GdtInitHandler(
    private val context: Context,
) : MethodChannel.MethodCallHandler {

    companion object {
        const val CHANNEL = "com.elvivan.centerservice/csgdtgy"
        const val SDK_TAG = "CSGDTGySdkInit"
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initSdk" -> initSdk(call, result)
            "logActionStartApp" -> {
                GDTAction.logAction("START_APP")
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    fun initSdk(call: MethodCall, result: MethodChannel.Result) {
        // Missing arguments become empty strings, so a null value and an empty one both hit the
        // INVALID_ARGS check. channel is not checked and may reach init as an empty string.
        val userActionSetId = call.argument<String>("userActionSetId") ?: ""
        val secretKey = call.argument<String>("secretKey") ?: ""
        val channel = call.argument<String>("channel") ?: ""
        if (userActionSetId.isEmpty() || secretKey.isEmpty()) {
            result.error("INVALID_ARGS", "userActionSetId / secretKey 不能为空", null)
            return
        }
        // Any Throwable from init or start, not only an Exception, is reported as INIT_FAIL with
        // its message, which may be null. If init throws, start is never called.
        try {
            GDTAction.init(
                context.applicationContext,
                userActionSetId,
                secretKey,
                ChannelType.CHANNEL_TENCENT,
                channel,
            )
            GDTAction.start()
            result.success(null)
        } catch (error: Throwable) {
            result.error("INIT_FAIL", error.message, null)
        }
    }
}
