/*
 * Drives the weather widget bridge end to end under Robolectric. A real MainActivity's Flutter
 * engine supplies the binary messenger, and method calls go out on the widget channel. Widgets
 * created through the AppWidgetManager shadow are read back through the content description of
 * their presentation image. Store work runs on WidgetStore.executor and may wait on the main
 * thread, so every call and widget creation is followed by settle, which serves the main looper
 * until the executor catches up. The version counter is shared by all publishes in a test and each
 * publish takes the next value, so later snapshots are newer unless a test winds the counter back.
 */
package app.weather.widget

import android.app.AlarmManager
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.elvivan.lytq.tq.acts.MainActivity
import com.elvivan.lytq.tq.acts.R
import com.elvivan.lytq.tq.acts.widgets.CurrentWeatherWidgetProvider
import com.elvivan.lytq.tq.acts.widgets.DailyWeatherWidgetProvider
import com.elvivan.lytq.tq.acts.widgets.HourlyWeatherWidgetProvider
import com.elvivan.lytq.tq.acts.widgets.WeatherWidgetProvider
import io.flutter.plugin.common.BinaryMessenger
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WeatherWidgetBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks for the manager shadow again rather than holding one from
     * construction.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * setup drives the activity through create, start and resume, so its engine exists before any
     * call is sent.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val messenger = messenger(activity.get())
    /**
     * Last version sent; publish increments it before each send, so the first publish of a test
     * carries 1.
     */
    private var version = 0

    /**
     * The non-null assertion relies on setup having created the activity's engine.
     */
    private fun messenger(activity: MainActivity) = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /** Runs the store's queued work, serving the main looper while it waits on it. */
    private fun settle() = repeat(2) {
        // The empty task is only a marker that the loop waits on until the executor has run it.
        val done = WidgetStore.executor.submit {}
        while (!done.isDone) {
            // Store work may block on the main thread, so the looper is served while waiting;
            // without this both sides would stall, and the short sleep keeps the loop from
            // spinning hard.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        // A final idle delivers the replies and redraws that the finished work posted to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Every bridge call settles before returning, so its reply and any redraw it caused are in
     * place when the test inspects them.
     */
    private fun call(method: String, args: Map<String, Any?>? = null, to: BinaryMessenger = messenger) =
        to.send(CHANNEL, method, args).also { settle() }

    /**
     * Expiry defaults to one hour ahead (3,600,000 ms), so the weather stays current for the whole
     * test; the air-quality reading is one minute old.
     */
    private fun weather(expiresAt: Long = System.currentTimeMillis() + 3_600_000) = mapOf(
        "temperature" to "23", "weatherName" to "晴", "weatherCode" to "100", "isDay" to true,
        "highTemperature" to "28", "lowTemperature" to "19", "humidity" to "40%", "wind" to "北风3级",
        "updatedAtLabel" to "10:00", "todayDateKey" to "2026-12-16", "expiresAt" to expiresAt,
        "airQuality" to mapOf(
            "aqiCn" to 42, "observedAt" to System.currentTimeMillis() - 60_000, "stale" to false,
            "city" to "北京", "source" to "IQAir", "cityLevel" to true,
        ),
        "days" to listOf(
            mapOf("dateKey" to "2026-12-16", "weatherCode" to "100", "highTemperature" to "28", "lowTemperature" to "19"),
            mapOf("dateKey" to "2026-12-17", "weatherCode" to "305", "highTemperature" to "21", "lowTemperature" to "15"),
        ),
        "slots" to listOf(
            mapOf("timeLabel" to "13:00", "weatherCode" to "101", "temperature" to "24"),
            mapOf("timeLabel" to "17:02", "sunset" to true),
        ),
    )

    /**
     * The extra map is added last, so its keys replace the defaults: passing identityValid false,
     * as the last test does, overrides the true set here.
     */
    private fun publish(
        key: String = "user-1",
        epoch: Int = 1,
        member: Boolean = true,
        weather: Map<String, Any?>? = weather(),
        extra: Map<String, Any?> = emptyMap(),
        to: BinaryMessenger = messenger,
    ) = call(
        "publishFirstPlace",
        mapOf(
            "identityKey" to key, "identityEpoch" to epoch, "version" to ++version, "identityValid" to true,
            "member" to member, "accessRevision" to 3, "place" to PLACE, "weather" to weather,
        ) + extra,
        to,
    )

    private fun revoke(key: String = "user-1", epoch: Int = 1) =
        call("revokeIdentity", mapOf("identityKey" to key, "identityEpoch" to epoch))

    private fun configure(style: String, opacity: Double, aqi: Boolean) =
        call("updateConfiguration", mapOf("style" to style, "opacity" to opacity, "aqi" to aqi))

    /**
     * Creates exactly one widget of the provider, takes its id and settles so the provider's first
     * drawing has landed.
     */
    private fun widget(provider: Class<out AppWidgetProvider>, layout: Int) =
        widgets.createWidgets(provider, layout, 1)[0].also { settle() }

    /** What the widget reads out: its drawn texts, joined. */
    private fun shown(id: Int) =
        widgets.getViewFor(id).findViewById<View>(R.id.widget_presentation_image).contentDescription.toString()

    /**
     * The tests expect the refresh control hidden before any publish and after a revoke, and shown
     * while weather is published.
     */
    private fun refreshShown(id: Int) =
        widgets.getViewFor(id).findViewById<View>(R.id.widget_presentation_refresh).visibility == View.VISIBLE

    private fun snapshot() = WidgetStore.loadSnapshot(app)

    @Test
    fun bridgeAnswersEachMethod() {
        // The manager shadow reports pinning unsupported until the test turns it on.
        assertEquals(false, call("isPinSupported").value)
        widgets.setRequestPinAppWidgetSupported(true)
        assertEquals(true, call("isPinSupported").value)
        assertEquals(true, call("requestPin", mapOf("style" to "hourly")).value)
        // A style name the bridge does not know fails instead of pinning.
        assertEquals("WIDGET_OPERATION_FAILED", call("requestPin", mapOf("style" to "large")).errorCode)
        // The launcher's pin callback draws the new widget.
        val pinned = AppWidgetManager.getInstance(app).getAppWidgetIds(ComponentName(app, HourlyWeatherWidgetProvider::class.java)).single()
        // With no place published yet, the pinned widget shows the prompt to choose a place.
        assertTrue("请选择地点" in shown(pinned))
        val id = widget(DailyWeatherWidgetProvider::class.java, R.layout.weather_widget_daily)
        // Instances are listed with their style names; the expected order puts the daily widget
        // before the pinned hourly one.
        assertEquals(
            listOf(mapOf("appWidgetId" to id, "style" to "daily"), mapOf("appWidgetId" to pinned, "style" to "hourly")),
            call("enumerateInstances").value,
        )
        assertEquals(true, publish().value)
        assertEquals("朝阳区", snapshot().getJSONObject("place").getString("name"))
        // Configuration is stored per style, here the daily opacity of 0.5.
        assertEquals(true, configure("daily", 0.5, false).value)
        assertEquals(0.5, snapshot().getJSONObject("configurations").getJSONObject("daily").getDouble("opacity"), 0.0)
        assertEquals(true, revoke().value)
        assertFalse(snapshot().getBoolean("identityValid"))
        // An unknown method answers not implemented rather than an error code.
        assertTrue(call("unknownMethod").notImplemented)
    }

    @Test
    fun eachStyleDrawsMembersNonMembersAndThePrompt() {
        val current = widget(CurrentWeatherWidgetProvider::class.java, R.layout.weather_widget_current)
        val daily = widget(DailyWeatherWidgetProvider::class.java, R.layout.weather_widget_daily)
        val hourly = widget(HourlyWeatherWidgetProvider::class.java, R.layout.weather_widget_hourly)
        val ids = listOf(current, daily, hourly)
        // Before any publish every style shows the place prompt and the hint to open the app, with
        // no refresh control.
        assertTrue(ids.all { "请选择地点" in shown(it) && "打开 App 更新天气" in shown(it) && !refreshShown(it) })

        publish()
        // The 2x2 readout lists place, update time, temperature, condition, high, low, wind and
        // the AQI with its label, in that order.
        assertEquals("朝阳区，10:00更新，23°，晴，28°，19°，北风3级，AQI 42 优", shown(current))
        // The daily readout carries humidity, the AQI label and each day's high and low, today
        // first, then tomorrow.
        assertTrue(shown(daily).let { "湿度 40%" in it && "42 优" in it && "今天，28°/19°，明天，21°/15°" in it })
        // Hourly slots read as their hour and temperature, or for a sunset slot as its time with
        // the sunset word.
        assertTrue(shown(hourly).let { "13时，24°" in it && "17:02，日落" in it })
        assertTrue(ids.all { refreshShown(it) })
        assertRefreshButtonAt(widgets.getViewFor(daily), 250, 194, 4, 216, 26)
        assertRefreshButtonAt(widgets.getViewFor(hourly), 250, 194, 4, 216, 26)
        // The 2x2's place name starts at the left margin, like the update time below it.
        val design = View.inflate(app, R.layout.weather_widget_current, null)
        design.findViewById<TextView>(R.id.current_widget_place).text = "朝阳区"
        // 176 dp is turned into pixels with the display density and used as an exact square spec,
        // so the layout is measured at a fixed 2x2 size.
        val size = View.MeasureSpec.makeMeasureSpec((176 * app.resources.displayMetrics.density).toInt(), View.MeasureSpec.EXACTLY)
        design.measure(size, size)
        design.layout(0, 0, design.measuredWidth, design.measuredHeight)
        assertEquals(design.findViewById<View>(R.id.current_widget_updated).left, design.findViewById<View>(R.id.current_widget_place).left)

        // Each widget keeps its own AQI setting.
        configure("current", 0.4, false)
        // Turning AQI off for the current style removes it there only; the daily widget still
        // shows the reading.
        assertFalse("AQI" in shown(current))
        assertTrue("42 优" in shown(daily))

        publish(member = false)
        // A non-member still sees place and update time, but each value is masked as ***.
        assertEquals("朝阳区，10:00更新，***，***，***，***，***", shown(current))
        // No style shows the member temperature 23 once membership is gone.
        assertTrue(ids.all { "23" !in shown(it) && "***" in shown(it) })

        revoke()
        // A revoke brings back the open-app hint, drops the masked values and hides refresh.
        assertTrue(ids.all { "打开 App 更新天气" in shown(it) && "***" !in shown(it) && !refreshShown(it) })
    }

    @Test
    fun expiredWeatherIsRedrawnWithoutValues() {
        val id = widget(CurrentWeatherWidgetProvider::class.java, R.layout.weather_widget_current)
        // Expiry one second ahead keeps the wait below short.
        val expiresAt = System.currentTimeMillis() + 1_000
        publish(weather = weather(expiresAt))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        fun expiry() = alarms.scheduledAlarms.singleOrNull {
            shadowOf(it.operation).savedIntent.action == WeatherWidgetProvider.ACTION_WEATHER_EXPIRED
        }
        // Publishing schedules the expiry alarm at exactly the weather's expiresAt.
        assertEquals(expiresAt, expiry()!!.triggerAtTime)
        assertTrue("23°" in shown(id))
        // Waits on the wall clock until expiresAt has passed, so the weather really is stale when
        // the alarm is handled.
        while (System.currentTimeMillis() <= expiresAt) Thread.sleep(20)
        alarms.fireAlarm(expiry()!!)
        settle()
        // After expiry only the place name is drawn.
        assertEquals("朝阳区", shown(id))
        publish(weather = null)
        // Publishing without weather leaves no expiry alarm behind.
        assertNull(expiry())
    }

    @Test
    fun oldSnapshotsAndRevokesAreRefused() {
        assertEquals(true, publish(epoch = 1).value)
        // Winding the counter back makes the next publish reuse the version just accepted.
        version--
        assertEquals("WIDGET_OPERATION_FAILED", publish(epoch = 1).errorCode) // same version
        // An older epoch for the same key is refused.
        assertEquals("WIDGET_OPERATION_FAILED", publish(epoch = 0).errorCode)
        // Another key is refused while user-1 at epoch 1 holds the store.
        assertEquals("WIDGET_OPERATION_FAILED", publish(key = "user-2", epoch = 1).errorCode)
        // Revokes must match the current key and epoch as well.
        assertEquals("WIDGET_OPERATION_FAILED", revoke(key = "user-2", epoch = 1).errorCode)
        assertEquals("WIDGET_OPERATION_FAILED", revoke(epoch = 0).errorCode)
        // A matching revoke succeeds and clears the stored weather.
        assertEquals(true, revoke(epoch = 1).value)
        assertFalse(snapshot().has("weather"))
        // A revoked epoch takes no later version; only a newer epoch publishes again.
        assertEquals("WIDGET_OPERATION_FAILED", publish(epoch = 1).errorCode)
        assertEquals(true, publish(epoch = 2).value)
        // The stored epoch follows the newly accepted one.
        assertEquals(2, snapshot().getInt("identityEpoch"))
        // Missing or negative identity fields are refused too.
        assertEquals("WIDGET_OPERATION_FAILED", publish(key = "", epoch = 3).errorCode)
        assertEquals("WIDGET_OPERATION_FAILED", publish(epoch = -1).errorCode)
    }

    @Test
    fun onlyTheCurrentSessionRuns() {
        publish(epoch = 5)
        assertEquals("WIDGET_OPERATION_FAILED", publish(epoch = 4).errorCode)
        val engine = activity.get().flutterEngine!!
        // Restarting the engine starts a new session on the same activity.
        engine.restart()
        // A renewed session starts with no identity: an older epoch publishes, and a revoke for
        // another key leaves the snapshot alone.
        assertEquals(true, publish(epoch = 4).value)
        engine.restart()
        // The revoke reports success, yet the snapshot keeps its valid identity.
        assertEquals(true, revoke(key = "user-2", epoch = 0).value)
        assertTrue(snapshot().getBoolean("identityValid"))

        // A newer engine takes the store; the old one's calls fail until it is gone.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The first activity's messenger is refused once a newer engine exists.
        assertEquals("WIDGET_OPERATION_FAILED", call("enumerateInstances").errorCode)
        // The newer engine answers, with no widgets yet.
        assertEquals(emptyList<Any>(), call("enumerateInstances", to = messenger(second.get())).value)
        // Kept so the destroyed engine's messenger can still be called below.
        val secondMessenger = messenger(second.get())
        second.destroy()
        assertEquals("WIDGET_OPERATION_FAILED", call("enumerateInstances", to = secondMessenger).errorCode)
    }

    @Test
    fun failedRedrawRollsTheConfigurationBack() {
        widget(CurrentWeatherWidgetProvider::class.java, R.layout.weather_widget_current)
        publish()
        configure("current", 0.3, false)
        // Opacity 1.5 is refused, and so is an unknown style, leaving 0.3 with AQI off in place.
        assertEquals("WIDGET_OPERATION_FAILED", configure("current", 1.5, true).errorCode)
        assertEquals("WIDGET_OPERATION_FAILED", configure("large", 0.5, true).errorCode)
        // The main looper is left unserved, so both the redraw and the restoring redraw time out.
        val reply = messenger.send(CHANNEL, "updateConfiguration", mapOf("style" to "current", "opacity" to 0.8, "aqi" to true))
        // Waits, capped at 30 seconds, for the executor to finish the redraw attempts while the
        // main looper stays unserved.
        WidgetStore.executor.submit {}.get(30, TimeUnit.SECONDS)
        // Only now is the reply, posted to the main thread, delivered.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("WIDGET_OPERATION_FAILED", reply.errorCode)
        val kept = snapshot().getJSONObject("configurations").getJSONObject("current")
        // The stored configuration is still the one set before the failed redraw.
        assertEquals(0.3, kept.getDouble("opacity"), 0.0)
        assertFalse(kept.getBoolean("aqi"))
    }

    @Test
    fun storedWeatherIsReusedOnlyForTheSameSnapshot() {
        publish()
        // preserveWeather asks the store to keep its stored weather when a publish sends none.
        val keep = mapOf("preserveWeather" to true)
        publish(weather = null, extra = keep)
        // Same place, identity and membership, so the temperature 23 survives.
        assertEquals("23", snapshot().getJSONObject("weather").getString("temperature"))
        // A different place name alone is enough to drop the stored weather.
        publish(weather = null, extra = keep + ("place" to PLACE + ("name" to "海淀区")))
        assertTrue(snapshot().isNull("weather"))
        publish()
        // A change of membership drops it too.
        publish(weather = null, member = false, extra = keep)
        assertTrue(snapshot().isNull("weather"))
    }

    @Test
    fun onlyASafeRequestIsStored() {
        AndroidKeyStoreProvider.install()
        widget(HourlyWeatherWidgetProvider::class.java, R.layout.weather_widget_hourly)
        // The preferences file the background request is kept in; the test expects a body entry
        // after a good request.
        val stored = app.getSharedPreferences("weather-widget-network", 0)
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // Builds a background request with the given URL and an authorization header.
        fun request(url: String) = mapOf("backgroundRequest" to mapOf("url" to url, "headers" to mapOf("Authorization" to "Bearer t")))
        val good = "https://127.0.0.1:8443/open/hub/weather/query"
        // A request to the accepted HTTPS path is stored and exactly one job is scheduled.
        publish(extra = request(good))
        assertTrue(stored.contains("body"))
        assertEquals(1, scheduler.allPendingJobs.size)
        // Refused forms: plain HTTP, another path on the same host, and a URL carrying user
        // credentials.
        for (url in listOf("http://127.0.0.1/open/hub/weather/query", "https://127.0.0.1/open/hub/other", "https://u:p@127.0.0.1/open/hub/weather/query")) {
            // Each round first stores the good request, so the checks show the bad one clears it
            // and cancels the job, not merely that nothing was stored.
            publish(extra = request(good))
            publish(extra = request(url))
            assertTrue(url, stored.all.isEmpty())
            assertTrue(scheduler.allPendingJobs.isEmpty())
        }
        // An invalid identity also clears the stored request, even with an accepted URL.
        publish(extra = request(good) + ("identityValid" to false))
        assertTrue(stored.all.isEmpty())
    }

    private companion object {
        /**
         * The method channel name every call in this test is sent on.
         */
        const val CHANNEL = "com.elvivan.flutter/weather_widget"
        /**
         * The place sent with each publish; its name is what the widgets show.
         */
        val PLACE = mapOf(
            "name" to "朝阳区", "city" to "北京市", "district" to "朝阳区", "adcode" to "110105", "cityAdcode" to "110000",
            "longitude" to 116.44, "latitude" to 39.92, "coordType" to 1,
        )
    }
}
