package h5pay

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import callback.PayCallback
import java.util.concurrent.atomic.AtomicInteger

/**
 * 微信 H5 支付：打开 mweb_url 支付页，页面返回时经 activity 的 ActivityResultRegistry 回调结果。
 */
object H5Pay {
    private val seq = AtomicInteger()

    fun startPay(activity: ComponentActivity, mwebUrl: String, callback: PayCallback) {
        var launcher: ActivityResultLauncher<Intent>? = null
        launcher = activity.activityResultRegistry.register(
            "h5pay#" + seq.incrementAndGet(),
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            launcher?.unregister()
            when (result.resultCode) {
                Activity.RESULT_OK -> callback.onSuccess(result.data?.extras)
                Activity.RESULT_CANCELED -> callback.onCancel()
                else -> callback.onError(result.resultCode, null)
            }
        }
        try {
            launcher.launch(Intent(Intent.ACTION_VIEW, Uri.parse(mwebUrl)))
        } catch (e: ActivityNotFoundException) {
            launcher.unregister()
            callback.onError(-1, "无法打开支付页面")
        }
    }
}
