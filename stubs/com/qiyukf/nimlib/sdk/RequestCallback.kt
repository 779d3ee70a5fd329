// Stand-in for the customer-service chat SDK's request callback (a chat service, not rebuilt).
package com.qiyukf.nimlib.sdk

interface RequestCallback<T> {
    fun onSuccess(response: T?)
    fun onFailed(code: Int)
    fun onException(error: Throwable?)
}
