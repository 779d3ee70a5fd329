/*
 * Keeps the last seen OAID and Android ID in one private SharedPreferences file. The file is
 * opened through the application context, so any Context passed in reaches the same file.
 */
package app.bridge

import android.content.Context
import android.content.SharedPreferences

/**
 * 设备标识本地持久化 (SharedPreferences).
 *
 * 取得的 OAID / AndroidID 写入本地缓存，供后续调用复读。
 */
object DeviceIdStore {

    const val PREFS_NAME = "flutter_bridge_device_id"
    const val KEY_OAID = "oaid"
    const val KEY_ANDROID_ID = "androidId"

    fun saveOaid(context: Context, oaid: String) {
        // Empty values are ignored and an unchanged value skips the write, so a stored id is never
        // replaced by "". apply() commits to disk asynchronously.
        if (oaid.isEmpty()) return
        val prefs = getPrefs(context)
        if (getStoredOaid(context) == oaid) return
        prefs.edit().putString(KEY_OAID, oaid).apply()
    }

    fun saveAndroidId(context: Context, androidId: String) {
        if (androidId.isEmpty()) return
        val prefs = getPrefs(context)
        if (getStoredAndroidId(context) == androidId) return
        prefs.edit().putString(KEY_ANDROID_ID, androidId).apply()
    }

    fun getStoredOaid(context: Context): String {
        // An absent key yields "", never null, and callers rely on this for their fallback
        // replies.
        return getPrefs(context).getString(KEY_OAID, "").orEmpty()
    }

    fun getStoredAndroidId(context: Context): String {
        return getPrefs(context).getString(KEY_ANDROID_ID, "").orEmpty()
    }

    fun getPrefs(context: Context): SharedPreferences {
        return context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
