/*
 * Answers two launcher checks from plain inputs: whether widget options carry a blur switch, and
 * whether a launcher is one exact package at one exact build.
 */
package app.weather.widget

import android.os.Bundle

object LauncherCompat {
    /** 小米桌面的特定版本号。 */
    private const val MIUI_LAUNCHER_VERSION_CODE = 750062581L

    /**
     * 未启用 [pickerHook] 时直接返回 true; 启用时要求选项中带有布尔型的模糊开关。
     */
    fun hasBlurOption(
        options: Bundle,
        pickerHook: Boolean,
    ): Boolean {
        if (!pickerHook) return true
        // Only the value's type counts: a stored false passes, while a missing key or a String
        // fails.
        return options.get("background_blur_enable") is Boolean
    }

    /** 仅匹配包名与版本号都相同的小米桌面。 */
    fun isMiuiLauncher(
        packageName: String?,
        versionCode: Long,
    ): Boolean {
        return packageName == "com.miui.home" && versionCode == MIUI_LAUNCHER_VERSION_CODE
    }
}
