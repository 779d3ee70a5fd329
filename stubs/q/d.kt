// Stand-in for the map search SDK's POI search (called as q.d, with its query q.d.c_2): a point of
// interest looked up by id in the stand-in's table (k.PlaceTable).
package q

import android.content.Context
import com.amap.api.services.core.LatLonPoint
import k.PlaceTable
import k.Poi

class d(context: Context, query: c_2) {
    /** A keyword and a category; a lookup by id uses neither. */
    class c_2(internal val keyword: String, internal val category: String)

    /** The POI with that id, or the one that now carries a former id of it; null when none. */
    fun g(id: String): PoiMatch? =
        PlaceTable.request { pois.firstOrNull { it.id == id || id in it.formerIds } }?.let(::PoiMatch)
}

/** A point of interest found by id. */
class PoiMatch internal constructor(private val poi: Poi) {
    fun g(): LatLonPoint = LatLonPoint(poi.lat, poi.lon)
    fun i(): String = poi.id
    fun l(): String = poi.area.province
    fun e(): String = poi.area.city
    fun b(): String = poi.area.district
    fun a(): String = poi.area.adcode
    fun o(): String = poi.name
    fun m(): String = poi.address
}
