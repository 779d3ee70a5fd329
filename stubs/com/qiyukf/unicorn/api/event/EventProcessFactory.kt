// Stand-in for the customer-service chat SDK's event handler factory (a chat service, not rebuilt).
package com.qiyukf.unicorn.api.event

interface EventProcessFactory {
    fun eventOf(type: Int): UnicornEventBase<*>?
}
