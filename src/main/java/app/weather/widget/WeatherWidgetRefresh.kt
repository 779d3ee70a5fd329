/*
 * Runs home-screen weather widget refreshes: it schedules a 30-minute periodic job and an
 * on-demand expedited job, keeps a keystore-encrypted copy of the network request in private
 * preferences, and performs the fetch that turns the server's JSON into the widget snapshot. A
 * user refresh starts in beginRefresh, which records a single pending refresh. finishTask,
 * onBroadcastFinished, clearState, expireIfStale or a 3-second handler timeout closes it, and
 * every one of them goes through publishPendingResult. That method posts a status text, and
 * applyRefreshState shows it for 2 seconds. fetchWeather reads and writes the snapshot under
 * WidgetStore.lock and uses a per-request generation id to drop results whose request was replaced
 * in the meantime.
 */
package app.weather.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.widget.RemoteViews

import com.elvivan.lytq.tq.acts.widgets.CurrentWeatherWidgetProvider
import com.elvivan.lytq.tq.acts.widgets.WeatherWidgetRefreshJob

import java.net.URL
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.net.ssl.HttpsURLConnection

import org.json.JSONArray
import org.json.JSONObject

object WeatherWidgetRefresh {

    private const val KEY_ALIAS = "weather-widget-request-v1"
    private const val PERIODIC_JOB_ID = 260019
    private const val EXPEDITED_JOB_ID = 260020
    /**
     * Deadline for a pending refresh, measured on the elapsed-realtime clock so that wall-clock
     * changes do not move it.
     */
    private const val PENDING_TIMEOUT_MS = 3_000L
    /**
     * How long a result text stays visible after a refresh is published.
     */
    private const val RESULT_DELAY_MS = 2_000L
    /**
     * Every read and write of the three mutable fields below happens inside synchronized(LOCK).
     * Callers that already hold WidgetStore.lock take LOCK second, as clearState and finishTask do
     * from fetchWeather.
     */
    private val LOCK = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pendingRefresh: PendingRefresh? = null
    private var currentStatus: RefreshStatus? = null
    /**
     * Token of the fetch whose completion may publish a result; finishTask compares by identity.
     */
    private var currentTask: AtomicBoolean? = null

    /**
     * The one in-flight user refresh. Timeout callbacks and onBroadcastFinished match it by
     * reference so that a stale callback cannot close a newer refresh.
     */
    private class PendingRefresh(
        val widgetId: Int,
        val deadlineElapsedMs: Long,
        val finishBroadcast: () -> Unit
    )

    /**
     * Result text for one widget, valid until expiresAtElapsedMs.
     */
    private class RefreshStatus(
        val widgetId: Int,
        val text: String,
        val expiresAtElapsedMs: Long
    )

    /**
     * Cancels both jobs when the identity is invalid, there are no widgets, or no request is
     * stored. Otherwise it schedules a persisted 30-minute job, but only when none is already
     * pending, so repeated calls do not restart the period.
     */
    fun schedulePeriodic(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        val snapshot = WidgetStore.loadSnapshot(context)
        val usable = snapshot.optBoolean("identityValid") && WidgetStore.buildWidgetInfoList(context).isNotEmpty() &&
            getPreferences(context).contains("body")
        if (!usable) {
            scheduler.cancel(PERIODIC_JOB_ID)
            scheduler.cancel(EXPEDITED_JOB_ID)
            return
        }
        if (scheduler.getPendingJob(PERIODIC_JOB_ID) != null) return
        val job = JobInfo.Builder(PERIODIC_JOB_ID, ComponentName(context, WeatherWidgetRefreshJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setPeriodic(30 * 60 * 1000L)
            .build()
        /**
         * Throws IllegalStateException when the scheduler refuses the job.
         */
        check(scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS)
    }

    /**
     * Returns whether a one-off run is now queued, reusing a suitable pending job where possible.
     */
    fun scheduleExpedited(context: Context): Boolean {
        val snapshot = WidgetStore.loadSnapshot(context)
        if (!snapshot.optBoolean("identityValid") || !getPreferences(context).contains("body")) return false
        val scheduler = context.getSystemService(JobScheduler::class.java)
        val pending = scheduler.getPendingJob(EXPEDITED_JOB_ID)
        // Before S there is no expedited flag, so any pending job is good enough. On S and later,
        // a pending non-expedited job is cancelled so it can be replaced by an expedited one.
        if (pending != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || pending.isExpedited)) return true
        if (pending != null) scheduler.cancel(EXPEDITED_JOB_ID)
        val expedited = JobInfo.Builder(
            EXPEDITED_JOB_ID,
            ComponentName(context, WeatherWidgetRefreshJob::class.java)
        ).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        // Without expedited jobs, a zero override deadline asks for a run as soon as possible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) expedited.setExpedited(true) else expedited.setOverrideDeadline(0L)
        if (scheduler.schedule(expedited.build()) == JobScheduler.RESULT_SUCCESS) return true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        // When the expedited request is refused, the same builder is retried as an ordinary
        // one-off job.
        return scheduler.schedule(expedited.setExpedited(false).build()) == JobScheduler.RESULT_SUCCESS
    }

    /**
     * Returns false while another refresh is pending, so only one runs at a time. The handler
     * callback and the alarm share one deadline. The handler covers a live process, and the alarm
     * sends a broadcast to the widget provider.
     */
    fun beginRefresh(context: Context, widgetId: Int, finishBroadcast: () -> Unit): Boolean {
        synchronized(LOCK) {
            if (pendingRefresh != null) return false
            val pending = PendingRefresh(widgetId, SystemClock.elapsedRealtime() + PENDING_TIMEOUT_MS, finishBroadcast)
            // Dropping the old status hides the previous result text while the new refresh runs.
            currentStatus = null
            pendingRefresh = pending
            // The captured `pending` instance lets onPendingTimeout ignore this callback if a
            // later refresh has replaced it.
            mainHandler.postDelayed({ onPendingTimeout(pending, context) }, PENDING_TIMEOUT_MS)
            try {
                context.getSystemService(AlarmManager::class.java).set(
                    AlarmManager.ELAPSED_REALTIME,
                    pending.deadlineElapsedMs,
                    createTimeoutIntent(context)
                )
                // The true argument shows the refreshing state.
                WidgetDesignPresentation.pushPartialUpdate(context, true)
            } catch (error: Exception) {
                // The handler timeout still finishes the refresh
            }
            return true
        }
    }

    /**
     * Same request code and same intent on every call, so the result matches one PendingIntent.
     * Setting an alarm with it replaces the earlier alarm, and cancel removes whichever one is
     * set. Both the pending deadline and the status expiry use this single alarm.
     */
    private fun createTimeoutIntent(context: Context) = PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, CurrentWeatherWidgetProvider::class.java).apply {
            action = "com.elvivan.lytq.tq.acts.widgets.REFRESH_TIMEOUT"
        },
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Caller must hold LOCK. This clears the status, pushes a non-refreshing update, and then
     * cancels the shared alarm.
     */
    private fun cancelStatusAlarm(context: Context) {
        currentStatus = null
        try {
            WidgetDesignPresentation.pushPartialUpdate(context, false)
            context.getSystemService(AlarmManager::class.java).cancel(createTimeoutIntent(context))
        } catch (error: Exception) {
            return
        }
    }

    private fun onPendingTimeout(pending: PendingRefresh, context: Context) {
        synchronized(LOCK) {
            if (pendingRefresh === pending) {
                publishPendingResult(context, false)
            }
        }
    }

    /**
     * Caller must hold LOCK; does nothing when no refresh is pending. Example: the refresh begins
     * at elapsed 10_000, so the deadline is 13_000. A fresh finish at 12_500 picks the first text,
     * while one at 13_200 picks the second. Either way the status expires 2_000 ms after
     * publishing.
     */
    private fun publishPendingResult(context: Context, fresh: Boolean) {
        val pending = pendingRefresh ?: return
        pendingRefresh = null
        val freshInTime = fresh && SystemClock.elapsedRealtime() < pending.deadlineElapsedMs
        val status = RefreshStatus(
            pending.widgetId,
            if (freshInTime) "已获取最新天气" else "已更新天气",
            SystemClock.elapsedRealtime() + RESULT_DELAY_MS
        )
        currentStatus = status
        mainHandler.postDelayed({ onStatusTimeout(status, context) }, RESULT_DELAY_MS)
        try {
            // Re-arming the shared alarm moves it from the pending deadline to the status expiry.
            context.getSystemService(AlarmManager::class.java).set(
                AlarmManager.ELAPSED_REALTIME,
                status.expiresAtElapsedMs,
                createTimeoutIntent(context)
            )
            WidgetDesignPresentation.pushPartialUpdate(context, false, status.widgetId, status.text)
        } catch (error: Exception) {
            return
        } finally {
            // Runs in finally so the broadcast caller is released even when the alarm or the
            // update throws.
            pending.finishBroadcast()
        }
    }

    private fun onStatusTimeout(status: RefreshStatus, context: Context) {
        synchronized(LOCK) {
            if (currentStatus === status) {
                cancelStatusAlarm(context)
            }
        }
    }

    /**
     * Decides from elapsed-time deadlines alone, so it settles state even if the handler callbacks
     * never ran. With nothing pending, it clears an absent or expired status. With an overdue
     * pending refresh, it publishes a non-fresh result.
     */
    fun expireIfStale(context: Context) {
        synchronized(LOCK) {
            val now = SystemClock.elapsedRealtime()
            val pending = pendingRefresh
            if (pending == null) {
                val status = currentStatus
                if (status == null || now >= status.expiresAtElapsedMs) {
                    cancelStatusAlarm(context)
                }
                return
            }
            if (now >= pending.deadlineElapsedMs) {
                publishPendingResult(context, false)
            }
        }
    }

    // Shows the refresh indicator and the status text for this widget, then pushes the views
    fun applyRefreshState(context: Context, widgetId: Int, views: RemoteViews, showRefreshing: Boolean) {
        synchronized(LOCK) {
            val now = SystemClock.elapsedRealtime()
            if (showRefreshing) {
                val pending = pendingRefresh
                // The spinner is drawn only while the pending deadline has not passed.
                if (pending != null && now < pending.deadlineElapsedMs) {
                    WidgetDesignPresentation.showRefreshAnimation(context, views, true)
                }
            }
            // The status applies only to the widget it was published for and only until it
            // expires. Otherwise null is passed, which gives setRefreshResult no text.
            val status = currentStatus?.takeIf { it.widgetId == widgetId && now < it.expiresAtElapsedMs }
            WidgetDesignPresentation.setRefreshResult(views, status?.text)
            AppWidgetManager.getInstance(context).updateAppWidget(widgetId, views)
        }
    }

    // Keeps the refresh request encrypted with a keystore key for the background job
    fun storeRequest(context: Context, request: Map<String, Any?>?, snapshot: JSONObject) {
        // Clearing first drops any previous request, pending refresh and jobs, so a rejected
        // request leaves nothing stored.
        clearState(context)
        val url = request?.get("url") as? String
        val parsedUrl = url?.let(Uri::parse)
        // Accepts only an https URL with exactly this path and no user-info part, and only with a
        // place present and a valid identity.
        val safeRequest = request != null &&
            snapshot.optJSONObject("place") != null &&
            snapshot.optBoolean("identityValid") &&
            parsedUrl?.scheme == "https" &&
            parsedUrl.path == "/open/hub/weather/query" &&
            parsedUrl.userInfo.isNullOrEmpty()
        if (!safeRequest) {
            clearState(context)
            return
        }
        // A fresh generation lets fetchWeather detect, after its network call, that the stored
        // request has been replaced or cleared.
        val payload = JSONObject(request).put("generation", UUID.randomUUID().toString())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Initialised without an IV, the cipher generates one; it is read back from cipher.iv and
        // stored next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val encrypted = cipher.doFinal(payload.toString().toByteArray())
        // commit writes synchronously, and check throws if the write fails.
        check(
            getPreferences(context).edit()
                .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .putString("body", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .commit()
        )
        // Now that "body" exists, the periodic job can be scheduled.
        schedulePeriodic(context)
    }

    /**
     * Does blocking network I/O. The snapshot lock is held only to read the inputs and to write
     * the result, never during the request. Any exception falls through to the recovery block.
     */
    fun fetchWeather(context: Context, cancelled: AtomicBoolean) {
        var cachedRequest: JSONObject? = null
        try {
            val requestJson: JSONObject
            val locationSnapshot: JSONObject?
            synchronized(WidgetStore.lock) {
                val snapshot = WidgetStore.loadSnapshot(context)
                val usable = snapshot.optBoolean("identityValid") && WidgetStore.buildWidgetInfoList(context).isNotEmpty()
                // Returns without finishing the task, which leaves the pending refresh to its
                // timeouts.
                if (!usable) return
                requestJson = loadStoredRequest(context) ?: return
                locationSnapshot = snapshot.optJSONObject("place")
            }
            // Set only after decryption succeeds, so the recovery block can tell a failure here
            // (null) from a later one.
            cachedRequest = requestJson
            val payload = buildRequestPayload(locationSnapshot ?: return)
            if (cancelled.get()) return
            val connection = URL(requestJson.getString("url")).openConnection() as HttpsURLConnection
            val response = try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                // With redirects off, the stored headers are sent only to the validated URL.
                connection.instanceFollowRedirects = false
                connection.doOutput = true
                val headers = requestJson.getJSONObject("headers")
                headers.keys().forEach { connection.setRequestProperty(it, headers.getString(it)) }
                // Set after the stored headers, so it replaces any Content-Type among them.
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use {
                    // Body shape: {"mode":2,"location":<payload from buildRequestPayload>}.
                    it.write(JSONObject().put("mode", 2).put("location", payload).toString().toByteArray())
                }
                // Any status other than 200 throws, which sends control to recovery.
                check(connection.responseCode == HttpsURLConnection.HTTP_OK)
                connection.inputStream.bufferedReader().use { reader ->
                    val buffer = CharArray(4096)
                    val output = StringBuilder()
                    while (true) {
                        val count = reader.read(buffer)
                        if (count < 0) break
                        output.appendRange(buffer, 0, count)
                        // Reading stops with an exception once the body exceeds 1,048,576
                        // characters.
                        check(output.length <= 1024 * 1024)
                    }
                    JSONObject(output.toString())
                }
            } finally {
                connection.disconnect()
            }
            synchronized(WidgetStore.lock) {
                if (cancelled.get()) return
                val currentRequest = loadStoredRequest(context)
                // A null current request also fails this comparison, so a cleared request discards
                // the response.
                if (currentRequest?.optString("generation") != requestJson.optString("generation")) return
                val snapshot = WidgetStore.loadSnapshot(context)
                if (!snapshot.optBoolean("identityValid")) return
                val code = response.optInt("code", -1)
                // A missing code reads as -1. Code 0 stores the parsed weather. The four listed
                // codes wipe the stored request and mark the identity invalid. Any other code
                // leaves the weather as it was but still clears refreshStatus and finishes the
                // task as not fresh.
                when (code) {
                    0 -> {
                        val data = response.getJSONObject("data")
                        val accessStatus = data.getInt("accessStatus")
                        // Any accessStatus other than 1 or 2 throws and is handled by recovery.
                        require(accessStatus == 1 || accessStatus == 2)
                        val parsed = parseWeatherResponse(data)
                        snapshot.put("member", accessStatus == 1)
                            .put("weather", parsed)
                    }
                    404, 406, 401, 402 -> {
                        // Takes LOCK while WidgetStore.lock is held, following the order noted at
                        // LOCK.
                        clearState(context)
                        snapshot.put("identityValid", false)
                            .put("member", false)
                            .remove("weather")
                    }
                }
                snapshot.remove("refreshStatus")
                WidgetStore.saveSnapshot(context, snapshot)
                finishTask(context, cancelled, code == 0)
                val weather = snapshot.optJSONObject("weather")
                // Passes 0 when no weather is stored.
                WidgetStore.scheduleExpiry(context, weather?.optLong("expiresAt") ?: 0L)
                WidgetStore.updateWidgets(context)
            }
            return
        } catch (error: Exception) {
            // Handled by the recovery below
        }
        // The stored request could not be read or the refresh failed
        synchronized(WidgetStore.lock) {
            // Runs after any exception in the main path.
            try {
                if (cancelled.get()) return
                val requestJson = cachedRequest
                // A null cachedRequest means the stored request could not be decrypted or parsed,
                // or the first snapshot read failed. In that case the stored request is wiped and
                // the identity marked invalid.
                if (requestJson == null) {
                    clearState(context)
                    val snapshot = WidgetStore.loadSnapshot(context)
                    snapshot.put("identityValid", false)
                        .put("member", false)
                        .remove("weather")
                    WidgetStore.saveSnapshot(context, snapshot)
                    WidgetStore.updateWidgets(context)
                    return
                }
                val currentRequest = loadStoredRequest(context)
                // A result for a replaced request changes nothing.
                if (currentRequest?.optString("generation") != requestJson.optString("generation")) return
                val snapshot = WidgetStore.loadSnapshot(context)
                // The snapshot is saved only if it actually held a refreshStatus.
                if (snapshot.remove("refreshStatus") != null) {
                    WidgetStore.saveSnapshot(context, snapshot)
                }
                finishTask(context, cancelled, false)
                WidgetStore.updateWidgets(context)
            } catch (error: Exception) {
                // Nothing more to recover
            }
        }
    }

    /**
     * Registers the token of the running fetch. Only a finishTask call with this same instance
     * publishes a result.
     */
    fun setCurrentTask(task: AtomicBoolean) = synchronized(LOCK) {
        currentTask = task
    }

    /**
     * Closes the pending refresh only when the caller's lambda is the very instance given to
     * beginRefresh.
     */
    fun onBroadcastFinished(context: Context, finishBroadcast: () -> Unit) {
        synchronized(LOCK) {
            if (pendingRefresh?.finishBroadcast === finishBroadcast) {
                publishPendingResult(context, false)
            }
        }
    }

    /**
     * Nulling currentTask makes the running fetch's later finishTask a no-op. The preferences wipe
     * removes both "iv" and "body".
     */
    fun clearState(context: Context) {
        synchronized(LOCK) {
            currentTask = null
            publishPendingResult(context, false)
        }
        check(getPreferences(context).edit().clear().commit())
        val scheduler = context.getSystemService(JobScheduler::class.java)
        scheduler.cancel(PERIODIC_JOB_ID)
        scheduler.cancel(EXPEDITED_JOB_ID)
    }

    fun isExpeditedJob(jobId: Int) = jobId == EXPEDITED_JOB_ID

    fun finishTask(context: Context, task: AtomicBoolean, fresh: Boolean) {
        synchronized(LOCK) {
            if (currentTask !== task) return
            currentTask = null
            publishPendingResult(context, fresh)
        }
    }

    /**
     * Copies each field from the place, renaming longitude to lon and latitude to lat. Example:
     * {"longitude":116.4} becomes {"lon":116.4}. A missing or null field throws. cityAdcode is
     * included only when it is a six-digit string.
     */
    fun buildRequestPayload(place: JSONObject): JSONObject {
        val result = JSONObject()
        listOf("name", "adcode", "lon", "lat", "coordType").forEach {
            val key = when (it) {
                "lon" -> "longitude"
                "lat" -> "latitude"
                else -> it
            }
            require(place.has(key) && !place.isNull(key))
            result.put(it, place.get(key))
        }
        (place.opt("cityAdcode") as? String)?.takeIf { it.matches(Regex("[0-9]{6}")) }?.let {
            result.put("cityAdcode", it)
        }
        return result
    }

    /**
     * accessStatus 2 means a redacted reply: values become "" or JSON null, while dates, expiry
     * and time labels are kept.
     */
    private fun parseWeatherResponse(data: JSONObject): JSONObject {
        val fetchedAt = System.currentTimeMillis()
        val redacted = data.getInt("accessStatus") == 2
        val current = data.getJSONObject("current")
        val extra = data.getJSONObject("extra")
        val today = data.getJSONObject("today")
        val sourceUpdatedAt = data.opt("updateTime") as? Number
        val usesRemoteTime = data.optInt("weatherStatus") == 2
        require(redacted || current.opt("temperature") is Number)
        // Expiry is two hours after the server's updateTime when weatherStatus is 2, otherwise
        // after the fetch time. Example: updateTime 30 minutes ago gives expiry 90 minutes from
        // now. The require rejects an updateTime in the future or more than two hours old.
        val baseline = if (usesRemoteTime) requireNotNull(sourceUpdatedAt).toLong() else fetchedAt
        val expiresAt = baseline + 2 * 60 * 60 * 1000L
        if (usesRemoteTime) require(sourceUpdatedAt!!.toLong() <= fetchedAt && expiresAt > fetchedAt)

        val todayDateKey = today.optString("date")
        val sunrise = if (redacted) "" else extra.optStringOrEmpty("sunrise")
        val sunset = if (redacted) "" else extra.optStringOrEmpty("sunset")
        val days = JSONArray()
        val dailyArray = data.getJSONArray("daily")
        for (index in 0 until dailyArray.length()) {
            val item = dailyArray.getJSONObject(index)
            days.put(
                JSONObject()
                    .put("dateKey", item.optString("date"))
                    .put("weatherCode", if (redacted) "" else item.optStringOrEmpty("dayWeatherCode"))
                    .put("weatherName", if (redacted) "" else item.optStringOrEmpty("dayWeatherText"))
                    .put("isDay", true)
                    .put("highTemperature", if (redacted) "" else item.optNumberString("tempMax"))
                    .put("lowTemperature", if (redacted) "" else item.optNumberString("tempMin"))
            )
        }

        val hourlySlots = mutableListOf<Pair<Long, JSONObject>>()
        val hourlyArray = data.getJSONArray("hourly")
        for (index in 0 until hourlyArray.length()) {
            val item = hourlyArray.getJSONObject(index)
            // forecastTime may be a number or a numeric string; hours without a usable one are
            // skipped.
            val hourlyTime = (item.opt("forecastTime") as? Number)?.toLong()
                ?: item.optString("forecastTime").toLongOrNull() ?: continue
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
            // All dates and labels are computed in the fixed GMT+08:00 zone.
            dateFormat.timeZone = TimeZone.getTimeZone("GMT+08:00")
            val hourlyDate = dateFormat.format(Date(hourlyTime))
            val sameToday = hourlyDate == todayDateKey
            // Only hours dated today get the sunrise and sunset bounds; other days pass null for
            // both.
            val isDay = !WeatherWidgetDaylight.isNightAtTime(
                hourlyTime,
                start = if (sameToday) sunrise else null,
                end = if (sameToday) sunset else null
            )
            hourlySlots += hourlyTime to JSONObject()
                .put("timeLabel", formatHourMinute(hourlyTime))
                .put("weatherCode", if (redacted) "" else item.optStringOrEmpty("weatherCode"))
                .put("weatherName", if (redacted) "" else item.optStringOrEmpty("weatherText"))
                .put("isDay", if (redacted) JSONObject.NULL else isDay)
                .put("temperature", if (redacted) "" else item.optNumberString("temperature"))
        }
        // Adds a sunset slot only when today's date and the sunset time are well formed and the
        // sunset falls inside the hourly range. Example: with hours 17:00 to 23:00 and sunset
        // 19:12, the slot is sorted between 19:00 and 20:00.
        val validSunsetTime = todayDateKey.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) &&
            sunset.matches(Regex("(?:[01]\\d|2[0-3]):[0-5]\\d"))
        if (validSunsetTime && hourlySlots.isNotEmpty()) {
            val sunsetTime = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).apply {
                // Non-lenient parsing makes an impossible date throw instead of rolling over.
                isLenient = false
                timeZone = TimeZone.getTimeZone("GMT+08:00")
            }.parse("$todayDateKey $sunset")!!.time
            if (sunsetTime in hourlySlots.minOf { it.first }..hourlySlots.maxOf { it.first }) {
                hourlySlots += sunsetTime to JSONObject().put("timeLabel", sunset).put("sunset", true)
            }
        }
        return JSONObject()
            .put("airQuality", if (redacted) JSONObject.NULL else current.optJSONObject("airQuality"))
            .put("expiresAt", expiresAt)
            .put("updatedAtLabel", sourceUpdatedAt?.toLong()?.let(::formatHourMinute))
            .put("temperature", if (redacted) "" else current.optNumberString("temperature"))
            .put("weatherName", if (redacted) "" else current.optStringOrEmpty("weatherText"))
            .put("weatherCode", if (redacted) "" else current.optStringOrEmpty("weatherCode"))
            .put("isDay", if (redacted) JSONObject.NULL else !WeatherWidgetDaylight.isNightAtTime(
                fetchedAt,
                (current.opt("isDay") as? Boolean)?.not(),
                sunrise,
                sunset
            ))
            .put("highTemperature", if (redacted) "" else today.optNumberString("tempMax"))
            .put("lowTemperature", if (redacted) "" else today.optNumberString("tempMin"))
            .put("humidity", if (redacted) "" else extra.optNumberString("humidity", "%"))
            .put("wind", if (redacted) "" else "${extra.optStringOrEmpty("windDirection")}${extra.optStringOrEmpty("windScale")}")
            .put("todayDateKey", today.optString("date"))
            .put("days", days)
            .put("slots", JSONArray().apply {
                // Stable sort by timestamp; a sunset equal to an hour keeps its place after that
                // hour.
                hourlySlots.sortedWith(compareBy<Pair<Long, JSONObject>> { it.first }).forEach { put(it.second) }
            })
    }

    private fun formatHourMinute(timeMillis: Long): String {
        val formatter = SimpleDateFormat("HH:mm", Locale.ROOT)
        formatter.timeZone = TimeZone.getTimeZone("GMT+08:00")
        return formatter.format(Date(timeMillis))
    }

    /**
     * Returns null when either stored value is missing. A GCM tag mismatch or any other corruption
     * makes doFinal throw.
     */
    private fun loadStoredRequest(context: Context): JSONObject? {
        val preferences = getPreferences(context)
        val encrypted = preferences.getString("body", null) ?: return null
        val iv = preferences.getString("iv", null) ?: return null
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateKey(),
            GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP))
        )
        return JSONObject(String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP))))
    }

    /**
     * Reuses the AES key under KEY_ALIAS, creating it on first use. The same key both encrypts and
     * decrypts the stored request.
     */
    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    private fun getPreferences(context: Context) =
        context.getSharedPreferences("weather-widget-network", Context.MODE_PRIVATE)

    /**
     * Non-numbers yield "". Numbers use their toString, so 65 with suffix "%" gives "65%" and 65.0
     * gives "65.0%".
     */
    private fun JSONObject.optNumberString(key: String, suffix: String = ""): String =
        (opt(key) as? Number)?.let { "$it$suffix" }.orEmpty()

    /**
     * Values that are not strings, including numbers, yield "".
     */
    private fun JSONObject.optStringOrEmpty(key: String): String =
        (opt(key) as? String).orEmpty()
}
