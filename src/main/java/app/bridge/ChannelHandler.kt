/*
 * Answers the Flutter "getChannel" call with a distribution channel string that is worked out
 * again on every call. Nothing is cached, so each call re-reads the app metadata and both channel
 * readers.
 */
package app.bridge

import android.content.Context
import com.blankj.utilcode.util.MetaDataUtils
import com.bytedance.hume.readapk.HumeSDK
import com.tencent.vasdolly.helper.ChannelReaderUtil
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 渠道号 Method Channel handler.
 *
 * 解析顺序: CHANNEL 配置 -> vasdolly；为 douyin_new 时优先取 Hume 渠道；均无则 default.
 */
class ChannelHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getChannel" -> result.success(resolveChannel())
            else -> result.notImplemented()
        }
    }

    fun resolveChannel(): String {
        var channel = MetaDataUtils.getMetaDataInApp("CHANNEL")
        // The literal string "null" counts as absent, just like null or empty, so a placeholder
        // with that value still falls through to ChannelReaderUtil.
        if (channel.isNullOrEmpty() || channel == "null") {
            channel = ChannelReaderUtil.getChannel(context)
        }

        val humeChannel = HumeSDK.getChannel(context)
        if (channel == "douyin_new" && !humeChannel.isNullOrEmpty()) {
            channel = humeChannel
        }

        // For example, metadata "null" and no vasdolly channel leave null here, so Flutter
        // receives "default". The returned value is therefore never null or empty.
        if (channel.isNullOrEmpty() || channel == "null") channel = "default"
        return channel
    }

    companion object {
        const val CHANNEL_NAME = "com.elvivan.centerservice/channel"
    }
}
