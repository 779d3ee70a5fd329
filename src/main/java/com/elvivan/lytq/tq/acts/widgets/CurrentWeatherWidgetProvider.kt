package com.elvivan.lytq.tq.acts.widgets

import android.app.PendingIntent
import android.content.Context
import android.widget.RemoteViews
import app.weather.widget.CurrentWidgetRenderer

/**
 * 2x2 当前天气小组件。
 */
class CurrentWeatherWidgetProvider : WeatherWidgetProvider() {
    override val style = "current"
    override val defaultWidthDp = 110
    override val defaultHeightDp = 110
    override val medium = true

    override fun render(
        context: Context,
        weather: SnapshotWeather,
        opacity: Float,
        showAqi: Boolean,
        widthDp: Int,
        heightDp: Int,
        refreshIntent: PendingIntent,
        rootIntent: PendingIntent,
    ): RemoteViews = CurrentWidgetRenderer(context).render(
        CurrentWidgetRenderer.Model(
            identityValid = weather.identityValid,
            member = weather.member,
            placeName = weather.placeName,
            updatedAtLabel = weather.text("updatedAtLabel"),
            temperature = weather.text("temperature"),
            weatherName = weather.text("weatherName"),
            highTemperature = weather.text("highTemperature"),
            lowTemperature = weather.text("lowTemperature"),
            wind = weather.text("wind"),
            aqi = weather.aqi,
            aqiColor = weather.aqiColor,
            weatherIcon = weather.icon(weather.weather),
            weatherCode = weather.text("weatherCode"),
            isDay = weather.isDay,
            weatherAvailable = weather.available,
        ),
        CurrentWidgetRenderer.Preferences(opacity, showAqi),
        widthDp,
        heightDp,
        refreshIntent,
        rootIntent,
    )
}
