package com.elvivan.lytq.tq.acts.widgets

import android.app.PendingIntent
import android.content.Context
import android.widget.RemoteViews
import app.weather.widget.HourlyWidgetRenderer

/**
 * 4x2 逐小时天气小组件。
 */
class HourlyWeatherWidgetProvider : WeatherWidgetProvider() {
    override val style = "hourly"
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
    ): RemoteViews = HourlyWidgetRenderer(context).buildRemoteViews(
        HourlyWidgetRenderer.Model(
            identityValid = weather.identityValid,
            member = weather.member,
            placeName = weather.placeName,
            updatedAtLabel = weather.text("updatedAtLabel"),
            temperature = weather.text("temperature"),
            weatherName = weather.text("weatherName"),
            wind = weather.text("wind"),
            humidity = weather.text("humidity"),
            aqi = weather.aqi,
            aqiColor = weather.aqiColor,
            slots = weather.list("slots").map {
                HourlyWidgetRenderer.Slot(
                    weather.text(it, "timeLabel"),
                    weather.text(it, "temperature"),
                    weather.icon(it),
                    it.optBoolean("sunset"),
                )
            },
            weatherCode = weather.text("weatherCode"),
            isDay = weather.isDay,
            weatherAvailable = weather.available,
        ),
        HourlyWidgetRenderer.Preferences(opacity, showAqi),
        widthDp,
        heightDp,
        refreshIntent,
        rootIntent,
    )
}
