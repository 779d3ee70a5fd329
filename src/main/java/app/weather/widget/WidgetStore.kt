package app.weather.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import com.elvivan.lytq.tq.acts.widgets.CurrentWeatherWidgetProvider
import com.elvivan.lytq.tq.acts.widgets.DailyWeatherWidgetProvider
import com.elvivan.lytq.tq.acts.widgets.HourlyWeatherWidgetProvider
import com.elvivan.lytq.tq.acts.widgets.WeatherWidgetProvider
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 小组件的共享状态：保存的快照、会话令牌、各款式的 provider，以及按快照重绘全部小组件。
 */
internal object WidgetStore {
    /** Channel calls and redraws run here one at a time, each under [lock]. */
    val executor: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "weather-widget-store").apply { isDaemon = true }
    }
    val lock = Any()

    /** The session token of the bridge that may run calls; null once it is invalidated. */
    var state: WeatherWidgetHandler.SessionToken? = null

    /** Widget style, as Dart sends it, to its provider. */
    val providers: Map<String, Class<out WeatherWidgetProvider>> = mapOf(
        "current" to CurrentWeatherWidgetProvider::class.java,
        "daily" to DailyWeatherWidgetProvider::class.java,
        "hourly" to HourlyWeatherWidgetProvider::class.java,
    )

    fun loadSnapshot(context: Context): JSONObject =
        preferences(context).getString("snapshot", null)?.let(::JSONObject) ?: JSONObject()

    fun saveSnapshot(context: Context, snapshot: JSONObject) {
        // commit() writes synchronously, so a failed write throws instead of drawing unsaved state.
        check(preferences(context).edit().putString("snapshot", snapshot.toString()).commit())
    }

    /** Arms the alarm that redraws every widget when the weather runs out; 0 cancels it. */
    fun scheduleExpiry(context: Context, expiresAt: Long) {
        val alarm = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, CurrentWeatherWidgetProvider::class.java)
                .setAction(WeatherWidgetProvider.ACTION_WEATHER_EXPIRED),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val manager = context.getSystemService(AlarmManager::class.java)
        if (expiresAt > 0L) manager.set(AlarmManager.RTC, expiresAt, alarm) else manager.cancel(alarm)
    }

    fun updateWidgets(context: Context) = redraw(context, null)

    fun updateWidgets(context: Context, style: String) = redraw(context, style)

    /** Every widget is tried; the last failure is rethrown after the others were drawn. */
    private fun redraw(context: Context, style: String?) {
        val snapshot = loadSnapshot(context)
        var lastError: Exception? = null
        for (widget in buildWidgetInfoList(context)) {
            if (style != null && widget["style"] != style) continue
            try {
                val provider = requireNotNull(providers[widget["style"]]).getDeclaredConstructor().newInstance()
                provider.redraw(context, snapshot, widget["appWidgetId"] as Int)
            } catch (error: Exception) {
                lastError = error
            }
        }
        lastError?.let { throw it }
    }

    /** The placed widgets as {appWidgetId, style}, in provider order. */
    fun buildWidgetInfoList(context: Context): List<Map<String, Any?>> {
        val manager = AppWidgetManager.getInstance(context)
        return providers.flatMap { (style, provider) ->
            manager.getAppWidgetIds(ComponentName(context, provider)).map {
                mapOf("appWidgetId" to it, "style" to style)
            }
        }
    }

    fun getAll(context: Context) = buildWidgetInfoList(context)

    fun logFailure(tag: String, error: Throwable) {
        Log.w("WeatherWidget", tag, error)
    }

    private fun preferences(context: Context) =
        context.getSharedPreferences("weather-widget-store", Context.MODE_PRIVATE)
}
