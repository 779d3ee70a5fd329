// Stand-in for the map search SDK's settings: the privacy flags, the API key and the timeouts that
// PlaceTable checks every search request of the geocoding, input-tips and POI stand-ins against.
package com.amap.api.services.core

import android.content.Context

class ServiceSettings private constructor() {
    @Volatile internal var apiKey = ""

    /** Connect and read timeouts in ms; 20 s until they are set. */
    @Volatile internal var connectTimeout = 20_000
    @Volatile internal var readTimeout = 20_000

    fun setApiKey(key: String) {
        apiKey = key
    }

    fun setConnectionTimeOut(ms: Int) {
        connectTimeout = ms
    }

    fun setSoTimeOut(ms: Int) {
        readTimeout = ms
    }

    /** Accepted as the SDK accepts it; nothing in the stand-in's table depends on it. */
    fun setProtocol(value: Int) {}

    companion object {
        const val HTTPS = 2

        @Volatile internal var privacyShown = false
        @Volatile internal var privacyAgreed = false
        private val settings = ServiceSettings()

        /** Whether the privacy notice was shown to the user, and whether it covers the SDK. */
        @JvmStatic
        fun updatePrivacyShow(context: Context, shown: Boolean, covered: Boolean) {
            privacyShown = shown && covered
        }

        /** Whether the user agreed to that notice. */
        @JvmStatic
        fun updatePrivacyAgree(context: Context, agreed: Boolean) {
            privacyAgreed = agreed
        }

        @JvmStatic
        fun getInstance(): ServiceSettings = settings
    }
}
