package app.bridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 应用市场评论桥接
 *
 * 通过 packageName 判断系统安装的市场应用（vivo/oppo/华为/荣耀），
 * 打开第一个已安装市场的应用详情页。
 * 都未安装时打开系统兜底市场。
 */
class MarketCommentHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    companion object {
        const val CHANNEL_NAME = "com.elvivan.flutter/market_comment"
    }

    /**
     * getPackageInfo throws when the package is absent, and any exception here counts as not
     * installed.
     */
    private fun isPackageInstalled(pkg: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun openMarketComment(): Boolean {
        val packageName = context.packageName

        // The order sets priority: if several of these stores are installed, the earliest entry
        // wins.
        val targets = listOf(
            Pair("com.bbk.appstore", "vivoMarket://details?id=$packageName"),
            Pair("com.oppo.market", "market://details?id=$packageName"),
            Pair("com.huawei.appmarket", "appmarket://details?id=$packageName"),
            Pair("com.hihonor.appmarket", "market://details?id=$packageName")
        )

        for ((pkg, url) in targets) {
            if (isPackageInstalled(pkg)) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // NEW_TASK is required when an activity is started from a context that is not
                    // an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    return true
                } catch (_: Exception) {
                    // If launching the first installed store fails, the method returns false at
                    // once, and neither the later stores nor the fallback are tried.
                    return false
                }
            }
        }

        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return true
        } catch (_: Exception) {}

        return false
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "openMarketComment" -> result.success(openMarketComment())
            else -> result.notImplemented()
        }
    }
}
