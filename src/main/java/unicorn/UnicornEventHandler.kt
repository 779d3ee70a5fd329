package unicorn

import android.content.Context
import com.qiyukf.unicorn.api.event.UnicornEventBase

/**
 * 七鱼 SDK 事件 5 的处理器，由 ServiceImHandler 的 EventProcessFactory 返回。
 */
class UnicornEventHandler(private val context: Context) : UnicornEventBase<Any?>
