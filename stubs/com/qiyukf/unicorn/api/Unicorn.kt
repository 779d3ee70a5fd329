// Stand-in for the customer-service chat SDK (a chat service, not rebuilt): it keeps its config,
// the user and the open conversation's group, and talks to no server.
package com.qiyukf.unicorn.api

import android.content.Context
import com.qiyukf.nimlib.sdk.RequestCallback

object Unicorn {
    const val NOT_INITIALISED = -1

    @JvmStatic var options: YSFOptions? = null
        private set
    private var appKey: String? = null
    private var initialised = false
    @JvmStatic var userInfo: YSFUserInfo? = null
        private set
    /** The service group of the conversation last opened. */
    @JvmStatic var conversationGroup: String? = null
        private set

    @JvmStatic fun config(context: Context, appKey: String, options: YSFOptions, imageLoader: UnicornImageLoader): Boolean {
        this.appKey = appKey.takeIf { it.isNotEmpty() }
        this.options = options
        return this.appKey != null
    }

    @JvmStatic fun initSdk() {
        initialised = appKey != null
    }

    /** Answers through [callback]: NOT_INITIALISED until config and initSdk have run. */
    @JvmStatic fun setUserInfo(userInfo: YSFUserInfo, callback: RequestCallback<Void>) {
        if (!initialised) return callback.onFailed(NOT_INITIALISED)
        this.userInfo = userInfo
        callback.onSuccess(null)
    }

    @JvmStatic fun logout() {
        userInfo = null
    }

    /** Opens the conversation with [serviceGroup] (the SDK's default group when null) in [context]. */
    @JvmStatic fun openConversation(context: Context, serviceGroup: String?) {
        conversationGroup = serviceGroup
    }
}
