// Stand-in for the one-key login sign-in SDK's init listener (a sign-in service, not rebuilt).
package com.chuanglan.shanyan_sdk.listener

fun interface InitListener {
    fun getInitStatus(code: Int, msg: String?)
}
