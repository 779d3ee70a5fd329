// Stand-in for the GDT user-action ad SDK (not served): it keeps the action set it was started
// with and the actions logged, and sends nothing.
package com.qq.gdt.action

import android.content.Context

object GDTAction {
    @JvmStatic var userActionSetId: String? = null
        private set
    @JvmStatic var started = false
        private set
    @JvmStatic val loggedActions: MutableList<String> = mutableListOf()

    @JvmStatic fun init(context: Context, userActionSetId: String, secretKey: String, channelType: ChannelType, channel: String) {
        this.userActionSetId = userActionSetId
    }

    @JvmStatic fun start() {
        started = true
    }

    @JvmStatic fun logAction(action: String) {
        loggedActions += action
    }
}
