/*
 * Unit checks for widget helpers that need no running engine. They cover the launcher checks on
 * option bundles and package versions, air-quality parsing and its text, the rule for reusing a
 * stored snapshot, and the day and night window. Times are epoch milliseconds, and the expected
 * clock texts show the helpers read them in UTC+8.
 */
package app.weather.widget

import android.os.Bundle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetLibraryTest {
    /**
     * One hour in milliseconds.
     */
    private val hour = 3_600_000L

    @Test
    fun launcherChecks() {
        // An empty bundle passes only without the picker hook; with the hook the boolean blur key
        // must be present, even if false, and a string value does not count.
        assertTrue(LauncherCompat.hasBlurOption(Bundle(), pickerHook = false))
        assertFalse(LauncherCompat.hasBlurOption(Bundle(), pickerHook = true))
        assertTrue(LauncherCompat.hasBlurOption(Bundle().apply { putBoolean("background_blur_enable", false) }, true))
        assertFalse(LauncherCompat.hasBlurOption(Bundle().apply { putString("background_blur_enable", "true") }, true))
        // Version 750062581 passes and 750062580 fails, and another package fails even at the
        // passing version.
        assertTrue(LauncherCompat.isMiuiLauncher("com.miui.home", 750062581L))
        assertFalse(LauncherCompat.isMiuiLauncher("com.miui.home", 750062580L))
        assertFalse(LauncherCompat.isMiuiLauncher("com.android.launcher", 750062581L))
    }

    @Test
    fun airQualityIsParsedAndDescribed() {
        val now = 10 * hour
        // Builds a reading from valid defaults, with any given pairs replacing them.
        fun air(vararg changes: Pair<String, Any?>) = JSONObject(
            mapOf(
                "aqiCn" to 101, "observedAt" to now - hour, "stale" to false, "city" to " 北京 ",
                "source" to "IQAir", "cityLevel" to true,
            ) + changes
        )
        // The city is trimmed, so the padded name with spaces is stored as 北京.
        val reading = WidgetAirQuality.parse(air(), now)!!
        assertEquals(WidgetAirQuality(101, "北京", now - hour, false), reading)
        // An AQI of 101 is labelled 轻度, while 301 is labelled 严重.
        assertEquals("轻度" to 0xFFFFAF23.toInt(), reading.aqiLabel to reading.aqiColor)
        assertEquals("严重", WidgetAirQuality.parse(air("aqiCn" to 301), now)!!.aqiLabel)
        // Observed at 09:00 UTC (now minus an hour) and shown as 17:00, which is that instant in
        // UTC+8.
        assertEquals("IQAir · 北京 城市级 · 1970-01-01 17:00 观测", reading.describe())
        assertEquals(
            "IQAir · 北京 城市级 · 1970-01-01 15:00 观测（旧值）",
            WidgetAirQuality.parse(air("stale" to true, "observedAt" to (now - 3 * hour).toString()), now)!!.describe(),
        )
        // Wrong types, a negative AQI, a future or negative time, string booleans, a blank city
        // and another source each make parse return null.
        for (bad in listOf(
            "aqiCn" to 101.0, "aqiCn" to "101", "aqiCn" to -1, "observedAt" to now + 1, "observedAt" to "-5",
            "stale" to "false", "city" to "  ", "source" to "other", "cityLevel" to "true",
        )) assertNull(bad.toString(), WidgetAirQuality.parse(air(bad), now))
        // One millisecond past three hours old, the stale reading is refused.
        assertNull(WidgetAirQuality.parse(air("stale" to true, "observedAt" to now - 3 * hour - 1), now))
        assertNull(WidgetAirQuality.parse(null, now))
    }

    @Test
    fun snapshotIsReusableOnlyWhenEverythingMatches() {
        val place = JSONObject(mapOf("name" to "朝阳区", "adcode" to "110105", "longitude" to 116.4, "latitude" to 39.9, "coordType" to 1))
        val snapshot = JSONObject(
            mapOf("place" to place, "identityValid" to true, "member" to true, "accessRevision" to 2, "weather" to mapOf("expiresAt" to 1_000L))
        )
        fun reusable(
            stored: JSONObject = snapshot,
            request: JSONObject? = place,
            revision: Long = 2,
            member: Boolean = true,
            now: Long = 999,
        ) = isSnapshotReusable(stored, request, revision, member, now)
        assertTrue(reusable())
        // Expiry is exclusive: expiresAt 1000 is reusable at 999 but not at 1000.
        assertFalse(reusable(now = 1_000))
        assertFalse(reusable(revision = 3))
        assertFalse(reusable(member = false))
        assertFalse(reusable(request = null))
        assertFalse(reusable(request = JSONObject(place.toString()).put("adcode", "110108")))
        assertFalse(reusable(request = JSONObject(place.toString()).put("coordType", 2)))
        assertFalse(reusable(stored = JSONObject(snapshot.toString()).put("identityValid", false)))
        val noCoordinates = JSONObject(place.toString()).apply { remove("longitude") }
        // A place without longitude is not reusable, even when stored and requested places agree.
        assertFalse(reusable(stored = JSONObject(snapshot.toString()).put("place", noCoordinates), request = noCoordinates))
    }

    @Test
    fun daylightWindow() {
        val noon = 4 * hour // 12:00 in UTC+8
        assertFalse(WeatherWidgetDaylight.isNightAtTime(noon))
        assertTrue(WeatherWidgetDaylight.isNightAtTime(noon, fixedNight = true))
        // The window start is inclusive: noon is night for 12:01 to 18:00 and day for 12:00 to
        // 12:01.
        assertTrue(WeatherWidgetDaylight.isNightAtTime(noon, start = "12:01", end = "18:00"))
        assertFalse(WeatherWidgetDaylight.isNightAtTime(noon, start = "12:00", end = "12:01"))
        // An overnight or unreadable window falls back to 06:00-18:00.
        assertFalse(WeatherWidgetDaylight.isNightAtTime(noon, start = "18:00", end = "06:00"))
        // 18:00 counting as night shows that the 7:00 to 19:00 window is not used and that the
        // fallback's end is exclusive.
        assertTrue(WeatherWidgetDaylight.isNightAtTime(noon + 6 * hour, start = "7:00", end = "19:00"))
        assertFalse(WeatherWidgetDaylight.isNight("24:00"))
        // 7 × 60 + 30 = 450 minutes after midnight.
        assertEquals(450, WeatherWidgetDaylight.parseClockMinutes("07:30"))
    }
}
