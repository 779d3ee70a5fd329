package com.elvivan.lytq.tq.acts

import android.app.Application
import com.blankj.utilcode.util.Utils

/**
 * 应用入口。utilcodex 的自初始化 provider 不在合并后的 manifest 里，所以在这里初始化它。
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
    }
}
