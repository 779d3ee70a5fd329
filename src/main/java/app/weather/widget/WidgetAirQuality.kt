/*
 * Holds one air-quality reading for the widget and maps its index to a band, a colour and a label.
 * parse turns a JSON object into a reading, or null when a type or source rule fails. describe
 * formats the reading's source line, showing the observation time in UTC+8.
 */
package app.weather.widget

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

data class WidgetAirQuality(
    val index: Int,
    val city: String,
    val observedAt: Long,
    val stale: Boolean
) {
    // AQI band: 0..50, 51..100, 101..150, 151..200, 201..300, above 300
    val level: Int
        get() = when {
            index <= 50 -> 0
            index <= 100 -> 1
            index <= 150 -> 2
            index <= 200 -> 3
            index <= 300 -> 4
            else -> 5
        }

    /**
     * Colours are indexed by level, so the array needs one entry for each of the six bands; toInt
     * keeps the low 32 bits, which hold the ARGB value.
     */
    val aqiColor: Int
        get() = longArrayOf(
            0xFF24C683,
            0xFFFED722,
            0xFFFFAF23,
            0xFFFF4E3D,
            0xFFAA46A0,
            0xFF7E0023
        )[level].toInt()

    /**
     * Labels follow the same band order as the colours.
     */
    val aqiLabel: String
        get() = arrayOf(
            "优",
            "良",
            "轻度",
            "中度",
            "重度",
            "严重"
        )[level]

    fun describe(): String {
        // Locale.ROOT keeps the digits fixed, and the zone is pinned to GMT+08:00, so the stamp
        // does not follow the device zone.
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).run {
            timeZone = TimeZone.getTimeZone("GMT+08:00")
            format(Date(observedAt))
        }
        val staleSuffix = if (stale) "（旧值）" else ""
        return "IQAir · $city 城市级 · $stamp 观测$staleSuffix"
    }

    companion object {
        fun parse(air: JSONObject?, now: Long = System.currentTimeMillis()): WidgetAirQuality? {
            if (air == null) {
                return null
            }
            // aqiCn must already be an Int, so a Long, a Double or a numeric string is rejected.
            val value = air.opt("aqiCn") as? Int ?: return null
            // observedAt accepts an Int, a Long or an all-digit string. "-5" fails the regex, and
            // a digit string too large for a Long fails toLongOrNull; both give null.
            val observedAt = when (val raw = air.opt("observedAt")) {
                is Int -> raw.toLong()
                is Long -> raw
                is String -> raw.takeIf { it.matches(Regex("[0-9]+")) }?.toLongOrNull()
                else -> null
            } ?: return null
            val stale = air.opt("stale") as? Boolean ?: return null
            // The city is trimmed before the check, so a whitespace-only name is rejected.
            val city = (air.opt("city") as? String ?: return null).trim()
            if (city.isEmpty()) {
                return null
            }
            // Only city-level IQAir readings not from the future are accepted;
            // stale readings must be at most three hours old.
            if (
                air.optString("source") != "IQAir" ||
                air.opt("cityLevel") != true ||
                value < 0 ||
                observedAt < 0L ||
                observedAt > now ||
                (stale && now - observedAt > 3L * 60L * 60L * 1000L)
            ) {
                // For example, a stale reading 3 h 1 min old (10,860,000 ms) is dropped, since the
                // limit is 10,800,000 ms; a reading that is not stale has no age limit.
                return null
            }
            return WidgetAirQuality(value, city, observedAt, stale)
        }
    }
}
