/*
 * Decides whether a time of day is night. isNightAtTime turns epoch milliseconds into an HH:mm
 * string in the GMT+08:00 zone and passes it to isNight, which compares its minute count with a
 * dawn–dusk window read by parseClockMinutes.
 */
package app.weather.widget

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * 根据给定时刻判断是否落在白天时段（默认 06:00–18:00）之外，即是否为夜间；无法解析的时刻按白天处理。
 */
internal object WeatherWidgetDaylight {
    fun isNight(clock: String, start: String? = null, end: String? = null): Boolean {
        // A clock that cannot be parsed counts as day, so it yields false.
        val minute = parseClockMinutes(clock) ?: return false
        val startMinute = parseClockMinutes(start)
        val endMinute = parseClockMinutes(end)
        // A custom window applies only when both bounds parse and start is strictly earlier than
        // end; a window such as "20:00" to "05:00" falls back to 06:00–18:00 (360 to 1080
        // minutes).
        val validRange = startMinute != null && endMinute != null && startMinute < endMinute
        val dawn = if (validRange) startMinute!! else (6 * 60)
        val dusk = if (validRange) endMinute!! else (18 * 60)
        // Dawn is inclusive and dusk exclusive, so with the defaults 06:00 is day and 18:00 is
        // night.
        return minute < dawn || minute >= dusk
    }

    @JvmStatic
    fun parseClockMinutes(clock: String?): Int? {
        // The whole string must be a two-digit hour 00–23 and a two-digit minute, so "7:30" or
        // "24:00" give null.
        val matches = Regex("""(?:[01]\d|2[0-3]):[0-5]\d""").matches(clock ?: return null)
        if (!matches) return null
        val (hour, minute) = clock.split(':').map { it.toInt() }
        return hour * 60 + minute
    }

    fun isNightAtTime(
        epochMillis: Long,
        fixedNight: Boolean? = null,
        start: String? = null,
        end: String? = null
    ): Boolean {
        // A non-null fixedNight overrides the clock and any window.
        if (fixedNight != null) return fixedNight
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00")).apply {
            timeInMillis = epochMillis
        }
        return isNight(
            "%02d:%02d".format(Locale.ROOT, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)),
            start,
            end
        )
    }
}
