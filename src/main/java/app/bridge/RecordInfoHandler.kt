/*
 * Answers getRecordInfo with a two-entry map of string resources looked up by name at runtime. The
 * values therefore come from whatever about_company and record_num strings this app package
 * defines.
 */
package app.bridge

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 读取 strings.xml 中的备案信息
 *
 * channel name: com.elvivan.centerservice/record_info
 *
 * 返回 {"company": "...", "recordNum": "..."}
 * strings.xml 中使用动态资源名: about_company, record_num
 */
class RecordInfoHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getRecordInfo" -> {
                result.success(
                    mapOf(
                        "company" to getStringResource("about_company"),
                        "recordNum" to getStringResource("record_num")
                    )
                )
            }
            else -> result.notImplemented()
        }
    }

    private fun getStringResource(name: String): String {
        // getIdentifier returns 0 when no such string exists in this package. In that case the
        // lookup gives an empty string instead of throwing.
        val resId = context.resources.getIdentifier(name, "string", context.packageName)
        return if (resId != 0) context.getString(resId) else ""
    }

    companion object {
        const val CHANNEL_NAME = "com.elvivan.centerservice/record_info"
    }
}
