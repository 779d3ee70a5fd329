package com.elvivan.lytq.tq.acts.widgets

import android.app.job.JobParameters
import android.app.job.JobService
import app.weather.widget.WeatherWidgetRefresh
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * 刷新天气的后台任务：周期任务与点击刷新的加急任务都在工作线程上取一次天气。
 */
class WeatherWidgetRefreshJob : JobService() {
    private val running = ConcurrentHashMap<Int, AtomicBoolean>()

    override fun onStartJob(params: JobParameters): Boolean {
        val cancelled = AtomicBoolean(false)
        running[params.jobId] = cancelled
        // Only the expedited job answers a refresh tap, so only it may publish the tap's result.
        if (WeatherWidgetRefresh.isExpeditedJob(params.jobId)) WeatherWidgetRefresh.setCurrentTask(cancelled)
        thread(name = "weather-widget-refresh") {
            try {
                WeatherWidgetRefresh.fetchWeather(applicationContext, cancelled)
            } finally {
                running.remove(params.jobId, cancelled)
                // A stopped job is not finished again.
                if (!cancelled.get()) jobFinished(params, false)
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        running.remove(params.jobId)?.set(true)
        return false
    }
}
