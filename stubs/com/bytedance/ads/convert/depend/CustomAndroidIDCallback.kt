// Stand-in for the BDConvert ad-conversion SDK's Android ID source (not served).
package com.bytedance.ads.convert.depend

interface CustomAndroidIDCallback {
    fun get(): String
}
