// Stand-in for the GDT user-action ad SDK's channel types (not served).
package com.qq.gdt.action

enum class ChannelType { CHANNEL_TENCENT }
