package com.elvivan.lytq.tq.acts

import android.content.Intent
import android.os.Bundle
import app.bridge.BridgeChannels
import app.weather.widget.WeatherWidgetHandler
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import places.PlacesHandler

/**
 * 启动 Activity：注册全部 Flutter 通道，并把深链交给 [BridgeChannels]。
 */
class MainActivity : FlutterFragmentActivity() {

    private var placesHandler: PlacesHandler? = null
    private var weatherWidgetHandler: WeatherWidgetHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // 启动 intent 在通道创建前到达，由 handleIntent 缓存给 getInitialLink。
        BridgeChannels.handleIntent(intent)
        super.onCreate(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        BridgeChannels.forwardIntent(intent)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        BridgeChannels.registerChannels(flutterEngine, this)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        placesHandler = PlacesHandler(this).also {
            MethodChannel(messenger, PLACES_CHANNEL).setMethodCallHandler(it)
        }
        weatherWidgetHandler = WeatherWidgetHandler(this).also { handler ->
            MethodChannel(messenger, WEATHER_WIDGET_CHANNEL).setMethodCallHandler(handler)
            // Dart 热重启后从头开始：组件桥换一个新会话，身份重新计起。
            flutterEngine.addEngineLifecycleListener { handler.renewSession() }
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        placesHandler?.close()
        weatherWidgetHandler?.invalidateSession()
        super.cleanUpFlutterEngine(flutterEngine)
    }

    companion object {
        const val PLACES_CHANNEL = "com.elvivan.flutter/places"
        const val WEATHER_WIDGET_CHANNEL = "com.elvivan.flutter/weather_widget"
    }
}
