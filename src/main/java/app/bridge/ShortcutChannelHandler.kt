/*
 * Serves Flutter MethodChannel calls that manage Android dynamic app shortcuts. onMethodCall
 * dispatches by method name. Each handler replies false below API 25 or on any exception, and
 * otherwise replies with a Boolean. Both create paths replace the whole dynamic list, so the
 * latest call wins. buildShortcutInfo turns one argument map into a shortcut whose intent opens a
 * custom-scheme URI carrying the route path and extra query pairs.
 */
package app.bridge

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 处理 MethodChannel 上的快捷方式调用：批量替换、单个创建、全部清除 Android 7.1+ 的动态快捷方式。
 */
class ShortcutChannelHandler(
    private val context: Context
) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "batchCreateShortcuts" -> batchCreate(call, result)
            "createShortcut" -> createShortcut(call, result)
            "removeAllShortcuts" -> removeAllShortcuts(result)
            else -> result.notImplemented()
        }
    }

    /**
     * 批量替换快捷方式：若 `shortcuts` 为空或没有可用项则返回 false。
     */
    private fun batchCreate(call: MethodCall, result: MethodChannel.Result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            result.success(false)
            return
        }

        // Any exception from reading the argument becomes null and so produces a false reply.
        val shortcutsArg = runCatching {
            call.argument<List<Map<String, Any?>>>("shortcuts")
        }.getOrNull()

        if (shortcutsArg.isNullOrEmpty()) {
            result.success(false)
            return
        }

        runCatching {
            // Entries without a String id are dropped. If every entry is dropped, the reply is
            // false.
            val shortcuts = shortcutsArg.mapNotNull(::buildShortcutInfo)

            if (shortcuts.isEmpty()) {
                result.success(false)
                // Non-local return out of the inline lambda, so success(true) below is not also
                // sent.
                return
            }
            val shortcutManager = ContextCompat.getSystemService(context, ShortcutManager::class.java)
            shortcutManager?.apply {
                // Clearing and then setting replaces the whole list. For example, three existing
                // shortcuts plus two valid entries leave exactly two.
                removeAllDynamicShortcuts()
                setDynamicShortcuts(shortcuts)
            }
            result.success(true)
        }.onFailure {
            // Exceptions while building or publishing become a false reply instead of a channel
            // error.
            result.success(false)
        }
    }

    /**
     * 以单个快捷方式替换当前的动态快捷方式列表。
     */
    private fun createShortcut(call: MethodCall, result: MethodChannel.Result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            result.success(false)
            return
        }

        runCatching {
            // Individual arguments are repacked into the same map shape batchCreate receives, so
            // buildShortcutInfo parses both alike.
            val shortcut = buildShortcutInfo(
                mapOf(
                    "id" to call.argument<Any>("id"),
                    "label" to call.argument<Any>("label"),
                    "iconPath" to call.argument<Any>("iconPath"),
                    "routePath" to call.argument<Any>("routePath"),
                    "routeParamId" to call.argument<Any>("routeParamId")
                )
            ) ?: run {
                result.success(false)
                return
            }
            val shortcutManager = ContextCompat.getSystemService(context, ShortcutManager::class.java)
            // Publishing a one-item list drops every other dynamic shortcut.
            shortcutManager?.setDynamicShortcuts(listOf(shortcut))
            result.success(true)
        }.onFailure {
            result.success(false)
        }
    }

    /**
     * 清空动态快捷方式列表，返回 true 表示命令成功执行。
     */
    private fun removeAllShortcuts(result: MethodChannel.Result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            result.success(false)
            return
        }
        runCatching {
            val shortcutManager = ContextCompat.getSystemService(context, ShortcutManager::class.java)
            shortcutManager?.removeAllDynamicShortcuts()
            result.success(true)
        }.onFailure { result.success(false) }
    }

    /**
     * 将协议数据转成 `ShortcutInfo`：
     * 1. 解析 ID、名称、icon 路径等；
     * 2. 构造跳转到 APP 的 deep link intent。
     */
    private fun buildShortcutInfo(map: Map<String, Any?>): ShortcutInfo? {
        // ShortcutInfo.Builder needs API 25, so the guard is repeated here as well as in the
        // callers.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return null

        // id is the only required field. Without a String id, the entry yields null.
        val id = map["id"] as? String ?: return null
        // A missing, non-String or empty label falls back to the fixed default label.
        val label = (map["label"] as? String)
            .takeUnless { it.isNullOrEmpty() }
            ?: "大量优惠活动"
        val iconPath = map["iconPath"] as? String

        // Missing route fields become empty strings, and routePath is still appended as an empty
        // query value.
        val routePath = map["routePath"] as? String ?: ""
        val routeParamId = map["routeParamId"] as? String ?: ""

        val builder = ShortcutInfo.Builder(context, id)
        builder.setShortLabel(label)

        if (!iconPath.isNullOrEmpty()) {
            // inSampleSize 2 halves each dimension. For example, a 192x192 file decodes to a 96x96
            // bitmap.
            val options = BitmapFactory.Options().apply { inSampleSize = 2 }
            // If the file cannot be decoded, decodeFile returns null and the shortcut is built
            // without an icon.
            BitmapFactory.decodeFile(iconPath, options)?.let { bitmap ->
                builder.setIcon(Icon.createWithBitmap(bitmap))
            }
        }

        val uri = Uri.Builder()
            .scheme("elvivan")
            .authority(context.packageName)
            .path("/push")
            .appendQueryParameter("routePath", routePath)
            .appendQueryParameter("isUninstall", "1")
            .apply {
                routeParamId
                    .takeIf { it.isNotEmpty() }
                    ?.split("&")
                    ?.forEach { kv ->
                        val idx = kv.indexOf('=')
                        // idx > 0 skips pairs with no '=' or an empty key. Only the first '='
                        // splits, so "id=5&a=b=c" adds id=5 and a with value b=c.
                        if (idx > 0) {
                            appendQueryParameter(kv.substring(0, idx), kv.substring(idx + 1))
                        }
                    }
            }
            .build()

        // Tapping the shortcut fires this ACTION_VIEW intent for the built URI.
        builder.setIntent(Intent(Intent.ACTION_VIEW, uri))
        return builder.build()
    }

    companion object {
        /**
         * Channel name that the Flutter side must use to reach this handler.
         */
        const val CHANNEL = "lib_common/shortcut"
    }
}
