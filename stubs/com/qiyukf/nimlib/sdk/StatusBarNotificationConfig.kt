// Stand-in for the customer-service chat SDK's notification settings (a chat service, not rebuilt).
package com.qiyukf.nimlib.sdk

import android.app.Activity
import com.qiyukf.nimlib.sdk.msg.constant.NotificationExtraTypeEnum

class StatusBarNotificationConfig {
    var notificationSmallIconId = 0
    /** The screen a message notification opens. */
    var notificationEntrance: Class<out Activity>? = null
    var notificationExtraType: NotificationExtraTypeEnum? = null
}
