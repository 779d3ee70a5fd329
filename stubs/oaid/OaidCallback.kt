// Stand-in for the OAID helper's callback (the phone maker's identifier service is not on this machine).
package oaid

interface OaidCallback {
    fun onSuccess(oaid: String?)
    fun onError(e: Exception?)
}
