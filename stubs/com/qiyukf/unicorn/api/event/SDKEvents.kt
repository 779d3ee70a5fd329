// Stand-in for the customer-service chat SDK's event settings (a chat service, not rebuilt).
package com.qiyukf.unicorn.api.event

class SDKEvents {
    var eventProcessFactory: EventProcessFactory? = null
}
