// Stand-in for the OAID helper: the OAID comes from the phone maker's identifier service, a device
// service this machine lacks, so it reports an error unless a test's own call sets the device's OAID.
package oaid

import android.content.Context

object OaidHelper {
    /** The OAID the device's identifier service gives; only tests set it. */
    @JvmStatic var deviceOaid: String? = null

    @JvmStatic fun getOaid(context: Context, callback: OaidCallback) {
        val oaid = deviceOaid
        if (oaid != null) callback.onSuccess(oaid)
        else callback.onError(UnsupportedOperationException("no device identifier service"))
    }
}
