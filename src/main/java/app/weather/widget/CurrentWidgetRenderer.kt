/*
 * Builds the RemoteViews for the current-weather widget from a Model and display Preferences.
 * render loads one layout, then fills it step by step: a background card and arrow and refresh
 * images drawn through the WeatherWidgetRenderer helper, text fields passed through a masker built
 * from identityValid, member and weatherAvailable, a weather icon, an AQI badge and click intents.
 * identityValid and member decide most of what shows: the weather-driven background, the real
 * icon, the AQI text and the refresh action. Each call builds a fresh RemoteViews, and only the
 * helper is kept between calls.
 */
package app.weather.widget

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.RemoteViews
import com.elvivan.lytq.tq.acts.R

class CurrentWidgetRenderer(private val context: Context) {
    private val helper = WeatherWidgetRenderer(context)
    /**
     * Inputs for one render; identityValid and member decide how much of these values reaches the
     * widget, and weatherAvailable only feeds the masker.
     */
    data class Model(
        val identityValid: Boolean,
        val member: Boolean,
        val placeName: String?,
        val updatedAtLabel: String? = null,
        val temperature: String? = null,
        val weatherName: String? = null,
        val highTemperature: String? = null,
        val lowTemperature: String? = null,
        val wind: String? = null,
        val aqi: String? = null,
        val aqiColor: Int? = null,
        val weatherIcon: Bitmap? = null,
        val weatherCode: String? = null,
        val isDay: Boolean? = null,
        val weatherAvailable: Boolean = true
    )

    data class Preferences(
        val opacity: Float = 1f,
        val showAqi: Boolean = true
    )

    /**
     * widthDp and heightDp only size the background card; both intents may be null and are passed
     * to the views as given.
     */
    fun render(
        model: Model,
        preferences: Preferences,
        widthDp: Int = 110,
        heightDp: Int = 110,
        refreshIntent: PendingIntent? = null,
        rootIntent: PendingIntent? = null
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.weather_widget_current)
        // A NaN or infinite opacity falls back to fully opaque, and finite values are clamped, so
        // 1.4 becomes 1 and -0.2 becomes 0.
        val alpha = if (preferences.opacity.isFinite()) {
            preferences.opacity.coerceIn(0f, 1f)
        } else {
            1f
        }

        // The dynamic background only follows the weather for valid members.
        val weatherCode = if (
            model.identityValid &&
            model.member
        ) {
            model.weatherCode
        } else {
            null
        }
        val dayState = if (
            model.identityValid &&
            model.member
        ) {
            model.isDay
        } else {
            null
        }
        // When the identity is invalid or the user is not a member, the helper gets a null code
        // and day state, so the card does not follow the weather.
        views.setImageViewBitmap(
            R.id.current_widget_background,
            helper.renderBackgroundCard(
                width = widthDp,
                height = heightDp,
                opacity = alpha,
                compact = true,
                weatherCode = weatherCode,
                isDay = dayState
            )
        )
        views.setImageViewBitmap(
            R.id.current_widget_refresh,
            helper.loadAssetBitmap("assets/images/widget-current/refresh.png")
        )
        val upArrow = helper.loadAssetBitmap("assets/images/widget-current/temperature-up.png")
        views.setImageViewBitmap(R.id.current_widget_high_arrow, upArrow)
        // The low arrow is the high arrow turned upside down.
        views.setImageViewBitmap(
            R.id.current_widget_low_arrow,
            Bitmap.createBitmap(
                upArrow,
                0,
                0,
                upArrow.width,
                upArrow.height,
                Matrix().apply { postRotate(180f) },
                true
            )
        )

        // A missing or blank place name shows fixed prompt text instead.
        helper.setViewText(
            views,
            R.id.current_widget_place,
            model.placeName?.takeIf { it.isNotBlank() } ?: "请选择地点"
        )
        helper.setViewText(views, R.id.current_widget_updated, model.updatedAtLabel)

        val mask = helper.createValueMasker(
            model.identityValid,
            model.member,
            model.weatherAvailable
        )
        // The masker may turn a value into null, and only values that survive are decorated. For a
        // member, "23" becomes "23°", and the span covers index 2 to 3, the degree sign alone.
        // Non-member values get no suffix and no span, so the span never lands on a character that
        // is not the added degree sign.
        val temperature = mask(model.temperature)
            ?.let { if (model.member) "$it°" else it }
            ?.let { value ->
                SpannableString(value).apply {
                    if (model.member) {
                        // Shrink the trailing degree sign.
                        setSpan(
                            RelativeSizeSpan(0.71428573f),
                            value.length - 1,
                            value.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }
        helper.setViewText(views, R.id.current_widget_temperature, temperature)
        helper.setViewText(views, R.id.current_widget_weather, mask(model.weatherName))
        helper.setViewText(
            views,
            R.id.current_widget_high,
            mask(model.highTemperature)?.let { if (model.member) "$it°" else it }
        )
        helper.setViewText(
            views,
            R.id.current_widget_low,
            mask(model.lowTemperature)?.let { if (model.member) "$it°" else it }
        )
        // Each row's visibility uses the same masked value as its text, so a row shows only when
        // its text above was set to something.
        views.setViewVisibility(
            R.id.current_widget_high_row,
            if (mask(model.highTemperature) != null) View.VISIBLE else View.GONE
        )
        views.setViewVisibility(
            R.id.current_widget_low_row,
            if (mask(model.lowTemperature) != null) View.VISIBLE else View.GONE
        )
        helper.setViewText(views, R.id.current_widget_wind, mask(model.wind))

        // When the identity is invalid or the user is not a member, the model icon is ignored and
        // the helper's fallback is used; if that is null too, the icon view gets no bitmap and is
        // hidden.
        val iconSource = model.weatherIcon
            ?.takeIf { model.identityValid && model.member }
            ?: helper.fallbackIcon
        views.setImageViewBitmap(R.id.current_widget_icon, iconSource?.let { helper.scaleBitmap(it, 192) })
        views.setViewVisibility(R.id.current_widget_icon, if (iconSource != null) View.VISIBLE else View.GONE)

        // Members need both a non-blank reading and a colour. Non-members need only a non-blank
        // reading, and they see "***" instead of the number, on a grey badge.
        val showAqi = model.identityValid &&
            preferences.showAqi &&
            !model.aqi.isNullOrBlank() &&
            (!model.member || model.aqiColor != null)
        views.setViewVisibility(
            R.id.current_widget_aqi_group,
            if (showAqi) View.VISIBLE else View.GONE
        )
        helper.setViewText(
            views,
            R.id.current_widget_aqi,
            if (showAqi) if (model.member) "AQI ${model.aqi}" else "***" else null
        )
        // The badge background is set even when the group is hidden, and a member with no colour
        // gets a transparent one.
        views.setImageViewBitmap(
            R.id.current_widget_aqi_background,
            helper.createRoundedBitmap(
                if (model.member) model.aqiColor ?: Color.TRANSPARENT
                else Color.GRAY
            )
        )

        // The status line shows fixed prompt text only when the identity is invalid; otherwise it
        // is set to null.
        helper.setViewText(
            views,
            R.id.current_widget_status,
            if (model.identityValid) null else "打开 App 更新天气"
        )
        views.setOnClickPendingIntent(R.id.current_widget_root, rootIntent)
        // Refresh is clickable only with a valid identity, while the root intent is attached in
        // every case.
        views.setOnClickPendingIntent(
            R.id.current_widget_refresh,
            if (model.identityValid) refreshIntent else null
        )
        return views
    }
}
