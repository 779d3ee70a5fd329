package com.elvivan.lytq.tq.acts.widgets

import android.app.PendingIntent
import android.content.Context
import android.widget.RemoteViews
import app.weather.widget.DailyWidgetRenderer

/**
 * 4x2 三日天气小组件。
 */
class DailyWeatherWidgetProvider : WeatherWidgetProvider() {
    override val style = "daily"
    override val defaultWidthDp = 250
    override val defaultHeightDp = 110

    override fun render(
        context: Context,
        weather: SnapshotWeather,
        opacity: Float,
        showAqi: Boolean,
        widthDp: Int,
        heightDp: Int,
        refreshIntent: PendingIntent,
        rootIntent: PendingIntent,
    ): RemoteViews = DailyWidgetRenderer(context).render(
        DailyWidgetRenderer.Model(
            identityValid = weather.identityValid,
            member = weather.member,
            placeName = weather.placeName,
            todayDateKey = weather.text("todayDateKey"),
            updatedAtLabel = weather.text("updatedAtLabel"),
            temperature = weather.text("temperature"),
            weatherName = weather.text("weatherName"),
            wind = weather.text("wind"),
            humidity = weather.text("humidity"),
            aqi = weather.aqi,
            aqiColor = weather.aqiColor,
            days = weather.list("days").map {
                DailyWidgetRenderer.Day(
                    weather.text(it, "dateKey"),
                    weather.text(it, "highTemperature"),
                    weather.text(it, "lowTemperature"),
                    weather.icon(it),
                )
            },
            weatherCode = weather.text("weatherCode"),
            isDay = weather.isDay,
            weatherAvailable = weather.available,
        ),
        DailyWidgetRenderer.Preferences(opacity, showAqi),
        widthDp,
        heightDp,
        refreshIntent,
        rootIntent,
    )
}
