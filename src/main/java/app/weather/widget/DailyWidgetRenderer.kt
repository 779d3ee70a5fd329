/*
 * Builds the RemoteViews for a daily weather widget from a Model and Preferences, passing bitmap
 * drawing, text setting and value masking to WeatherWidgetRenderer. render fills the header, the
 * current conditions, an optional air-quality badge and three forecast slots in one pass, and most
 * content depends on identityValid and member. Forecast slots are matched to Model.days by the
 * date keys that forecastDateKeys derives from todayDateKey, so day entries are found by key
 * rather than by list position. Each call builds a new RemoteViews, and the class keeps no state
 * besides the renderer created from the context.
 */
package app.weather.widget

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import com.elvivan.lytq.tq.acts.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

internal class DailyWidgetRenderer(private val context: Context) {
    /**
     * A single renderer per instance, used by render for every bitmap and text call.
     */
    private val drawer = WeatherWidgetRenderer(context)

    /**
     * targetWidth and targetHeight size only the background card; the AQI badge and forecast icons
     * use fixed sizes. Either intent may be null, and the refresh intent is also dropped when
     * identity is invalid.
     */
    fun render(
        model: Model,
        preferences: Preferences,
        targetWidth: Int = 250,
        targetHeight: Int = 110,
        refreshIntent: PendingIntent? = null,
        rootIntent: PendingIntent? = null
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.weather_widget_daily)
        // Non-finite opacity such as NaN falls back to fully opaque; finite values are clamped, so
        // 1.5 becomes 1 and -0.2 becomes 0.
        val widgetAlpha = if (preferences.opacity.isFinite()) {
            preferences.opacity.coerceIn(0f, 1f)
        } else {
            1f
        }

        // The weather code and day flag reach the background only for a valid member; otherwise
        // both are passed as null.
        views.setImageViewBitmap(
            R.id.daily_widget_background,
            drawer.renderBackgroundCard(
                width = targetWidth,
                height = targetHeight,
                opacity = widgetAlpha,
                compact = false,
                weatherCode = model.weatherCode.takeIf { model.identityValid && model.member },
                isDay = model.isDay.takeIf { model.identityValid && model.member }
            )
        )
        views.setImageViewBitmap(
            R.id.daily_widget_refresh,
            drawer.loadAssetBitmap("assets/images/widget-current/refresh.png")
        )
        // A null or blank place name is replaced by a fixed placeholder string.
        drawer.setViewText(
            views,
            R.id.daily_widget_place,
            model.placeName?.takeIf { it.isNotBlank() } ?: "\u8bf7\u9009\u62e9\u5730\u70b9"
        )
        drawer.setViewText(
            views,
            R.id.daily_widget_updated,
            model.updatedAtLabel?.takeIf { model.identityValid }
        )

        // Hides or masks values depending on identity, membership and weather availability.
        val mask = drawer.createValueMasker(
            identityValid = model.identityValid,
            member = model.member,
            weatherAvailable = model.weatherAvailable
        )
        val temperature = mask(model.temperature)
        drawer.setViewText(views, R.id.daily_widget_temperature, temperature)
        // The degree sign follows the masked temperature, so it is set only when the masker
        // returned non-null for a valid member.
        drawer.setViewText(
            views,
            R.id.daily_widget_degree,
            "\u00b0".takeIf { model.identityValid && model.member && temperature != null }
        )
        drawer.setViewText(views, R.id.daily_widget_weather, mask(model.weatherName))
        drawer.setViewText(views, R.id.daily_widget_wind, mask(model.wind))
        // Members get a fixed prefix before the humidity value, while non-members see the masked
        // value alone.
        drawer.setViewText(
            views,
            R.id.daily_widget_humidity,
            mask(model.humidity)?.let { value ->
                if (model.member) "\u6e7f\u5ea6 $value" else value
            }
        )
        val aqiText = model.aqi
        // AQI needs a valid identity, the preference on and non-blank text, and members also need
        // aqiColor. A member with text but no color hides the group, while a non-member with text
        // shows it over a gray badge.
        val showAqi = model.identityValid &&
            preferences.showAqi &&
            !aqiText.isNullOrBlank() &&
            (!model.member || model.aqiColor != null)
        views.setViewVisibility(
            R.id.daily_widget_aqi_group,
            if (showAqi) View.VISIBLE else View.GONE
        )
        drawer.setViewText(
            views,
            R.id.daily_widget_aqi,
            if (showAqi) mask(aqiText) else null
        )
        // The badge bitmap is drawn even when the group is hidden, and a member without a color
        // gets a transparent 45x23 bitmap.
        views.setImageViewBitmap(
            R.id.daily_widget_aqi_background,
            drawer.createRoundedBitmap(
                color = if (model.member) {
                    model.aqiColor ?: Color.TRANSPARENT
                } else {
                    Color.GRAY
                },
                width = 45,
                height = 23
            )
        )

        val dayIds = arrayOf(
            intArrayOf(
                R.id.daily_widget_day0,
                R.id.daily_widget_date0,
                R.id.daily_widget_range0,
                R.id.daily_widget_icon0,
                R.id.daily_widget_mask0
            ),
            intArrayOf(
                R.id.daily_widget_day1,
                R.id.daily_widget_date1,
                R.id.daily_widget_range1,
                R.id.daily_widget_icon1,
                R.id.daily_widget_mask1
            ),
            intArrayOf(
                R.id.daily_widget_day2,
                R.id.daily_widget_date2,
                R.id.daily_widget_range2,
                R.id.daily_widget_icon2,
                R.id.daily_widget_mask2
            )
        )
        val labels = arrayOf("\u4eca\u5929", "\u660e\u5929", "\u540e\u5929")
        // keys is null when todayDateKey is missing or invalid, which leaves every slot without a
        // date.
        val keys = forecastDateKeys(model.todayDateKey)
        for (index in dayIds.indices) {
            val ids = dayIds[index]
            val dateKey = keys?.get(index)
            // Only the first day whose dateKey matches is used, so duplicates are ignored, and a
            // missing key leaves day null.
            val day = dateKey?.let { key ->
                model.days.filter { it.dateKey == key }.firstOrNull()
            }
            val dateAvailable = model.identityValid && dateKey != null
            views.setViewVisibility(ids[0], View.VISIBLE)
            // Slot labels come from the fixed labels array by position and are shown only when the
            // slot has a date.
            drawer.setViewText(views, ids[1], labels[index].takeIf { dateAvailable })
            // Non-members get a fixed masked range. Members need both temperatures, so high 28 and
            // low 19 gives 28°/19°, while a missing side blanks the range.
            val range = if (!dateAvailable) {
                null
            } else if (!model.member) {
                "***/***"
            } else if (
                day != null &&
                !day.highTemperature.isNullOrBlank() &&
                !day.lowTemperature.isNullOrBlank()
            ) {
                "${day.highTemperature}\u00b0/${day.lowTemperature}\u00b0"
            } else {
                null
            }
            drawer.setViewText(views, ids[2], range)
            // The day's own icon is used only for a dated slot of a member. Any other case,
            // including a member whose day has no icon, uses fallbackIcon, and the view is hidden
            // when that is null too.
            val icon = day?.weatherIcon
                .takeIf { dateAvailable && model.member }
                ?: drawer.fallbackIcon
            views.setImageViewBitmap(
                ids[3],
                icon?.let { drawer.scaleBitmap(it, 38 * 3) }
            )
            views.setViewVisibility(
                ids[3],
                if (icon != null) View.VISIBLE else View.GONE
            )
            drawer.setViewText(views, ids[4], null)
        }

        // The status prompt appears only while identity is invalid.
        drawer.setViewText(
            views,
            R.id.daily_widget_status,
            "\u6253\u5f00 App \u66f4\u65b0\u5929\u6c14".takeIf { !model.identityValid }
        )
        views.setOnClickPendingIntent(R.id.daily_widget_root, rootIntent)
        views.setOnClickPendingIntent(
            R.id.daily_widget_refresh,
            refreshIntent.takeIf { model.identityValid }
        )
        return views
    }

    // Returns the given day and the two following days as yyyy-MM-dd keys, or null for an invalid key.
    private fun forecastDateKeys(todayDateKey: String?): List<String>? {
        val baseKey = todayDateKey?.takeIf {
            Regex("""\d{4}-\d{2}-\d{2}""").matches(it)
        } ?: return null
        // Strict parsing in UTC with Locale.ROOT keeps the day arithmetic free of daylight-saving
        // shifts and locale-specific formatting.
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val baseDate = try {
            formatter.parse(baseKey)
        } catch (_: ParseException) {
            null
        } ?: return null
        // The key must format back to exactly itself, which rejects anything the parser accepted
        // but would normalize differently.
        if (formatter.format(baseDate) != baseKey) return null
        val calendar = Calendar.getInstance(formatter.timeZone, Locale.ROOT)
        calendar.time = baseDate
        // The first key is the base date itself. Each later step adds one day to the shared
        // calendar, rolling over month and year ends.
        return (0..2).map {
            if (it > 0) calendar.add(Calendar.DAY_OF_MONTH, 1)
            formatter.format(calendar.time)
        }
    }

    /**
     * Values are display-ready strings, and render adds only the humidity prefix and degree signs;
     * weatherAvailable is used only by the masker.
     */
    data class Model(
        val identityValid: Boolean,
        val member: Boolean,
        val placeName: String?,
        val todayDateKey: String? = null,
        val updatedAtLabel: String? = null,
        val temperature: String? = null,
        val weatherName: String? = null,
        val wind: String? = null,
        val humidity: String? = null,
        val aqi: String? = null,
        val aqiColor: Int? = null,
        val days: List<Day> = emptyList(),
        val weatherCode: String? = null,
        val isDay: Boolean? = null,
        val weatherAvailable: Boolean = true
    )

    /**
     * An entry is shown only if dateKey equals one of the yyyy-MM-dd keys produced by
     * forecastDateKeys.
     */
    data class Day(
        val dateKey: String?,
        val highTemperature: String? = null,
        val lowTemperature: String? = null,
        val weatherIcon: Bitmap? = null
    )

    /**
     * opacity is clamped to 0..1 by render, and non-finite values fall back to 1.
     */
    data class Preferences(
        val opacity: Float = 1f,
        val showAqi: Boolean = true
    )
}
