// Stand-in for the map search SDK's geocoding search (called as m.c_2): places named by a text, and
// the administrative area at a point, both looked up in the stand-in's table (k.PlaceTable).
package m

import android.content.Context
import com.amap.api.services.core.LatLonPoint
import k.Area
import k.PlaceTable

class c_2(context: Context) {
    /** The areas in the query's city that its text names (see Area.isNamedBy). */
    fun c(query: a_2): List<AddressMatch> = PlaceTable.request {
        areas.filter { it.isIn(query.city) && it.isNamedBy(query.locationName) }.map(::AddressMatch)
    }

    /**
     * The area that holds the query's point, or null when the point lies outside the table. The
     * table's centres are far coarser than the few hundred metres between "gps" and "autonavi"
     * coordinates, and it holds no roads or POIs for the radius to bound, so both go unused.
     */
    fun a(query: d): AreaAtPoint? = PlaceTable.request { areaAt(query.point.b(), query.point.c()) }?.let(::AreaAtPoint)
}

/** An area a geocoding text names. */
class AddressMatch internal constructor(private val area: Area) {
    fun k(): String = area.province
    fun c(): String = area.city
    fun e(): String = area.district
    fun a(): String = area.adcode
    fun h(): String = area.level
    fun f(): String = area.address
    fun g(): LatLonPoint = LatLonPoint(area.lat, area.lon)
}

/** The area found at a point. */
class AreaAtPoint internal constructor(private val area: Area) {
    fun n(): String = area.province
    fun e(): String = area.city
    fun j(): String = area.district
    fun a(): String = area.adcode
    fun k(): String = area.address
}
