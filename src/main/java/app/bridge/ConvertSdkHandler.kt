/*
 * Initializes the BDConvert SDK when Flutter sends "initSdk" and replies with null once
 * BDConvert.init returns. No ids are fetched here. The two callbacks read DeviceIdStore each time
 * BDConvert asks, so ids that DeviceIdHandler saves later show up in later reads.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import com.bytedance.ads.convert.BDConvert
import com.bytedance.ads.convert.config.BDConvertConfig
import com.bytedance.ads.convert.depend.CustomAndroidIDCallback
import com.bytedance.ads.convert.depend.CustomOaidCallback
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 巨量引擎 Method Channel handler.
 *
 * Initializes the BDConvert SDK and supplies device ids from the stored
 * [DeviceIdStore] to BDConvert's custom OAID/AndroidID callbacks.
 */
class ConvertSdkHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initSdk" -> {
                DeviceIdStore.getStoredOaid(context)
                DeviceIdStore.getStoredAndroidId(context)
                BDConvert.init(
                    context.applicationContext,
                    BDConvertConfig().apply {
                        enableLog = true
                        enableOAID = false
                        customOaidCallback = object : CustomOaidCallback {
                            // Returns "" while nothing is stored yet, because getStoredOaid never
                            // yields null.
                            override fun get(): String = DeviceIdStore.getStoredOaid(context)
                        }
                        customAndroidIDCallback = object : CustomAndroidIDCallback {
                            // Like the OAID callback, this returns the stored Android ID or "",
                            // re-read on each call.
                            override fun get(): String = DeviceIdStore.getStoredAndroidId(context)
                        }
                    },
                    context as Activity,
                )
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        const val CHANNEL_NAME = "com.elvivan.centerservice/csttgy"
        const val SDK_INIT_NAME = "CSTtGySdkInit"
    }
}
