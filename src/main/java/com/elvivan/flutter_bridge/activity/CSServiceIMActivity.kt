package com.elvivan.flutter_bridge.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.qiyukf.unicorn.api.Unicorn

/**
 * 客服会话页
 *
 * 由 startServiceIm（intent extra serviceGroup）或七鱼消息通知进入，经 SDK 打开该分组的会话。
 */
class CSServiceIMActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openConversation(intent)
    }

    // SINGLE_TOP 启动时已在栈顶的实例收到新的 intent
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openConversation(intent)
    }

    private fun openConversation(intent: Intent?) {
        Unicorn.openConversation(this, intent?.getStringExtra("serviceGroup"))
    }
}
