/*
 * Turns a Flutter "share" call into a ShareBase request for WechatShare.share. It replies with a
 * map holding resultCode and, except on success, message. Invalid input replies at once with 1006,
 * 1003 or 1002. Only a request that reaches WechatShare sets inProgress, and any of its callbacks
 * clears it. Because that flag lives in the companion object, it is shared by all ShareHandler
 * instances, so a second share is refused while one is pending.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import launcher.share
import wechatshare.ShareBase
import wechatshare.WechatShare

/**
 * 微信分享 Method Channel handler.
 *
 * 支持链接/图片(单图)分享。
 */
class ShareHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "share" -> shareContent(call, result)
            else -> result.notImplemented()
        }
    }

    fun shareContent(call: MethodCall, result: MethodChannel.Result) {
        // inProgress is cleared only by a share callback. Until one fires, every later call gets
        // BUSY_CODE here.
        if (inProgress) {
            result.success(buildShareResultMap(BUSY_CODE, "上一次分享尚未完成"))
            return
        }
        val activity = context as? Activity
        if (activity == null) {
            // A non-Activity context also reports BUSY_CODE rather than a code of its own.
            result.success(buildShareResultMap(BUSY_CODE, "Activity 不可用"))
            return
        }
        val appId = call.argument<String>("appId")
        if (appId.isNullOrEmpty()) {
            result.success(buildShareResultMap(MISSING_APP_ID_CODE, "微信 AppId 不能为空"))
            return
        }
        // A missing scene defaults to SCENE_SESSION. Any value other than 1 gives
        // setTimeline(false), so 5, for example, is treated as a session share.
        val scene = call.argument<Int>("scene") ?: SCENE_SESSION
        val request = ShareBase()
        request.setAppId(appId)
        request.setTimeline(scene == SCENE_TIMELINE)
        request.setTitle(call.argument<String>("title"))
        request.setDescription(call.argument<String>("description"))

        // shareType must be exactly "web" or "image". Null or any other string replies
        // INVALID_PARAMS_CODE before any state changes.
        when (call.argument<String>("shareType")) {
            SHARE_TYPE_WEB -> {
                val url = call.argument<String>("url")
                if (url.isNullOrEmpty()) {
                    result.success(buildShareResultMap(INVALID_PARAMS_CODE, "分享链接不能为空"))
                    return
                }
                // In a web share, thumbData is optional and fills the same image-data slot that the
                // image share uses.
                request.setShareType(ShareBase.TYPE_WEB)
                request.setWebpageUrl(url)
                request.setImageData(call.argument<ByteArray>("thumbData"))
            }
            SHARE_TYPE_IMAGE -> {
                val imageData = call.argument<ByteArray>("imageData")
                // Both null and zero-length arrays are refused here, unlike thumbData for a web
                // share, which may be null.
                if (imageData == null || imageData.isEmpty()) {
                    result.success(buildShareResultMap(INVALID_PARAMS_CODE, "分享图片数据不能为空"))
                    return
                }
                request.setShareType(ShareBase.TYPE_IMAGE)
                request.setImageData(imageData)
            }
            else -> {
                result.success(buildShareResultMap(INVALID_PARAMS_CODE, "分享参数不合法"))
                return
            }
        }

        // The flag is set only after every check has passed, so a rejected request never leaves it
        // set.
        inProgress = true
        // This flag is local to the request and lets only the first callback reply. Flutter
        // rejects a second reply on the same Result.
        var completed = false
        WechatShare.share(activity, request, object : ShareCallback {
            override fun onSuccess() {
                if (completed) return
                completed = true
                inProgress = false
                result.success(successShareMap())
            }

            override fun onError(code: Int, message: String?) {
                if (completed) return
                completed = true
                inProgress = false
                // The sharer's own code passes through unchanged, and a null message becomes the
                // generic failure text.
                result.success(buildShareResultMap(code, message))
            }

            override fun onCancel() {
                if (completed) return
                completed = true
                inProgress = false
                result.success(cancelShareMap())
            }
        })
    }

    /**
     * The message falls back to a fixed failure text, so the map never holds a null value, which
     * matches its Map<String, Any> type.
     */
    private fun buildShareResultMap(code: Int, message: String?): Map<String, Any> = mapOf(
        RESULT_CODE_KEY to code,
        MESSAGE_KEY to (message ?: "微信分享失败"),
    )

    private fun successShareMap(): Map<String, Any> = mapOf(
        RESULT_CODE_KEY to SUCCESS_CODE,
    )

    private fun cancelShareMap(): Map<String, Any> = mapOf(
        RESULT_CODE_KEY to CANCEL_CODE,
        MESSAGE_KEY to "用户取消分享",
    )

    companion object {
        const val CHANNEL_NAME = "com.elvivan.flutter/wechat_share"
        const val HANDLER_NAME = "WechatShareHandler"
        const val RESULT_CODE_KEY = "resultCode"
        const val MESSAGE_KEY = "message"

        const val SCENE_SESSION = 0
        const val SCENE_TIMELINE = 1

        const val SUCCESS_CODE = 0
        const val CANCEL_CODE = -2
        const val BUSY_CODE = 1006
        const val MISSING_APP_ID_CODE = 1003
        const val INVALID_PARAMS_CODE = 1002

        const val SHARE_TYPE_WEB = "web"
        const val SHARE_TYPE_IMAGE = "image"

        /** Set while a share is pending; further share requests are rejected until it completes. */
        @Volatile
        private var inProgress = false
    }
}
