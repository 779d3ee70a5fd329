// Stand-in for the BDConvert ad-conversion SDK (not served): it keeps the config it was started
// with and reports nothing.
package com.bytedance.ads.convert

import android.app.Activity
import android.content.Context
import com.bytedance.ads.convert.config.BDConvertConfig

object BDConvert {
    /** The config of the last init; the SDK reads the device ids through its callbacks. */
    @JvmStatic var config: BDConvertConfig? = null
        private set

    @JvmStatic fun init(context: Context, config: BDConvertConfig, activity: Activity) {
        this.config = config
    }
}
