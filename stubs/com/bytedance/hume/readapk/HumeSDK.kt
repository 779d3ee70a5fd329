// Stand-in for the Hume channel reader of an ad-attribution SDK (not served): this machine's APK
// carries no Hume channel, so there is none unless a test's own call sets one.
package com.bytedance.hume.readapk

import android.content.Context

object HumeSDK {
    /** The channel the ad platform wrote; only tests set it. */
    @JvmStatic var channel: String? = null

    @JvmStatic fun getChannel(context: Context): String? = channel
}
