// Stand-in for the map search SDK's settings (called as k.c_2): the privacy flags, the API key and
// the timeouts that PlaceTable checks every search request of the stand-ins in m, n and q against.
package k

import android.content.Context

class c_2 private constructor() {
    @Volatile internal var apiKey = ""

    /** Connect and read timeouts in ms; 20 s until they are set. */
    @Volatile internal var connectTimeout = 20_000
    @Volatile internal var readTimeout = 20_000

    fun g(key: String) {
        apiKey = key
    }

    fun h(ms: Int) {
        connectTimeout = ms
    }

    fun k(ms: Int) {
        readTimeout = ms
    }

    /** Accepted as the SDK accepts it; nothing in the stand-in's table depends on it. */
    fun j(value: Int) {}

    companion object {
        @Volatile internal var privacyShown = false
        @Volatile internal var privacyAgreed = false
        private val settings = c_2()

        /** Whether the privacy notice was shown to the user, and whether it covers the SDK. */
        @JvmStatic
        fun m(context: Context, shown: Boolean, covered: Boolean) {
            privacyShown = shown && covered
        }

        /** Whether the user agreed to that notice. */
        @JvmStatic
        fun l(context: Context, agreed: Boolean) {
            privacyAgreed = agreed
        }

        @JvmStatic
        fun c(): c_2 = settings
    }
}
