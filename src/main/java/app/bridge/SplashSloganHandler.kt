/*
 * Shows a bottom banner over an Activity's full-size FrameLayout on attach and removes it on
 * detach. The banner is a white full-width band of fixed height, plus an optional image decoded
 * from a Flutter asset and placed over the band. showSlogan finds the layout through
 * findContentLayout and adds the band before the image, so the image is drawn above it. The band's
 * tag also marks that the banner is already shown, and detach removes both views by their tags.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import io.flutter.FlutterInjector
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Splash slogan view Handler
 *
 * 【用途】
 *   Flutter splash 页叠加「slogan 横幅」：
 *   - 底部一条白色背板，可选的 slogan 位图贴在背板上
 *   - 以及 attach/detach 两阶段的生命周期管理
 *
 * 【平台通道】
 *   "cs/splash_slogan"
 *   - attach  {sloganAssetPath?} → showSlogan → Boolean
 *   - detach  → null
 */
class SplashSloganHandler(
    private val context: Context,
) : MethodChannel.MethodCallHandler {

    companion object {
        const val TAG = "SplashSlogan"
        const val CHANNEL = "cs/splash_slogan"
        const val IMAGE_TAG = "cs_splash_slogan"
        const val BAND_TAG = "cs_splash_slogan_band"
        /**
         * Both sizes are in dp and are converted to pixels with the display density inside
         * showSlogan.
         */
        const val BAND_HEIGHT_DP = 134
        const val IMAGE_BOTTOM_MARGIN_DP = 50
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "attach" -> {
                val sloganPath = call.argument<String>("sloganAssetPath")
                // A missing or empty sloganAssetPath still yields true, with only the band shown.
                result.success(showSlogan(sloganPath))
            }
            "detach" -> {
                removeSloganViews()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * 把 slogan banner 挂到 Activity content layout 底部。
     *
     * banner = 一条白色的固定高度 View（作为「背板」）+ 一张可选的 slogan 图片（贴在背板上）。
     */
    fun showSlogan(sloganAssetPath: String?): Boolean {
        val activity = when (context) {
            is Activity -> context
            else -> return false
        }

        val contentLayout = findContentLayout(activity) ?: return false
        // Only the band tag is checked. A second attach with a different asset path therefore
        // keeps the first banner and returns true without loading anything.
        if (contentLayout.findViewWithTag<View>(BAND_TAG) != null) return true

        val density = activity.resources.displayMetrics.density
        // Example at density 3.0: band height 134 × 3 = 402 px and image bottom margin 50 × 3 =
        // 150 px. The image's lower edge then sits 150 px above the layout bottom and stays within
        // the band while its drawn height is at most 252 px.
        val bandHeightPx = (BAND_HEIGHT_DP * density).toInt()
        val imageBottomMarginPx = (IMAGE_BOTTOM_MARGIN_DP * density).toInt()

        // 白色背板：贴在 content layout 底部，全宽 + 固定高度
        val band = View(activity).apply {
            tag = BAND_TAG
            setBackgroundColor(Color.WHITE)
        }
        contentLayout.addView(
            band,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                bandHeightPx,
            ).apply {
                // BOTTOM gravity pins the band to the layout's lower edge; MATCH_PARENT width
                // spans it edge to edge.
                gravity = Gravity.BOTTOM
            },
        )

        // slogan 图片：从 Flutter assets 读出，底部居中贴上
        val bitmap = if (!sloganAssetPath.isNullOrEmpty()) {
            loadSloganBitmap(activity, sloganAssetPath)
        } else {
            null
        }

        // A null bitmap, whether from a failed load or data that does not decode, leaves the band
        // on screen by itself, and the method still returns true.
        if (bitmap != null) {
            contentLayout.addView(
                ImageView(activity).apply {
                    tag = IMAGE_TAG
                    setImageBitmap(bitmap)
                },
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    bottomMargin = imageBottomMarginPx
                },
            )
        }

        return true
    }

    /**
     * 用 Flutter asset lookup key 读 slogan 图片，失败返回 null。
     *
     * @param sloganAssetPath 传给 FlutterLoader.getLookupKeyForAsset 的 Flutter asset 路径
     */
    fun loadSloganBitmap(activity: Activity, sloganAssetPath: String): Bitmap? {
        // runCatching turns any failure in the lookup, a missing asset or the read into null. use
        // closes the stream whether or not decoding succeeds.
        return runCatching {
            // The lookup key maps the Flutter asset path to its location among the app's packaged
            // assets, which AssetManager.open then reads.
            val lookupKey = FlutterInjector.instance().flutterLoader()
                .getLookupKeyForAsset(sloganAssetPath)
            activity.assets.open(lookupKey).use { inputStream ->
                BitmapFactory.decodeStream(inputStream)
            }
        }.getOrNull()
    }

    /**
     * 找到 Activity decor view 里的「主内容 FrameLayout」：
     * 倒序遍历 decor 的直接子 View，返回第一个宽高都是 MATCH_PARENT 的 FrameLayout。
     */
    private fun findContentLayout(activity: Activity): FrameLayout? {
        // Same scan as in SkipButtonHandler: the last direct decor child that is a full-size
        // FrameLayout is returned.
        val decor = activity.window?.decorView as? ViewGroup ?: return null
        for (i in decor.childCount - 1 downTo 0) {
            val child = decor.getChildAt(i) as? FrameLayout ?: continue
            val params = child.layoutParams ?: continue
            if (params.width == ViewGroup.LayoutParams.MATCH_PARENT &&
                params.height == ViewGroup.LayoutParams.MATCH_PARENT
            ) {
                return child
            }
        }
        return null
    }

    /**
     * 撤掉所有 slogan 相关 View（图片 + 背板）。
     */
    private fun removeSloganViews() {
        val activity = when (context) {
            is Activity -> context
            else -> return
        }
        val contentLayout = findContentLayout(activity) ?: return
        // The image is removed before the band. Each removal is skipped when its tag is not found,
        // so detach without a prior attach changes nothing.
        contentLayout.findViewWithTag<View>(IMAGE_TAG)?.let {
            contentLayout.removeView(it)
        }
        contentLayout.findViewWithTag<View>(BAND_TAG)?.let {
            contentLayout.removeView(it)
        }
    }
}
