// Stand-in for VasDolly's channel reader (not served). Format: the channel is written into the
// installed APK's zip comment as a line "channel=<name>"; an APK without such a line has none.
package com.tencent.vasdolly.helper

import android.content.Context
import java.util.zip.ZipFile

object ChannelReaderUtil {
    const val PREFIX = "channel="

    /** The channel in the APK at applicationInfo.sourceDir, or null when it has none or can't be read. */
    @JvmStatic fun getChannel(context: Context): String? = try {
        ZipFile(context.applicationInfo.sourceDir).use { zip ->
            zip.comment?.lineSequence()?.map { it.trim() }
                ?.firstOrNull { it.startsWith(PREFIX) }?.removePrefix(PREFIX)?.takeIf { it.isNotEmpty() }
        }
    } catch (e: Exception) {
        null
    }
}
