// Stand-in for the one-key login sign-in SDK's phone info and auth listeners (a sign-in service, not rebuilt).
package com.chuanglan.shanyan_sdk.listener

fun interface ResultListener {
    fun onResult(code: Int, result: String?)
}
