/*
 * Registers the app's Flutter MethodChannels on one engine's binary messenger, pairing each
 * channel name with a handler built from the given Context, and keeps the deep-link channel for
 * itself. Deep links come in through handleIntent or forwardIntent. Before registerChannels has
 * run there is no channel, so handleIntent stores the link in pendingLink. The Dart side collects
 * that stored link once with getInitialLink, and later links are pushed as onDeepLink calls. The
 * state lives in this singleton, so registering on another engine replaces deepLinkChannel.
 */
package app.bridge

import android.content.Context
import android.content.Intent
import com.elvivan.flutter_bridge.RingNativeChannelHandler
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Top-level helper to register all Flutter method channels.
 */
object BridgeChannels {

    const val DEEP_LINK_CHANNEL = "flutter_bridge/deep_link"

    /**
     * Null until registerChannels runs, and whether it is set decides if an incoming link is
     * pushed to Dart or stored.
     */
    private var deepLinkChannel: MethodChannel? = null
    // 在 channel 创建前到达的深链，缓存到首次 getInitialLink 消费
    private var pendingLink: String? = null

    /**
     * Returns the stored link at most once: pendingLink is cleared after the reply, so a second
     * getInitialLink gets null. Any other method name is answered as not implemented.
     */
    private fun onDeepLinkCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "getInitialLink") {
            result.success(pendingLink)
            pendingLink = null
        } else {
            result.notImplemented()
        }
    }

    /** channel 已创建时推送深链，否则缓存待 getInitialLink 取用。 */
    fun handleIntent(intent: Intent?) {
        val link = intent?.data?.toString()
        // An intent with no data URI, or an empty one, is ignored and leaves any stored link as it
        // was.
        if (link.isNullOrEmpty()) return
        // invokeMethod returns Unit, never null, so the run block executes only when
        // deepLinkChannel is null. Only the newest link is kept, because a later intent overwrites
        // an earlier one that was never read.
        deepLinkChannel?.invokeMethod("onDeepLink", link) ?: run { pendingLink = link }
    }

    /**
     * 仅在 channel 已创建时转发深链，不写入缓存。
     */
    fun forwardIntent(intent: Intent?) {
        val link = intent?.data?.toString()
        if (!link.isNullOrEmpty()) {
            deepLinkChannel?.invokeMethod("onDeepLink", link)
        }
    }

    fun registerChannels(flutterEngine: FlutterEngine, context: Context) {
        // Every channel below is created on this one messenger.
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        MethodChannel(messenger, "com.elvivan.centerservice/device_id")
            .setMethodCallHandler(DeviceIdHandler(context))

        MethodChannel(messenger, "com.elvivan.centerservice/user_agent")
            .setMethodCallHandler(UserAgentHandler(context))

        MethodChannel(messenger, "com.elvivan.centerservice/channel")
            .setMethodCallHandler(ChannelHandler(context))

        MethodChannel(messenger, RecordInfoHandler.CHANNEL_NAME)
            .setMethodCallHandler(RecordInfoHandler(context))

        MethodChannel(messenger, "com.elvivan.centerservice/csttgy")
            .setMethodCallHandler(ConvertSdkHandler(context))

        MethodChannel(messenger, "com.elvivan.centerservice/csgdtgy")
            .setMethodCallHandler(GdtInitHandler(context))

        // OneKeyLoginHandler 需要回调 Dart (onPreLoginResult)，所以先建 channel，
        // 再把它传进 handler 供 fetchPhoneInfo 回调使用。
        val oneKeyHandler = OneKeyLoginHandler(context)
        val oneKeyLoginChannel = MethodChannel(messenger, OneKeyLoginHandler.CHANNEL_NAME)
        oneKeyLoginChannel.setMethodCallHandler(oneKeyHandler)
        // Until this assignment, the handler's loginChannel is null and its onPreLoginResult
        // pushes do nothing.
        oneKeyHandler.loginChannel = oneKeyLoginChannel

        MethodChannel(messenger, "lib_common/shortcut")
            .setMethodCallHandler(ShortcutChannelHandler(context))

        MethodChannel(messenger, ServiceImHandler.CHANNEL_NAME)
            .setMethodCallHandler(ServiceImHandler(context))

        MethodChannel(messenger, MarketCommentHandler.CHANNEL_NAME)
            .setMethodCallHandler(MarketCommentHandler(context))

        MethodChannel(messenger, "com.elvivan.flutter/ring_native")
            .setMethodCallHandler(RingNativeChannelHandler(context))

        MethodChannel(messenger, SecureWindowHandler.CHANNEL_NAME)
            .setMethodCallHandler(SecureWindowHandler(context))

        // ── Splash slogan ──
        MethodChannel(
            messenger,
            "cs/splash_slogan"
        ).setMethodCallHandler(SplashSloganHandler(context))

        val skipChannel = MethodChannel(
            messenger,
            "cs/splash_skip_button"
        )
        // The skip-button handler receives the same channel it is registered on.
        skipChannel.setMethodCallHandler(SkipButtonHandler(context, skipChannel))

        // ── Payment / Share (WeChat Pay / WeChat Share / Alipay) ──

        MethodChannel(messenger, "com.elvivan.flutter/wechat_pay")
            .setMethodCallHandler(WechatPayHandler(context))

        MethodChannel(messenger, "com.elvivan.flutter/wechat_share")
            .setMethodCallHandler(ShareHandler(context))

        MethodChannel(messenger, "com.elvivan.flutter/alipay")
            .setMethodCallHandler(AlipayHandler(context))

        // ── App exit ──
        MethodChannel(messenger, "flutter_bridge/app_exit")
            .setMethodCallHandler(AppExitHandler())

        // ── Deep link ──
        // Dart 端通过 getInitialLink 拉取缓存的链接，之后经 onDeepLink 推送。
        deepLinkChannel = MethodChannel(messenger, DEEP_LINK_CHANNEL).also { ch ->
            ch.setMethodCallHandler { call, result -> onDeepLinkCall(call, result) }
        }
    }
}
