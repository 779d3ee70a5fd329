// Stand-in for the map search SDK's input tips (called as n.a_2): the points of interest in the
// stand-in's table (k.PlaceTable) whose name or address holds the keyword.
package n

import android.content.Context
import com.amap.api.services.core.LatLonPoint
import k.PlaceTable
import k.Poi

class a_2(context: Context, private val query: b_2) {
    /** The tips, those whose name starts with the keyword first. */
    fun b(): List<TipMatch> = PlaceTable.request {
        pois.filter { it.area.isIn(query.city) && (query.keyword in it.name || query.keyword in it.address) }
            .sortedBy { !it.name.startsWith(query.keyword) }
            .map(::TipMatch)
    }
}

/** One input tip: a point of interest, with its area's names as the district. */
class TipMatch internal constructor(private val poi: Poi) {
    fun d(): String = poi.name
    fun e(): String = poi.id
    fun a(): String = poi.area.adcode
    fun b(): String = poi.address
    fun c(): String = poi.area.address
    fun g(): String = poi.type
    fun f(): LatLonPoint = LatLonPoint(poi.lat, poi.lon)
}
