/*
 * Renders an app widget's RemoteViews into a local view tree, restyles and fits its text, draws it
 * into one bitmap and sends it back as a presentation RemoteViews made of image layers. build
 * inflates the source, hides the background, picks fonts and weights from each text view's
 * resource entry name, and lays out once before and once after fitting the temperature row. It
 * then draws at a size from the widget's clamped minimum size and, for the non-medium layout,
 * crops the drawing into left, right, divider and forecast slices. Empty alpha bitmaps size and
 * place the refresh hit area. Typefaces and refresh frames are cached in this object's fields
 * across calls; buildPresentationOnMainThread runs build on the main looper with a timeout, while
 * createPresentationViews and pushPartialUpdate send only the refresh state.
 */
package app.weather.widget

import android.animation.ValueAnimator
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Layout
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.RemoteViews
import android.widget.TextView

import com.elvivan.lytq.tq.acts.R

import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 把小组件布局渲染为位图，再拆分成多个图片层下发给 RemoteViews。
 */
object WidgetDesignPresentation {
    /**
     * Font assets read through context.assets the first time build needs them; the loaded faces
     * are cached in the fields below.
     */
    private const val ROBOTO_PATH = "flutter_assets/assets/fonts/RobotoVariable.ttf"
    private const val NOTO_SANS_SC_PATH = "flutter_assets/assets/fonts/NotoSansSC.ttf"

    /**
     * Both stay null until the first build, then are reused by every later call instead of reading
     * the asset again.
     */
    private var robotoTypeface: Typeface? = null
    private var notoTypeface: Typeface? = null
    /**
     * Main-looper handler that buildPresentationOnMainThread posts its task to when it is called
     * from another thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var refreshFrames: List<Bitmap>? = null

    /**
     * Creates, lays out and draws real Views from remoteViews, so the source must contain the
     * background, refresh and (non-medium) degree, summary, AQI group and splitter ids looked up
     * below.
     */
    fun build(
        context: Context,
        remoteViews: RemoteViews,
        isMedium: Boolean,
        minWidthDp: Int,
        minHeightDp: Int,
        onClick: PendingIntent?,
        launchIntent: PendingIntent?,
        isRefreshing: Boolean,
    ): RemoteViews {
        val density = context.resources.displayMetrics.density
        // Layout box in px: 176×176 dp for medium and 352×176 dp otherwise; at density 2.75, 352
        // dp becomes 968 px.
        val layoutWidth = ((if (isMedium) 176 else 352) * density).roundToInt()
        val layoutHeight = (176 * density).roundToInt()
        val container = FrameLayout(context)

        // Inflating the RemoteViews into container gives ordinary Views that can be measured,
        // restyled and drawn locally.
        val rootLayout = remoteViews.apply(context, container)
        val backgroundView = rootLayout.findViewById<ImageView>(backgroundId(rootLayout, isMedium))
        // The background is read before the view is hidden, so it stays out of the rendered bitmap
        // and is sent on its own layer; a non-bitmap drawable yields null.
        val background = (backgroundView.drawable as? BitmapDrawable)?.bitmap
        backgroundView.visibility = View.GONE
        val textViews = mutableListOf<TextView>()
        collectTextViews(textViews, rootLayout)

        val roboto = robotoTypeface ?: Typeface.createFromAsset(
            context.assets,
            ROBOTO_PATH,
        ).also { robotoTypeface = it }
        val notoSansSc = notoTypeface ?: Typeface.createFromAsset(
            context.assets,
            NOTO_SANS_SC_PATH,
        ).also { notoTypeface = it }
        // Styling is keyed on the entry name; views without an id get an empty name, match no rule
        // and end up in Noto Sans SC at weight 400.
        textViews.forEach { textView ->
            val resourceName = if (textView.id == View.NO_ID) {
                ""
            } else {
                context.resources.getResourceEntryName(textView.id)
            }
            // Adds the suffix only when the text holds an HH:MM time, so "08:30" becomes "08:30更新"
            // and other text stays unchanged.
            if (resourceName.endsWith("_updated") && hasUpdateTime(textView.text.toString())) {
                textView.text = "${textView.text}更新"
            }

            // Any name containing one of these fragments uses Roboto; the check is by substring,
            // so "x_value_label" also matches.
            val typeface = when {
                resourceName.contains("temperature") ||
                    resourceName.contains("_degree") ||
                    resourceName.contains("_high") ||
                    resourceName.contains("_low") ||
                    resourceName.contains("_range") ||
                    resourceName.contains("_value") ||
                    resourceName.contains("_aqi") -> roboto

                else -> notoSansSc
            }
            // The weight rules mix endsWith and contains, so a name containing "_aqi" without
            // ending in it gets Roboto but stays at weight 400.
            val fontWeight = when {
                resourceName.endsWith("_place") ||
                    resourceName.endsWith("_aqi") ||
                    resourceName.contains("_range") ||
                    resourceName.contains("_value") ||
                    resourceName.endsWith("_high") ||
                    resourceName.endsWith("_low") -> 500

                else -> 400
            }
            // Only API 28+ can request an exact numeric weight; below that the face is created
            // with NORMAL style.
            textView.typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Typeface.create(typeface, fontWeight, false)
            } else {
                Typeface.create(typeface, Typeface.NORMAL)
            }
            // Sets the variable-font weight axis, such as "'wght' 500", on API 26+; below 26 no
            // weight is applied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                textView.fontVariationSettings = "'wght' $fontWeight"
            }
            // Divides out the user's font scale: an 18 px size at fontScale 1.2 becomes 15 px,
            // matching the size at scale 1.0.
            textView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                textView.textSize / context.resources.configuration.fontScale,
            )
        }

        // This first pass gives the views real widths, left edges and parents, which the fitting
        // loop below reads.
        measureAndLayout(rootLayout, layoutWidth, layoutHeight)
        textViews.forEach { textView ->
            val resourceName = if (textView.id == View.NO_ID) "" else context.resources.getResourceEntryName(textView.id)
            // Only non-empty views whose name ends with "_temperature" are fitted; all others keep
            // the size set above.
            if (resourceName.endsWith("_temperature") && textView.text.isNotEmpty()) {
                // Non-medium: temperature and degree share a row with the summary and AQI group
                // left of the splitter, and both shrink by one common factor.
                if (!isMedium) {
                    val degreeView = rootLayout.findViewById<TextView>(degreeId(rootLayout))
                    // The tracking is set before measuring so that mainWidth already includes it.
                    textView.letterSpacing = -0.04081632653061224f
                    val mainWidth = Layout.getDesiredWidth(textView.text, textView.paint)
                    // The 4 dp gap is counted only when the degree text is not empty.
                    val degreeGap = if (degreeView.text.isNotEmpty()) 4f * density else 0f
                    val degreeWidth = Layout.getDesiredWidth(degreeView.text, degreeView.paint)
                    val isDailyLayout = rootLayout.id == R.id.daily_widget_root
                    val summaryId = if (isDailyLayout) {
                        R.id.daily_widget_weather
                    } else {
                        R.id.hourly_widget_weather
                    }
                    val aqiGroupId = if (isDailyLayout) {
                        R.id.daily_widget_aqi_group
                    } else {
                        R.id.hourly_widget_aqi_group
                    }
                    val splitterId = if (isDailyLayout) {
                        R.id.daily_widget_conditions
                    } else {
                        R.id.hourly_widget_conditions
                    }
                    val summaryView = rootLayout.findViewById<TextView>(summaryId)
                    val aqiGroupView = rootLayout.findViewById<View>(aqiGroupId)
                    val splitterView = rootLayout.findViewById<View>(splitterId)
                    val summaryRow = summaryView.parent as View
                    val summaryWidth = summaryView.width +
                        if (aqiGroupView.visibility == View.VISIBLE) {
                            aqiGroupView.width + 8f * density
                        } else {
                            0f
                        }
                    val rowGap = 8f * density
                    // Room for the row: from the temperature's left edge to the splitter's, minus
                    // the 8 dp gap and the summary width, never below 1 dp so rowScale stays
                    // positive.
                    val maxRowWidth = ((splitterView.left - textView.left) - rowGap - summaryWidth)
                        .coerceAtLeast(density)
                    val naturalRowWidth = mainWidth + degreeGap + degreeWidth
                    // Never enlarges: with 120 px of room and a 150 px natural row, rowScale is
                    // 0.8 and a 60 px temperature becomes 48 px; the denominator is floored at 1.
                    val rowScale = min(1f, maxRowWidth / naturalRowWidth.coerceAtLeast(1f))
                    textView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        textView.textSize * rowScale,
                    )
                    degreeView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        degreeView.textSize * rowScale,
                    )
                    // Measured again after resizing so the width and margins below use the shrunk
                    // text.
                    val scaledMainWidth = Layout.getDesiredWidth(
                        textView.text,
                        textView.paint,
                    )
                    // One extra pixel beyond the rounded-up width, and a top margin that grows
                    // with scale: at density 3, rowScale 1 gives 15 px and 0.8 gives 13 px.
                    textView.layoutParams = (textView.layoutParams as RelativeLayout.LayoutParams).apply {
                        width = ceil(scaledMainWidth).toInt() + 1
                        topMargin = ((rowScale * 4f + 1f) * density).roundToInt()
                    }
                    val scaledDegreeGap = degreeGap * rowScale
                    // The degree view starts right after the scaled main text plus the scaled gap.
                    degreeView.layoutParams = (degreeView.layoutParams as RelativeLayout.LayoutParams).apply {
                        marginStart = (
                            scaledDegreeGap +
                                scaledMainWidth
                            ).roundToInt()
                    }
                    // The summary row starts at least 89 dp in, or further right when the scaled
                    // temperature row plus the 8 dp gap is wider.
                    summaryRow.layoutParams =
                        (summaryRow.layoutParams as RelativeLayout.LayoutParams).apply {
                            marginStart = maxOf(
                                (89f * density).roundToInt(),
                                (scaledMainWidth + (degreeGap + degreeWidth) * rowScale + rowGap)
                                    .roundToInt(),
                            )
                        }
                } else {
                    // Medium: text is shrunk only when it is wider than its padded box, e.g. 200
                    // px in 160 px is scaled by 0.8; a zero or negative box is skipped.
                    val textWidth = Layout.getDesiredWidth(textView.text, textView.paint)
                    val availableWidth =
                        textView.width - textView.paddingLeft - textView.paddingRight
                    if (textWidth > availableWidth && availableWidth > 0) {
                        textView.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            textView.textSize * availableWidth.toFloat() / textWidth,
                        )
                    }
                }
                // Ellipsizing is cleared so the fitted text is drawn whole.
                textView.ellipsize = null
            }
        }
        // A second pass applies the new sizes and layout params before drawing and before
        // refresh's position is read.
        measureAndLayout(rootLayout, layoutWidth, layoutHeight)
        val refresh = rootLayout.findViewById<View>(refreshId(rootLayout, isMedium))
        // INVISIBLE keeps the button's space and position, which refreshRect uses below, but
        // leaves it out of the drawing.
        refresh.visibility = View.INVISIBLE

        // 渲染尺寸取 768..1024 之间，按组件最大边缩放
        val scale = max(
            768f,
            max(minWidthDp.coerceIn(48, 1000) * density, minHeightDp.coerceIn(48, 1000) * density),
        ).coerceAtMost(1024f) / max(layoutWidth, layoutHeight)
        // scale turns layout px into rendered px. Example: density 2.75, a 968×484 px layout and a
        // 300 dp minimum width give 825 px, so scale is about 0.852 and the bitmap is 825×413.
        val renderedWidth = (
            layoutWidth * scale
            ).roundToInt()
            .coerceAtLeast(1)
        val renderedHeight = (
            layoutHeight * scale
            ).roundToInt()
            .coerceAtLeast(1)
        // Tagged with the default density, like every bitmap this object creates.
        val renderedBitmap = Bitmap.createBitmap(
            renderedWidth,
            renderedHeight,
            Bitmap.Config.ARGB_8888,
        ).also { it.setDensity(DisplayMetrics.DENSITY_DEFAULT) }
        // The canvas is scaled so the view tree, laid out in layout px, fills the larger bitmap.
        Canvas(renderedBitmap).also { canvas ->
            canvas.scale(scale, scale)
            rootLayout.draw(canvas)
        }

        // The background keeps its own bitmap at its original size, which may be null.
        val presentation = RemoteViews(context.packageName, R.layout.weather_widget_presentation)
        presentation.setImageViewBitmap(R.id.widget_presentation_background, background)

        // Medium: the whole drawing goes into one image and every slice view is hidden.
        if (isMedium) {
            presentation.setImageViewBitmap(R.id.widget_presentation_image, renderedBitmap)
            listOf(
                R.id.widget_presentation_left,
                R.id.widget_presentation_right,
                R.id.widget_presentation_divider,
                R.id.widget_presentation_forecast,
                R.id.widget_presentation_daily_forecast,
            ).forEach { presentation.setViewVisibility(it, View.GONE) }
        } else {
            // Non-medium: the main image gets an empty alpha bitmap of the rendered size, and the
            // content comes from the slices below.
            val blankImage = Bitmap.createBitmap(
                renderedBitmap.width,
                renderedBitmap.height,
                Bitmap.Config.ALPHA_8,
            ).also { it.setDensity(DisplayMetrics.DENSITY_DEFAULT) }
            presentation.setImageViewBitmap(R.id.widget_presentation_image, blankImage)
            // Slice bounds are in dp of the 352×176 layout; each slice keeps the full rendered
            // height but is drawn only between its top and bottom dp, the rest transparent.
            presentation.setImageViewBitmap(
                R.id.widget_presentation_left,
                cropBitmap(density, scale, renderedBitmap, 0f, 252f, 0f, 112f),
            )
            presentation.setImageViewBitmap(
                R.id.widget_presentation_right,
                cropBitmap(density, scale, renderedBitmap, 252f, 352f, 48f, 112f),
            )
            // A width of 1/(density*scale) dp maps to exactly one rendered pixel, and cropBitmap
            // keeps at least one anyway.
            presentation.setImageViewBitmap(
                R.id.widget_presentation_divider,
                cropBitmap(density, scale, renderedBitmap, 0f, 1f / (density * scale), 112f, 112.7f),
            )

            val daily = rootLayout.id == R.id.daily_widget_root
            // The 352 dp width is split evenly into columns: 3 of about 117.33 dp for daily, 6 of
            // about 58.67 dp for hourly, each covering 113 to 176 dp vertically.
            val count = if (daily) 3 else 6
            presentation.setViewVisibility(
                R.id.widget_presentation_forecast,
                if (daily) View.GONE else View.VISIBLE,
            )
            presentation.setViewVisibility(
                R.id.widget_presentation_daily_forecast,
                if (daily) View.VISIBLE else View.GONE,
            )
            val ids = if (daily) {
                intArrayOf(
                    R.id.widget_presentation_daily_forecast0,
                    R.id.widget_presentation_daily_forecast1,
                    R.id.widget_presentation_daily_forecast2,
                )
            } else {
                intArrayOf(
                    R.id.widget_presentation_forecast0,
                    R.id.widget_presentation_forecast1,
                    R.id.widget_presentation_forecast2,
                    R.id.widget_presentation_forecast3,
                    R.id.widget_presentation_forecast4,
                    R.id.widget_presentation_forecast5,
                )
            }
            ids.forEachIndexed { index, id ->
                presentation.setViewVisibility(id, if (index < count) View.VISIBLE else View.GONE)
                if (index < count) {
                    // Column bounds in dp; hourly index 1 spans 58.67 to 117.33 dp.
                    val left = index * 352f / count
                    val right = (index + 1) * 352f / count
                    presentation.setImageViewBitmap(
                        id,
                        cropBitmap(density, scale, renderedBitmap, left, right, 113f, 176f),
                    )
                }
            }
        }

        // Spoken summary: the texts of views visible up their whole ancestor chain, joined by the
        // Chinese comma, including any "更新" added above.
        presentation.setContentDescription(
            R.id.widget_presentation_image,
            textViews
                .filter { it.isVisibleInHierarchy() && it.text.isNotEmpty() }
                .joinToString("，") { it.text.toString() },
        )
        // A tap anywhere opens launchIntent; the refresh view gets its own intent at the end.
        presentation.setOnClickPendingIntent(
            R.id.widget_presentation_root,
            launchIntent,
        )
        // Starts in refresh's own coordinates and is shifted into rootLayout's layout px; refresh
        // must be a descendant of rootLayout.
        val refreshRect = Rect(
            0,
            0,
            refresh.width,
            refresh.height,
        )
        (rootLayout as ViewGroup).offsetDescendantRectToMyCoords(refresh, refreshRect)
        // 刷新按钮的可点击区域至少 36dp
        val maskSize = maxOf(36f * density, refreshRect.width().toFloat())
        // Corner of the square centred on the button; a negative value is clamped to 0 when the
        // masks are made.
        val maskX = refreshRect.exactCenterX() - maskSize / 2f
        val maskY = refreshRect.exactCenterY() - maskSize / 2f
        // Four empty masks carry only sizes (left spacer, column width, top spacer, square); they
        // are given in layout px and multiplied by scale, so a 600 px offset at scale 0.85 becomes
        // 510 px.
        presentation.setImageViewBitmap(
            R.id.widget_presentation_refresh_left,
            refreshMask(scale, maskX.coerceAtLeast(0f), layoutHeight.toFloat()),
        )
        presentation.setImageViewBitmap(
            R.id.widget_presentation_refresh_column,
            refreshMask(scale, maskSize, layoutHeight.toFloat()),
        )
        presentation.setImageViewBitmap(
            R.id.widget_presentation_refresh_top,
            refreshMask(scale, maskSize, maskY.coerceAtLeast(0f)),
        )
        presentation.setImageViewBitmap(
            R.id.widget_presentation_refresh_size,
            refreshMask(scale, maskSize, maskSize),
        )

        // Without a click intent no refresh content is built and the refresh view is hidden.
        if (onClick != null) {
            showRefreshAnimation(context, presentation, isRefreshing)
        }
        presentation.setViewVisibility(
            R.id.widget_presentation_refresh,
            if (onClick == null) View.GONE else View.VISIBLE,
        )
        presentation.setOnClickPendingIntent(R.id.widget_presentation_refresh, onClick)
        return presentation
    }

    /**
     * 只包含刷新动画与刷新结果的展示视图，用于局部更新。
     */
    fun createPresentationViews(
        context: Context,
        isRefreshing: Boolean,
        refreshResult: String? = null,
    ): RemoteViews {
        // A fresh presentation on which only the refresh view and result text are set; sent as a
        // partial update it leaves the image layers from build in place.
        val presentation = RemoteViews(context.packageName, R.layout.weather_widget_presentation)
        showRefreshAnimation(context, presentation, isRefreshing)
        setRefreshResult(presentation, refreshResult)
        return presentation
    }

    fun setRefreshResult(presentation: RemoteViews, result: String?) {
        // A null result hides the view, while an empty string leaves it visible with no text.
        presentation.setTextViewText(R.id.widget_presentation_refresh_result, result.orEmpty())
        presentation.setViewVisibility(
            R.id.widget_presentation_refresh_result,
            if (result == null) View.GONE else View.VISIBLE,
        )
    }

    /**
     * 在主线程上渲染，最多等待 5 秒；失败或超时时取消任务并抛出异常。
     */
    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    fun buildPresentationOnMainThread(
        context: Context,
        source: RemoteViews,
        isMedium: Boolean,
        minWidthDp: Int,
        minHeightDp: Int,
        onClick: PendingIntent?,
        launchIntent: PendingIntent?,
        isRefreshing: Boolean = false,
    ): RemoteViews {
        // Wrapping build in a FutureTask lets the caller wait with a timeout and receive build's
        // exception as an ExecutionException.
        val result = FutureTask {
            build(
                context = context,
                remoteViews = source,
                isMedium = isMedium,
                minWidthDp = minWidthDp,
                minHeightDp = minHeightDp,
                onClick = onClick,
                launchIntent = launchIntent,
                isRefreshing = isRefreshing,
            )
        }
        // On the main thread the task runs inline; posting it and then blocking in get would hold
        // the main looper until the timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            result.run()
        } else {
            mainHandler.post(result)
        }
        return try {
            // Waits up to 5 seconds; cancel(false) stops a still-queued task from starting but
            // does not interrupt one already running, and the exception is rethrown unchanged.
            result.get(5, TimeUnit.SECONDS)
        } catch (e: Exception) {
            result.cancel(false)
            throw e
        }
    }

    /**
     * 对所有已保存的小组件局部更新刷新状态；指定的小组件在有刷新结果时显示该结果。
     * 单个小组件出错不影响其余小组件，最后抛出最后一次出现的异常。
     */
    fun pushPartialUpdate(
        context: Context,
        isRefreshing: Boolean,
        resultWidgetId: Int? = null,
        refreshResult: String? = null,
    ) {
        // Both views are built once and shared by every widget; done exists only when a result
        // string is given.
        val idle = createPresentationViews(context, isRefreshing)
        val done = refreshResult?.let { createPresentationViews(context, isRefreshing, it) }
        val manager = AppWidgetManager.getInstance(context)
        var lastError: Exception? = null
        for (savedWidget in WidgetStore.getAll(context)) {
            try {
                // A value that is not an Int makes the cast throw; the error is recorded and the
                // loop moves on.
                val appWidgetId = savedWidget.getValue("appWidgetId") as Int
                // Only the widget the result is for gets the result view, and only when a result
                // exists. All others get the idle view.
                val views = if (resultWidgetId != null && appWidgetId == resultWidgetId && done != null) {
                    done
                } else {
                    idle
                }
                manager.partiallyUpdateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                lastError = e
            }
        }
        // Only the last error reaches the caller; earlier ones are dropped once every widget has
        // been tried.
        lastError?.let { throw it }
    }

    /**
     * 解码刷新图标并生成旋转帧：Android 9 及以上只需 1 帧，否则 24 帧（每帧 15°）。
     */
    private fun loadRefreshFrames(context: Context): List<Bitmap> {
        // The stream is closed by use; a decode returning null becomes an IllegalArgumentException
        // from requireNotNull.
        val source = context.assets.open("flutter_assets/assets/images/widget-current/refresh.png").use {
            requireNotNull(BitmapFactory.decodeStream(it))
        }
        // Each frame is 108 px square with the 48 px icon centred, leaving 30 px on every side.
        val frameCount = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) 1 else 24
        val frameSize = 108
        val iconSize = 48f
        val imageMargin = (frameSize - iconSize) / 2f
        return List(frameCount) { frameIndex ->
            Bitmap.createBitmap(
                frameSize,
                frameSize,
                Bitmap.Config.ARGB_8888,
            ).also { it.setDensity(DisplayMetrics.DENSITY_DEFAULT) }.also { frameBitmap ->
                Canvas(frameBitmap).apply {
                    // Frame n is turned n × 15° about the centre, so frame 0 is upright and frame
                    // 23 is at 345°; API 28+ makes only frame 0.
                    rotate(frameIndex * 15f, frameSize / 2f, frameSize / 2f)
                    drawBitmap(
                        source,
                        null,
                        RectF(
                            imageMargin,
                            imageMargin,
                            imageMargin + iconSize,
                            imageMargin + iconSize,
                        ),
                        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
                    )
                }
            }
        }
    }

    /**
     * Synchronized so concurrent callers share one load of refreshFrames. Below API 26 a
     * refreshing widget is always animated; from 26 on only when animators are enabled.
     */
    @Synchronized
    fun showRefreshAnimation(
        context: Context,
        presentation: RemoteViews,
        isRefreshing: Boolean,
    ) {
        val animated = isRefreshing &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled())
        val refreshLayout =
            if (animated) {
                R.layout.weather_widget_refresh_animation
            } else {
                R.layout.weather_widget_refresh_static
            }
        val refresh = RemoteViews(context.packageName, refreshLayout)
        // Bitmaps are set for the static layout and for the animated one below API 28; the
        // animated layout on 28+ gets none here, and the static one always uses frame 0.
        if (!animated || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            val frames = refreshFrames ?: loadRefreshFrames(context).also {
                refreshFrames = it
            }
            val frameCount = if (animated) 24 else 1
            repeat(frameCount) { frameIndex ->
                val imageId = if (animated) {
                    // Looks up ids widget_refresh_frame0 to widget_refresh_frame23 by name;
                    // getIdentifier returns 0 when a name is missing.
                    context.resources.getIdentifier(
                        "widget_refresh_frame$frameIndex",
                        "id",
                        context.packageName,
                    )
                } else {
                    R.id.widget_refresh_static
                }
                refresh.setImageViewBitmap(imageId, frames[frameIndex])
            }
        }
        // Clearing first keeps repeated calls on the same presentation from stacking refresh
        // views.
        presentation.removeAllViews(R.id.widget_presentation_refresh)
        presentation.addView(R.id.widget_presentation_refresh, refresh)
        presentation.setContentDescription(
            R.id.widget_presentation_refresh,
            if (isRefreshing) "正在刷新天气" else "刷新天气",
        )
    }

    private fun measureAndLayout(view: View, width: Int, height: Int) {
        // EXACTLY specs force the root to the given size whatever its layout params request.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
        )
        view.layout(0, 0, width, height)
    }

    /**
     * Converts dp to rendered px with density × scale; e.g. 252 dp at density 3 and scale 0.8 is
     * 604.8, rounded to 605. The width is at least 1 px, the height is the full source height, and
     * only the dpTop to dpBottom band is drawn.
     */
    private fun cropBitmap(
        density: Float,
        scale: Float,
        source: Bitmap,
        dpLeft: Float,
        dpRight: Float,
        dpTop: Float,
        dpBottom: Float,
    ): Bitmap {
        val left = (dpLeft * density * scale).roundToInt()
        val right = (dpRight * density * scale).roundToInt().coerceAtLeast(left + 1)
        return Bitmap.createBitmap(
            right - left,
            source.height,
            Bitmap.Config.ARGB_8888,
        ).also { it.setDensity(DisplayMetrics.DENSITY_DEFAULT) }.also { bitmap ->
            Canvas(bitmap).apply {
                clipRect(
                    0f,
                    dpTop * density * scale,
                    bitmap.width.toFloat(),
                    dpBottom * density * scale,
                )
                // Shifting by -left puts the slice's left edge at x = 0 of the new bitmap.
                drawBitmap(source, -left.toFloat(), 0f, null)
            }
        }
    }

    /**
     * An empty alpha bitmap sized from layout px times scale, at least 1×1, so a zero offset still
     * gives a 1 px bitmap.
     */
    private fun refreshMask(
        scale: Float,
        width: Float,
        height: Float,
    ): Bitmap {
        return Bitmap.createBitmap(
            (width * scale).roundToInt().coerceAtLeast(1),
            (height * scale).roundToInt().coerceAtLeast(1),
            Bitmap.Config.ALPHA_8,
        ).also { it.setDensity(DisplayMetrics.DENSITY_DEFAULT) }
    }

    /**
     * Depth-first, parent before children in child order, so this order sets the order of the
     * spoken summary; TextView subclasses are collected too.
     */
    private fun collectTextViews(result: MutableList<TextView>, view: View) {
        if (view is TextView) {
            result += view
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                collectTextViews(result, view.getChildAt(index))
            }
        }
    }

    private fun View.isVisibleInHierarchy(): Boolean {
        // True only when this view and every ancestor View are VISIBLE; a null or non-View parent
        // ends the walk with true.
        return visibility == View.VISIBLE && ((parent as? View)?.isVisibleInHierarchy() != false)
    }

    private fun backgroundId(root: View, isMedium: Boolean): Int {
        // The medium layout always uses the current_widget background; otherwise a daily root
        // picks the daily id and any other root the hourly one.
        return if (isMedium) {
            R.id.current_widget_background
        } else {
            when (root.id) {
                R.id.daily_widget_root -> R.id.daily_widget_background
                else -> R.id.hourly_widget_background
            }
        }
    }

    private fun refreshId(root: View, isMedium: Boolean): Int {
        // Same root rule as backgroundId, for the refresh button.
        return if (isMedium) {
            R.id.current_widget_refresh
        } else {
            when (root.id) {
                R.id.daily_widget_root -> R.id.daily_widget_refresh
                else -> R.id.hourly_widget_refresh
            }
        }
    }

    private fun degreeId(root: View): Int {
        // Any root other than daily_widget_root falls back to the hourly degree view.
        return when (root.id) {
            R.id.daily_widget_root -> R.id.daily_widget_degree
            else -> R.id.hourly_widget_degree
        }
    }

    private fun hasUpdateTime(timeText: String): Boolean {
        // Matches anywhere in the text: "今天 08:30" matches, "8:30" does not.
        return weatherUpdateTimeRegex.containsMatchIn(timeText)
    }

    /**
     * Two digits, a colon, two digits; set when the object is initialized, before any call can use
     * it.
     */
    private val weatherUpdateTimeRegex = Regex("""\d{2}:\d{2}""")
}
