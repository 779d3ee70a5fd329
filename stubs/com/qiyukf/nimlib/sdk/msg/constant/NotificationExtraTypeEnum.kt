// Stand-in for the customer-service chat SDK's notification extra types (a chat service, not rebuilt).
package com.qiyukf.nimlib.sdk.msg.constant

enum class NotificationExtraTypeEnum { MESSAGE }
