/*
 * Exercises the home screen weather widget's refresh against a local HTTPS WeatherServer. Dart
 * publishes the first place and a background request over the weather_widget channel. A tap on the
 * drawn refresh button, or the periodic job, then runs WeatherWidgetRefreshJob, whose result is
 * checked in the snapshot WidgetStore persists and in the status text the widget shows. Within a
 * test the steps go in order: create the widget, publish, then tap or run a job, with until
 * pumping the main looper while background work finishes. The bearer token decides what the server
 * answers: member, basic and expired tokens lead to full, redacted and identity-lost outcomes.
 */
package app.weather.widget

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.elvivan.lytq.tq.acts.MainActivity
import com.elvivan.lytq.tq.acts.R
import com.elvivan.lytq.tq.acts.widgets.CurrentWeatherWidgetProvider
import com.elvivan.lytq.tq.acts.widgets.WeatherWidgetRefreshJob
import io.flutter.plugin.common.BinaryMessenger
import keystore.AndroidKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService
import org.robolectric.shadows.ShadowSystemClock
import weatherserver.WeatherServer
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Lays the widget's drawn view out at its own size (110dp high) and checks that the live refresh
 * button stands at [expectedDp] (left, top, right, bottom, within 2dp) with its icon in it.
 */
internal fun assertRefreshButtonAt(root: View, widthDp: Int, vararg expectedDp: Int) {
    val density = root.resources.displayMetrics.density
    // EXACTLY specs pin the root to the given dp size in pixels; for example, 110dp at density 2.0
    // rounds to 220 px.
    fun exactly(dp: Int) = View.MeasureSpec.makeMeasureSpec((dp * density).roundToInt(), View.MeasureSpec.EXACTLY)
    root.measure(exactly(widthDp), exactly(110))
    root.layout(0, 0, root.measuredWidth, root.measuredHeight)
    val button = root.findViewById<View>(R.id.widget_presentation_refresh)
    // The button's own rect is shifted into root coordinates through every parent in between.
    val bounds = Rect(0, 0, button.width, button.height).also { (root as ViewGroup).offsetDescendantRectToMyCoords(button, it) }
    // Converting back to dp keeps the 2dp tolerance the same at any test density.
    val actual = listOf(bounds.left, bounds.top, bounds.right, bounds.bottom).map { it / density }
    // zip pairs the four edges with the expected values, so the message shows the actual dp on
    // failure.
    assertTrue("refresh button at $actual dp", actual.zip(expectedDp.toList()).all { (a, e) -> abs(a - e) <= 2 })
    val icon = button.findViewById<ImageView>(R.id.widget_refresh_static)
    // The icon must have a drawable and a non-zero laid-out size, not merely exist.
    assertTrue(icon.drawable != null && icon.width > 0 && icon.height > 0)
}

@RunWith(RobolectricTestRunner::class)
class WeatherRefreshTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val scheduler get() = app.getSystemService(JobScheduler::class.java)
    private lateinit var server: WeatherServer
    private lateinit var messenger: BinaryMessenger
    /**
     * Raised before each publish, so every publish carries a newer version than the one before.
     */
    private var version = 0
    /**
     * Weather that never expires, marked by temperature 99 so tests can tell whether it was kept
     * or replaced.
     */
    private val oldWeather = mapOf("temperature" to "99", "expiresAt" to Long.MAX_VALUE)

    @Before
    fun start() {
        AndroidKeyStoreProvider.install()
        server = WeatherServer.start()
        // The default HTTPS socket factory trusts the server's certificate, so the job's requests
        // reach it.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSslContext.socketFactory)
        messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .flutterEngine!!.dartExecutor.binaryMessenger
    }

    @After
    fun stop() {
        // Lets a pending refresh and its status run out before the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        server.close()
    }

    /**
     * Up to 4000 rounds of a looper idle and a 5 ms sleep, about 20 seconds, before failing with
     * timed out.
     */
    private fun until(done: () -> Boolean) {
        repeat(4000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        throw AssertionError("timed out")
    }

    private fun publish(token: String, weather: Map<String, Any>? = null, adcode: String = "110105") {
        val place = mutableMapOf<String, Any>(
            "name" to "朝阳区", "adcode" to adcode, "longitude" to 116.44, "latitude" to 39.92, "coordType" to 1
        )
        // Only the default adcode gets a cityAdcode; a place published with adcode 999999 goes
        // without one.
        if (adcode == "110105") place["cityAdcode"] = "110000"
        // The token travels as a bearer header in the background request, which the server uses to
        // choose its answer.
        val reply = messenger.send(
            "com.elvivan.flutter/weather_widget", "publishFirstPlace", mapOf(
                "identityKey" to "user-1", "identityEpoch" to 1, "version" to ++version,
                "identityValid" to true, "member" to true, "place" to place, "weather" to weather,
                "backgroundRequest" to mapOf("url" to server.url, "headers" to mapOf("Authorization" to "Bearer $token"))
            )
        )
        until { reply.replied }
        // publishFirstPlace must reply true, or nothing later in the test holds.
        assertEquals(true, reply.value)
    }

    private fun widget(): Int {
        val id = widgets.createWidgets(CurrentWeatherWidgetProvider::class.java, R.layout.weather_widget_current, 1)[0]
        // The launcher's first draw runs on the store's executor; publish draws again.
        val drawn = WidgetStore.executor.submit {}
        until { drawn.isDone }
        return id
    }

    private fun tap(id: Int) {
        // The 2x2 drawn at 110x110dp: the 176dp design's button, scaled by 110/176.
        val view = widgets.getViewFor(id)
        // The 176dp design scaled by 0.625 gives a 22dp square, 4dp below the top and 4dp in from
        // the right edge.
        assertRefreshButtonAt(view, 110, 84, 4, 106, 26)
        view.findViewById<View>(R.id.widget_presentation_refresh).performClick()
        // Idling lets the click's queued work, including scheduling the job, run before the test
        // checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * null when the result text is hidden, so a cleared status and one never shown read the same.
     */
    private fun status(id: Int) = widgets.getViewFor(id).findViewById<TextView>(R.id.widget_presentation_refresh_result)
        .takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    private fun startJob(jobId: Int): ShadowJobService {
        // JobParameters has no public constructor, so an instance is allocated without running
        // one, and only its jobId is set by reflection.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val params = unsafe.javaClass.getMethod("allocateInstance", Class::class.java)
            .invoke(unsafe, JobParameters::class.java) as JobParameters
        JobParameters::class.java.getDeclaredField("jobId").apply { isAccessible = true }.setInt(params, jobId)
        val job = Robolectric.buildService(WeatherWidgetRefreshJob::class.java).create().get()
        job.onStartJob(params)
        return Shadow.extract(job)
    }

    /**
     * The job counts as done once it reports jobFinished, whatever its outcome.
     */
    private fun runJob(jobId: Int) = startJob(jobId).let { job -> until { job.isJobFinished } }

    private fun snapshot() = WidgetStore.loadSnapshot(app)

    private fun weather() = snapshot().optJSONObject("weather")

    @Test
    fun refreshTapFetchesTheWeatherAndRedrawsTheWidget() {
        val id = widget()
        publish("member-7f3a")
        assertNull(weather())
        tap(id)
        // The tap schedules the expedited job; the fetch itself happens when the job runs.
        assertNotNull(scheduler.getPendingJob(EXPEDITED))
        runJob(EXPEDITED)
        val weather = weather()!!
        assertTrue(snapshot().getBoolean("member"))
        // The temperature is whatever the server sends, so only its integer form is checked; the
        // other fields are exact.
        assertTrue(weather.getString("temperature").matches(Regex("-?\\d+")))
        assertEquals("32%", weather.getString("humidity"))
        assertEquals("北风3级", weather.getString("wind"))
        assertEquals("北京市", weather.getJSONObject("airQuality").getString("city"))
        assertEquals(7, weather.getJSONArray("days").length())
        // Midday slots are day and those after midnight night, whatever the sunrise and sunset.
        val slots = weather.getJSONArray("slots")
        // For example, 12:00 must be day and 02:00 night; the hours in between are left unchecked.
        for (slot in (0 until slots.length()).map(slots::getJSONObject).filterNot { it.has("sunset") }) {
            val hour = slot.getString("timeLabel").take(2).toInt()
            if (hour in 10..15 || hour < 4) assertEquals(hour in 10..15, slot.getBoolean("isDay"))
        }
        assertEquals("已获取最新天气", status(id))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        WidgetStore.updateWidgets(app)
        // Two seconds later, and after a redraw, the status text is hidden again.
        assertNull(status(id))
    }

    @Test
    fun lateSuccessReadsUpdated() {
        val id = widget()
        publish("member-7f3a")
        tap(id)
        // Elapsed time passes the 3 s deadline while the posted timeout (uptime) has not run.
        ShadowSystemClock.simulateDeepSleep(Duration.ofSeconds(4))
        runJob(EXPEDITED)
        assertNotNull(weather())
        // A fetch that finishes after the deadline still stores the weather but shows the late
        // status text instead.
        assertEquals("已更新天气", status(id))
    }

    @Test
    fun periodicJobRefreshesUntilTheIdentityIsLost() {
        widget()
        publish("member-7f3a")
        // Publishing schedules the periodic job at 30 minutes.
        assertEquals(30 * 60 * 1000L, scheduler.getPendingJob(PERIODIC)!!.intervalMillis)
        runJob(PERIODIC)
        assertTrue(weather()!!.getString("temperature").isNotEmpty())
        publish("expired-0d9e", oldWeather)
        runJob(PERIODIC)
        // Losing the identity clears the weather, cancels the periodic job and empties the network
        // preferences.
        assertFalse(snapshot().getBoolean("identityValid"))
        assertNull(weather())
        assertNull(scheduler.getPendingJob(PERIODIC))
        assertTrue(app.getSharedPreferences("weather-widget-network", 0).all.isEmpty())
    }

    @Test
    fun redactedAnswerKeepsNoValues() {
        widget()
        publish("basic-52c1")
        runJob(PERIODIC)
        val weather = weather()!!
        assertFalse(snapshot().getBoolean("member"))
        // A basic token's answer keeps the keys but blanks the values, with airQuality as JSON
        // null.
        for (key in listOf("temperature", "weatherName", "humidity", "wind")) assertEquals("", weather.getString(key))
        assertTrue(weather.isNull("airQuality"))
        val slot = weather.getJSONArray("slots").getJSONObject(0)
        // Slot times still read HH:00 while their values are blank.
        assertTrue(slot.getString("timeLabel").matches(Regex("\\d\\d:00")))
        assertEquals("", slot.getString("temperature"))
    }

    @Test
    fun failedFetchKeepsTheOldWeather() {
        widget()
        // Each entry breaks one fetch and undoes the previous break: a 503 status, an answer
        // padded by 1,100,000 bytes, and a place with adcode 999999.
        val failures = listOf(
            { server.failStatus = 503 },
            { server.failStatus = 0; server.padding = 1_100_000 },
            { server.padding = 0; publish("member-7f3a", oldWeather, adcode = "999999") },
        )
        for (fail in failures) {
            // Each round first republishes the old weather, so it starts from temperature 99.
            publish("member-7f3a", oldWeather)
            fail()
            runJob(PERIODIC)
            assertEquals("99", weather()!!.getString("temperature"))
            // A failed fetch keeps the old weather and does not mark the identity invalid.
            assertTrue(snapshot().getBoolean("identityValid"))
        }
        publish("member-7f3a", oldWeather)
        runJob(PERIODIC)
        // With every break undone, the same job replaces the 99.
        assertTrue(weather()!!.getString("temperature") != "99")
    }

    @Test
    fun requestReplacedMidFetchIsDropped() {
        widget()
        publish("member-7f3a")
        val arrived = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The server holds its answer for up to 20 s until released, keeping the job's fetch open
        // while a newer publish happens.
        server.beforeAnswer = { arrived.countDown(); release.await(20, TimeUnit.SECONDS) }
        val job = startJob(PERIODIC)
        until { arrived.count == 0L }
        // This publish raises the version while the fetch is still in flight.
        publish("member-7f3a", oldWeather)
        release.countDown()
        until { job.isJobFinished }
        // The late answer was for the older version, so the republished weather stays.
        assertEquals("99", weather()!!.getString("temperature"))
    }

    private companion object {
        /**
         * Job ids for the periodic and the expedited refresh, used to look up and start those
         * jobs.
         */
        const val PERIODIC = 260019
        const val EXPEDITED = 260020
    }
}
