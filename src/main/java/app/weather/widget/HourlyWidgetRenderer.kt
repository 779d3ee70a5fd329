/*
 * Builds the RemoteViews for an hourly weather widget from a Model and Preferences in one pass:
 * the background card, header texts, current conditions, the AQI badge, six hourly slot rows, and
 * finally the click targets. Most values are gated on identityValid and member, and
 * current-condition strings also pass through a masker built from those flags plus
 * weatherAvailable. All bitmap loading, text setting and masking is delegated to one
 * WeatherWidgetRenderer owned by the instance.
 */
package app.weather.widget

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import com.elvivan.lytq.tq.acts.R
import kotlin.math.abs
import androidx.core.math.MathUtils

class HourlyWidgetRenderer(private val context: Context) {
  /**
   * Created once per renderer from the same context, and reused for every view this class fills.
   */
  private val bitmapRenderer = WeatherWidgetRenderer(context)

  fun buildRemoteViews(
    model: Model,
    preferences: Preferences,
    width: Int = 250,
    height: Int = 110,
    refreshPendingIntent: PendingIntent? = null,
    contentPendingIntent: PendingIntent? = null
  ): RemoteViews {
    val rv = RemoteViews(context.packageName, R.layout.weather_widget_hourly)
    // Non-finite opacity falls back to fully opaque
    val opacity = if (abs(preferences.opacity) <= Float.MAX_VALUE) {
      // A finite value is clamped to [0, 1], so 1.4 becomes 1 and -0.2 becomes 0.
      MathUtils.clamp(preferences.opacity, 0f, 1f)
    } else {
      1f
    }
    rv.setImageViewBitmap(
      R.id.hourly_widget_background,
      bitmapRenderer.renderBackgroundCard(
        width = width,
        height = height,
        opacity = opacity,
        compact = false,
        weatherCode = model.weatherCode.takeIf { model.identityValid && model.member },
        isDay = model.isDay.takeIf { model.identityValid && model.member }
      )
    )
    rv.setImageViewBitmap(
      R.id.hourly_widget_refresh,
      bitmapRenderer.loadAssetBitmap("assets/images/widget-current/refresh.png")
    )
    bitmapRenderer.setViewText(
      views = rv,
      viewId = R.id.hourly_widget_place,
      value = model.placeName?.takeIf { it.isNotBlank() } ?: "请选择地点"
    )
    bitmapRenderer.setViewText(
      views = rv,
      viewId = R.id.hourly_widget_updated,
      value = model.updatedAtLabel?.takeIf { model.identityValid }
    )
    // The returned masker maps each nullable string to the text actually shown, or null.
    val valueMasker = bitmapRenderer.createValueMasker(model.identityValid, model.member, model.weatherAvailable)
    val maskedGroupTemperature = valueMasker(model.temperature)
    bitmapRenderer.setViewText(rv, R.id.hourly_widget_temperature, maskedGroupTemperature)
    bitmapRenderer.setViewText(
      rv,
      R.id.hourly_widget_degree,
      "°".takeIf { model.identityValid && model.member && maskedGroupTemperature != null }
    )
    bitmapRenderer.setViewText(rv, R.id.hourly_widget_weather, valueMasker(model.weatherName))
    bitmapRenderer.setViewText(rv, R.id.hourly_widget_wind, valueMasker(model.wind))
    bitmapRenderer.setViewText(rv, R.id.hourly_widget_humidity, valueMasker(model.humidity)?.let { value ->
      if (model.member) "湿度 $value" else value
    })
    // Blank or null time labels are removed before the cap, so later slots move up, and at most
    // six remain to match the six view rows below.
    val slots = model.slots.filter { !it.timeLabel.isNullOrBlank() }.take(6)
    val aqiLabel = model.aqi
      ?.takeIf { model.identityValid && preferences.showAqi }
    // Non-members see the AQI group without needing a color; members also need aqiColor.
    val showAqi = aqiLabel != null && aqiLabel.isNotBlank() && (!model.member || model.aqiColor != null)
    rv.setViewVisibility(R.id.hourly_widget_aqi_group, if (showAqi) View.VISIBLE else View.GONE)
    bitmapRenderer.setViewText(
      views = rv,
      viewId = R.id.hourly_widget_aqi,
      value = if (showAqi) valueMasker(model.aqi) else null
    )
    // The badge bitmap is built even when the AQI group is hidden; a member without a color gets a
    // transparent badge here.
    rv.setImageViewBitmap(R.id.hourly_widget_aqi_background, bitmapRenderer.createRoundedBitmap(if (model.member) model.aqiColor ?: Color.TRANSPARENT else Color.GRAY, 45, 23))
    val slotViewIds = arrayOf(
      intArrayOf(R.id.hourly_widget_slot0, R.id.hourly_widget_time0, R.id.hourly_widget_value0, R.id.hourly_widget_icon0, R.id.hourly_widget_mask0),
      intArrayOf(R.id.hourly_widget_slot1, R.id.hourly_widget_time1, R.id.hourly_widget_value1, R.id.hourly_widget_icon1, R.id.hourly_widget_mask1),
      intArrayOf(R.id.hourly_widget_slot2, R.id.hourly_widget_time2, R.id.hourly_widget_value2, R.id.hourly_widget_icon2, R.id.hourly_widget_mask2),
      intArrayOf(R.id.hourly_widget_slot3, R.id.hourly_widget_time3, R.id.hourly_widget_value3, R.id.hourly_widget_icon3, R.id.hourly_widget_mask3),
      intArrayOf(R.id.hourly_widget_slot4, R.id.hourly_widget_time4, R.id.hourly_widget_value4, R.id.hourly_widget_icon4, R.id.hourly_widget_mask4),
      intArrayOf(R.id.hourly_widget_slot5, R.id.hourly_widget_time5, R.id.hourly_widget_value5, R.id.hourly_widget_icon5, R.id.hourly_widget_mask5)
    )
    slotViewIds.forEachIndexed { index, ids ->
      val slot = slots.getOrNull(index)
      // When this is true, slot is non-null, which is what makes the slot!! below hold.
      val slotVisible = model.identityValid && slot != null
      // The slot container stays visible; a missing slot just gets empty text.
      rv.setViewVisibility(ids[0], View.VISIBLE)
      bitmapRenderer.setViewText(rv, ids[1], if (slotVisible) {
        val labelText = slot!!.timeLabel
        if (slot.sunset) valueMasker(labelText)
        // "HH:00" labels are shown as the hour number followed by 时
        else labelText?.let { if (it.matches(Regex("(?:[01]\\d|2[0-3]):00"))) it.substringBefore(':').toInt().toString() + "\u65f6" else it }
      } else null)
      // Non-members get a fixed masked string, and sunset slots get a fixed label; otherwise a
      // masked temperature such as "21.0" becomes "21°", while "21.5" becomes "21.5°".
      bitmapRenderer.setViewText(rv, ids[2], if (!slotVisible) null else if (!model.member) "***" else if (slot!!.sunset) "日落" else valueMasker(slot.temperature)?.removeSuffix(".0")?.plus("°"))
      val icon = if (!slotVisible || !model.member) null else if (slot!!.sunset) bitmapRenderer.loadAssetBitmap("assets/images/widget-hourly/sunset.png") else slot.weatherIcon
      // A null icon, whether the slot is missing, the viewer is not a member, or no bitmap was
      // supplied, falls back to fallbackIcon.
      rv.setImageViewBitmap(ids[3], bitmapRenderer.scaleBitmap(icon ?: bitmapRenderer.fallbackIcon, 68))
      rv.setViewVisibility(ids[3], View.VISIBLE)
      // The mask view's text is cleared for every row.
      bitmapRenderer.setViewText(rv, ids[4], null)
    }
    // The status prompt is set only while identityValid is false.
    bitmapRenderer.setViewText(rv, R.id.hourly_widget_status, "打开 App 更新天气".takeUnless { model.identityValid })
    rv.setOnClickPendingIntent(R.id.hourly_widget_root, contentPendingIntent)
    // Refresh clicks are wired only for a valid identity; the root click uses contentPendingIntent
    // as given, even when it is null.
    rv.setOnClickPendingIntent(R.id.hourly_widget_refresh, refreshPendingIntent.takeIf { model.identityValid })
    return rv
  }

  /**
   * identityValid and member drive most visibility and masking choices; the other fields are
   * display strings or bitmaps, and null means nothing is shown.
   */
  data class Model(
    val identityValid: Boolean,
    val member: Boolean,
    val placeName: String?,
    val updatedAtLabel: String? = null,
    val temperature: String? = null,
    val weatherName: String? = null,
    val wind: String? = null,
    val humidity: String? = null,
    val aqi: String? = null,
    val aqiColor: Int? = null,
    val slots: List<Slot> = emptyList(),
    val weatherCode: String? = null,
    val isDay: Boolean? = null,
    val weatherAvailable: Boolean = true
  )

  /**
   * Opacity is clamped at render time, so out-of-range or non-finite values are accepted here.
   */
  data class Preferences(val opacity: Float = 1f, val showAqi: Boolean = true)

  /**
   * A sunset slot replaces its temperature and weather icon with a fixed label and an asset icon.
   */
  data class Slot(val timeLabel: String?, val temperature: String? = null, val weatherIcon: Bitmap? = null, val sunset: Boolean = false)
}
