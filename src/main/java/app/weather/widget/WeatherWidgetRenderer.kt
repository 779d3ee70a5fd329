/*
 * Builds bitmaps and text state for a weather widget from bundled assets. Two JSON maps, each read
 * once on first use, turn a weather code into a background variant or an icon asset.
 * renderBackgroundCard and resolveIconBitmap then decode those assets through loadAssetBitmap,
 * which prefixes every path with flutter_assets/. scaleBitmap caps icon size, createRoundedBitmap
 * draws pill shapes, and setViewText and createValueMasker decide what text a RemoteViews shows.
 */
package app.weather.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.widget.RemoteViews
import org.json.JSONObject
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 生成 Widget 静态位图和共享文本过滤。
 */
internal class WeatherWidgetRenderer(
    private val context: Context
) {
    /**
     * Decoded once and capped to a longest edge of 192 pixels; fallbackIcon hands out this same
     * instance on every read.
     */
    private val restrictedIcon by lazy { scaleBitmap(loadAssetBitmap("assets/figma/weather-icon-restricted.png"), 192) }
    private val weatherCodes by lazy {
        context.assets.open("flutter_assets/assets/images/widget-backgrounds/manifest.json")
            .bufferedReader()
            .use { JSONObject(it.readText()).getJSONObject("weatherCodes") }
    }
    private val iconMap by lazy {
        context.assets.open("flutter_assets/assets/data/weather-icon-map.json")
            .bufferedReader()
            .use { JSONObject(it.readText()) }
    }

    val fallbackIcon: Bitmap
        get() = restrictedIcon

    fun loadAssetBitmap(path: String): Bitmap {
        return context.assets.open("flutter_assets/$path").use { stream ->
            BitmapFactory.decodeStream(stream) ?: throw IllegalArgumentException("组件素材无法解码：$path")
        }
    }

    fun renderBackgroundCard(
        width: Int,
        height: Int,
        opacity: Float,
        compact: Boolean,
        weatherCode: String?,
        isDay: Boolean?
    ): Bitmap {
        val logicalWidth = width.coerceAtLeast(1).toFloat()
        val logicalHeight = height.coerceAtLeast(1).toFloat()
        // Display density is capped so the longest output edge stays near 640 pixels. For example,
        // 352x176 at density 3 gives min(3, 1.818) and an output of 640x320.
        val scale = min(
            context.resources.displayMetrics.density,
            640f / max(logicalWidth, logicalHeight)
        )
        val outputWidth = (logicalWidth * scale).roundToInt().coerceAtLeast(1)
        val outputHeight = (logicalHeight * scale).roundToInt().coerceAtLeast(1)
        val currentHour = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00")).get(Calendar.HOUR_OF_DAY)
        // When isDay is null, day means hours 6 through 17 in GMT+08:00.
        val day = isDay ?: (6..17).contains(currentHour)
        // A null or unmapped code falls back to "overcast".
        val backgroundCode = weatherCode?.let { weatherCodes.optString(it, "overcast") } ?: "overcast"
        // Produces asset names such as "4x2-overcast-night".
        val variant = buildString {
            append(if (compact) "2x2" else "4x2")
            append('-')
            append(backgroundCode)
            append('-')
            append(if (day) "day" else "night")
        }
        val source = loadAssetBitmap("assets/images/widget-backgrounds/$variant.webp")
        return try {
            val output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            val bounds = RectF(0f, 0f, outputWidth.toFloat(), outputHeight.toFloat())
            // Center-crop: the larger ratio makes the image cover the output. A 1000x500 source
            // into 640x400 scales by 0.8 to 800x400 and is offset 80 pixels left.
            val sourceScale = max(outputWidth / source.width.toFloat(), outputHeight / source.height.toFloat())
            val drawWidth = source.width * sourceScale
            val drawHeight = source.height * sourceScale
            // Ties the corner radius to a 352x176 (or 176x176 compact) layout; at 640x320 the unit
            // is 1.818, giving a radius of about 41.8 pixels.
            val radiusUnit = min(
                outputWidth / if (compact) 176f else 352f,
                outputHeight / 176f
            )
            val clipPath = Path().apply {
                addRoundRect(bounds, 23f * radiusUnit, 23f * radiusUnit, Path.Direction.CW)
            }
            val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                // Opacity is clamped to 0..1 and mapped to alpha 0..255, so 0.5 becomes 128.
                alpha = (opacity.coerceIn(0f, 1f) * 255).roundToInt()
            }
            canvas.clipPath(clipPath)
            canvas.drawBitmap(
                source,
                null,
                RectF(
                    (outputWidth - drawWidth) / 2f,
                    (outputHeight - drawHeight) / 2f,
                    (outputWidth + drawWidth) / 2f,
                    (outputHeight + drawHeight) / 2f
                ),
                imagePaint
            )
            output
        } finally {
            // The source is recycled even if drawing throws, because its pixels have already been
            // drawn into output.
            source.recycle()
        }
    }

    fun scaleBitmap(bitmap: Bitmap, maxEdge: Int): Bitmap {
        // Never upscales. A bitmap already within maxEdge comes back as the same object, while
        // 384x256 with maxEdge 192 becomes 192x128.
        val factor = min(1f, maxEdge.toFloat() / max(bitmap.width, bitmap.height))
        if (factor == 1f) return bitmap
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * factor).roundToInt().coerceAtLeast(1),
            (bitmap.height * factor).roundToInt().coerceAtLeast(1),
            true
        )
    }

    fun createRoundedBitmap(color: Int, width: Int = 65, height: Int = 21): Bitmap {
        // A fixed factor of 3 turns the default 65x21 into 195x63, and the radius of half the
        // shorter side (31.5) makes both ends fully round.
        val pixelWidth = width * 3
        val pixelHeight = height * 3
        val radius = min(pixelWidth, pixelHeight) / 2f
        val output = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawRoundRect(
            RectF(0f, 0f, pixelWidth.toFloat(), pixelHeight.toFloat()),
            radius,
            radius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        )
        return output
    }

    fun setViewText(views: RemoteViews, viewId: Int, value: CharSequence?) {
        views.setTextViewText(viewId, value ?: "")
        // Null or empty text hides the view; blank but non-empty text stays visible.
        views.setViewVisibility(viewId, if (value.isNullOrEmpty()) View.GONE else View.VISIBLE)
    }

    fun resolveIconBitmap(
        iconCode: String?,
        weatherDescription: String? = null,
        dayIcon: Boolean? = null
    ): Bitmap? {
        val codes = iconMap.getJSONObject("codes")
        val names = iconMap.getJSONObject("names")
        // The trimmed code is looked up in "codes" first. Only if that fails is the description,
        // cut before its first 转 and trimmed, looked up in "names".
        val byCode = codes.optString(iconCode?.trim().orEmpty(), "")
        val iconId = byCode.ifEmpty {
            val description = weatherDescription?.trim()?.substringBefore("转")?.trim().orEmpty()
            names.optString(description, "")
        }
        if (iconId.isEmpty()) return null
        val assets = iconMap.getJSONObject("assets")
        val asset = assets.optString(iconId, "")
        // An id with no entry in "assets" also yields null instead of throwing.
        if (asset.isEmpty()) return null
        return scaleBitmap(loadAssetBitmap("assets/figma/weather-icon-$asset.png"), 192)
    }

    fun createValueMasker(
        identityValid: Boolean,
        member: Boolean,
        weatherAvailable: Boolean
    ): (String?) -> String? {
        return { value ->
            when {
                // Checked before membership, so without identity or weather it always yields null.
                !identityValid || !weatherAvailable -> null
                // A non-member sees "***" whatever the value, even when it is null.
                !member -> "***"
                else -> value?.takeIf(String::isNotBlank)
            }
        }
    }
}
