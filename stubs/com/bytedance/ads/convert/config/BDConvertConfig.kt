// Stand-in for the BDConvert ad-conversion SDK's config (not served).
package com.bytedance.ads.convert.config

import com.bytedance.ads.convert.depend.CustomAndroidIDCallback
import com.bytedance.ads.convert.depend.CustomOaidCallback

class BDConvertConfig {
    var enableLog = false
    var enableOAID = true
    var customOaidCallback: CustomOaidCallback? = null
    var customAndroidIDCallback: CustomAndroidIDCallback? = null
}
