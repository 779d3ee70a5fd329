package com.elvivan.flutter_bridge

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 铃声通道 com.elvivan.flutter/ring_native 的处理器。
 *
 * 尚未定义任何方法：所有调用均回复 notImplemented。
 */
class RingNativeChannelHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        result.notImplemented()
    }
}
