// Stand-in for the customer-service chat SDK's user info (a chat service, not rebuilt).
package com.qiyukf.unicorn.api

class YSFUserInfo {
    var userId: String? = null
    var data: String? = null
}
