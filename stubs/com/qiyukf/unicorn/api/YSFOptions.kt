// Stand-in for the customer-service chat SDK's options (a chat service, not rebuilt).
package com.qiyukf.unicorn.api

import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig
import com.qiyukf.unicorn.api.event.SDKEvents

class YSFOptions {
    var statusBarNotificationConfig: StatusBarNotificationConfig? = null
    var sdkEvents: SDKEvents? = null
}
