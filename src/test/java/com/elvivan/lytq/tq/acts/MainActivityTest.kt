/*
 * Checks that starting MainActivity registers a handler on each Flutter method channel it uses.
 * One call per channel is sent through the engine's messenger, with arguments shaped as the Dart
 * side sends them. Each call must be answered with a success or an error, not with not
 * implemented.
 */
package com.elvivan.lytq.tq.acts

import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** The start registers every channel: each answers a call of its own, as Dart makes it. */
    @Test
    fun everyChannelAnswersOnceStarted() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        // Each entry holds channel, method and arguments; some methods get null and others an
        // empty map.
        val calls = listOf(
            Triple("com.elvivan.centerservice/device_id", "getAndroidId", null),
            Triple("com.elvivan.centerservice/user_agent", "getUserAgent", null),
            Triple("com.elvivan.centerservice/channel", "getChannel", null),
            Triple("com.elvivan.centerservice/record_info", "getRecordInfo", null),
            Triple("com.elvivan.centerservice/csttgy", "initSdk", null),
            Triple("com.elvivan.centerservice/csgdtgy", "initSdk", emptyMap<String, Any>()),
            Triple("com.elvivan.centerservice/onekey_channel", "preLogin", null),
            Triple("lib_common/shortcut", "removeAllShortcuts", null),
            Triple("com.elvivan.flutter/service_im", "initUnicorn", emptyMap<String, Any>()),
            Triple("com.elvivan.flutter/market_comment", "openMarketComment", null),
            Triple("com.elvivan.flutter/secure_window", "setSecureFlag", mapOf("secure" to true)),
            Triple("cs/splash_slogan", "detach", null),
            Triple("cs/splash_skip_button", "detach", null),
            Triple("com.elvivan.flutter/wechat_pay", "pay", emptyMap<String, Any>()),
            Triple("com.elvivan.flutter/wechat_share", "share", emptyMap<String, Any>()),
            Triple("com.elvivan.flutter/alipay", "sign", emptyMap<String, Any>()),
            Triple("flutter_bridge/deep_link", "getInitialLink", null),
            Triple(MainActivity.PLACES_CHANNEL, "cancel", mapOf("requestId" to "r1")),
            Triple(MainActivity.WEATHER_WIDGET_CHANNEL, "isPinSupported", null),
        )
        for ((channel, method, arguments) in calls) {
            val reply = messenger.send(channel, method, arguments)
            // Each call gets up to five seconds, so a handler that never replies fails the
            // assertion instead of hanging the test.
            val deadline = System.currentTimeMillis() + 5_000
            while (!reply.replied && System.currentTimeMillis() < deadline) {
                Thread.sleep(5)
                // Replies posted to the main thread arrive only when its looper is idled.
                shadowOf(Looper.getMainLooper()).idle()
            }
            // The channel and method name the failure message.
            assertTrue("$channel $method", reply.replied && !reply.notImplemented)
        }
    }
}
