// Stand-in for the BDConvert ad-conversion SDK's OAID source (not served).
package com.bytedance.ads.convert.depend

interface CustomOaidCallback {
    fun get(): String
}
