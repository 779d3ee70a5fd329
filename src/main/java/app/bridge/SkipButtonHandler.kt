/*
 * Overlays a native skip label on the top-right of an Activity's full-size FrameLayout, controlled
 * from Flutter through attach, detach and dismissAdSmoothly. Each operation first casts the held
 * Context to Activity and locates the target layout with findContentLayout. If either step fails,
 * it returns false or does nothing. The button is found again by its tag rather than kept in a
 * field, so attach, detach and the click handler all act on whichever view currently carries
 * SKIP_TAG. A tap sends onSkip over the injected channel and then removes the button.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 原生「跳过」按钮 Handler
 *
 * 【用途】
 *   开屏页上，原生在内容层右上角贴一个「跳过」按钮，
 *   点击后回调 Flutter 的 onSkip 并移除按钮。
 *
 * 【平台通道】
 *   "cs/splash_skip_button"
 *   - attach   → showSkipButton() → Boolean
 *   - detach   → removeSkipButton() → null
 *   - dismissAdSmoothly {durationMs} → fadeOut(durationMs) → null
 *   回调：
 *   - onSkip → 用户点了跳过
 */
class SkipButtonHandler(
    private val context: Context,
    private val channel: MethodChannel,
) : MethodChannel.MethodCallHandler {

    companion object {
        const val CHANNEL = "cs/splash_skip_button"
        const val TAG = "SkipButton"
        const val SKIP_TAG = "cs_splash_skip_button"
        /**
         * These sizes are in dp (text in sp). They are multiplied by the display density when the
         * button is built and then truncated to whole pixels.
         */
        const val TOP_MARGIN_DP = 44
        const val RIGHT_MARGIN_DP = 16
        const val PADDING_H_DP = 14
        const val PADDING_V_DP = 6
        const val CORNER_RADIUS_DP = 100
        const val TEXT_SIZE_SP = 13f
        const val SKIP_LABEL = "跳过"
    }

    /**
     * 把「跳过」按钮贴到当前页面 content layout 的右上角。
     *
     * 返回 true = 按钮已挂载（或已存在），
     * 返回 false = 没有 Activity 或找不到 content layout。
     */
    fun showSkipButton(): Boolean {
        val activity = when (context) {
            is Activity -> context
            else -> return false
        }

        val contentLayout = findContentLayout(activity) ?: return false

        // 已存在则跳过
        // The tag lookup makes attach idempotent: a repeated attach returns true and adds no
        // second button.
        if (contentLayout.findViewWithTag<View>(SKIP_TAG) != null) return true

        // Worked numbers at density 2.625: horizontal padding 14 × 2.625 = 36.75 → 36 px, vertical
        // padding 6 × 2.625 = 15.75 → 15 px, and top margin 44 × 2.625 = 115.5 → 115 px.
        val density = activity.resources.displayMetrics.density

        val button = TextView(activity).apply {
            tag = SKIP_TAG
            text = SKIP_LABEL
            setTextColor(Color.WHITE)
            textSize = TEXT_SIZE_SP
            setPadding(
                (PADDING_H_DP * density).toInt(),
                (PADDING_V_DP * density).toInt(),
                (PADDING_H_DP * density).toInt(),
                (PADDING_V_DP * density).toInt(),
            )
            background = GradientDrawable().apply {
                // #80000000 is ARGB, giving a half-transparent black pill behind the white text.
                setColor(Color.parseColor("#80000000"))
                cornerRadius = CORNER_RADIUS_DP * density
            }
            isClickable = true
            isFocusable = true
            // onSkip is sent before the button is removed, and no answer from Flutter is awaited.
            // The removal goes through removeSkipButton, which looks the button up again by tag.
            setOnClickListener {
                channel.invokeMethod("onSkip", null)
                removeSkipButton()
            }
        }

        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.END
            topMargin = (TOP_MARGIN_DP * density).toInt()
            rightMargin = (RIGHT_MARGIN_DP * density).toInt()
        }

        contentLayout.addView(button, layoutParams)
        return true
    }

    /** 移除跳过按钮。 */
    fun removeSkipButton() {
        val activity = when (context) {
            is Activity -> context
            else -> return
        }
        val contentLayout = findContentLayout(activity) ?: return
        // A missing button is not an error, so detach before attach, or detach after a tap, is a
        // no-op.
        contentLayout.findViewWithTag<View>(SKIP_TAG)?.let {
            contentLayout.removeView(it)
        }
    }

    /**
     * 把整个 content layout 渐隐到透明（只播动画，不移除 View）。
     *
     * @param durationMs 渐隐时长（毫秒）
     */
    fun fadeOut(durationMs: Long) {
        val activity = when (context) {
            is Activity -> context
            else -> return
        }
        val contentLayout = findContentLayout(activity) ?: return

        // Only the alpha of the whole layout is animated, so everything inside it fades too,
        // including a skip button that is still attached. Nothing is removed, and nothing in this
        // class sets alpha back.
        contentLayout.animate().alpha(0f).setDuration(durationMs).start()
    }

    /**
     * 找到 Activity decor view 里的「主内容 FrameLayout」：
     * 倒序遍历 decor 的直接子 View，返回第一个宽高都是 MATCH_PARENT 的 FrameLayout。
     */
    fun findContentLayout(activity: Activity): FrameLayout? {
        // Children are scanned from last to first, so when several direct decor children are
        // full-size FrameLayouts, the one added last is returned. Children of another type or with
        // no LayoutParams are skipped.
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

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "attach" -> {
                // Flutter gets false when there is no Activity or no matching layout, and true
                // when a button was added or was already present.
                result.success(showSkipButton())
            }
            "detach" -> {
                removeSkipButton()
                result.success(null)
            }
            "dismissAdSmoothly" -> {
                // 未传 durationMs 时用 240ms
                val durationMs = call.argument<Int>("durationMs")?.toLong() ?: 240L
                // The reply is sent as soon as the animation starts, not when it ends.
                fadeOut(durationMs)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
