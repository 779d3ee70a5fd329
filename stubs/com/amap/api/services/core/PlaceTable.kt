// Stand-in for the map search SDK's server: the table of places shipped beside it
// (stubs/places/areas.tsv and pois.tsv) that the geocoding, input-tips and POI stand-ins query. Each
// request is first checked, as the SDK checks it, against the privacy flags, the key and the
// timeouts in ServiceSettings.
package com.amap.api.services.core

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** An administrative area: level "省", "市" or "区县"; a municipality's rows have a blank city. */
internal class Area(
    val adcode: String,
    val level: String,
    val province: String,
    val city: String,
    val district: String,
    val lat: Double,
    val lon: Double,
) {
    /** Its names from the province down, blanks and repeats left out. */
    val chain = listOf(province, city, district).filter { it.isNotEmpty() }.distinct()
    val address = chain.joinToString("")

    /**
     * Whether [text] names this area: each name of the chain, in full or without its one
     * trailing 省, 市, 区 or 县, may open what is left of the text; the area's own name must,
     * and nothing may be left after it.
     */
    fun isNamedBy(text: String): Boolean {
        var rest = text.trim()
        chain.forEachIndexed { i, name ->
            val short = if (name.length > 2 && name.last() in "省市区县") name.dropLast(1) else name
            val form = listOf(name, short).firstOrNull { rest.startsWith(it) }
            if (form != null) rest = rest.removePrefix(form) else if (i == chain.lastIndex) return false
        }
        return rest.isEmpty()
    }

    /** Whether the area lies in [city] (a city, or a municipality's name); "" means anywhere. */
    fun isIn(city: String) = city.isEmpty() || city == this.city || city == province
}

/** A point of interest; looking up one of its former ids gives it under its current [id]. */
internal class Poi(
    val id: String,
    val formerIds: List<String>,
    val name: String,
    val type: String,
    val address: String,
    val area: Area,
    val lat: Double,
    val lon: Double,
)

internal object PlaceTable {
    // The error code the SDK answers with while privacy is not settled.
    private const val PRIVACY_NOT_SETTLED = 555570

    // A point farther than this from every leaf area's centre lies outside the table.
    private const val MAX_DISTANCE_M = 50_000.0

    val areas: List<Area> by lazy {
        rows("areas.tsv").map { Area(it[0], it[1], it[2], it[3], it[4], it[5].toDouble(), it[6].toDouble()) }
    }

    val pois: List<Poi> by lazy {
        rows("pois.tsv").map { row ->
            val ids = row[0].split(',')
            Poi(ids[0], ids.drop(1), row[1], row[2], row[3], areas.single { it.adcode == row[4] }, row[5].toDouble(), row[6].toDouble())
        }
    }

    /** Areas with no other area under them: districts, and cities the table holds no district of. */
    private val leaves: List<Area> by lazy {
        areas.filter { area -> areas.none { it.chain.size > area.chain.size && it.chain.take(area.chain.size) == area.chain } }
    }

    /**
     * Runs [work] as one request: refused without privacy consent or key; opening the table stands
     * for connecting, the work for reading the answer, each held to its timeout from ServiceSettings.
     */
    fun <T> request(work: PlaceTable.() -> T): T {
        val settings = ServiceSettings.getInstance()
        if (!ServiceSettings.privacyShown || !ServiceSettings.privacyAgreed) throw AMapException(PRIVACY_NOT_SETTLED)
        if (settings.apiKey.isBlank()) throw AMapException(AMapException.CODE_AMAP_INVALID_USER_KEY)
        val connecting = System.nanoTime()
        areas
        pois
        if (System.nanoTime() - connecting >= settings.connectTimeout * 1_000_000L) throw AMapException(AMapException.CODE_AMAP_CLIENT_SOCKET_TIMEOUT_EXCEPTION)
        val reading = System.nanoTime()
        val answer = work()
        if (System.nanoTime() - reading >= settings.readTimeout * 1_000_000L) throw AMapException(AMapException.CODE_AMAP_ENGINE_RETURN_TIMEOUT)
        return answer
    }

    /** The leaf area whose centre is nearest the point, or null when none lies within reach. */
    fun areaAt(lat: Double, lon: Double): Area? =
        leaves.map { it to distance(lat, lon, it.lat, it.lon) }
            .filter { it.second <= MAX_DISTANCE_M }
            .minByOrNull { it.second }?.first

    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val rad = Math.PI / 180
        val h = sin((lat2 - lat1) * rad / 2).pow(2) + cos(lat1 * rad) * cos(lat2 * rad) * sin((lon2 - lon1) * rad / 2).pow(2)
        return 2 * 6_371_000.0 * asin(sqrt(h))
    }

    /** The rows of a tab-separated table under places/, its header line left out. */
    private fun rows(file: String): List<List<String>> =
        PlaceTable::class.java.getResourceAsStream("/places/$file")!!.bufferedReader().useLines { lines ->
            lines.drop(1).filter { it.isNotBlank() }.map { it.split('\t') }.toList()
        }
}
