// Stand-in for the map search SDK's input tips: the points of interest in the stand-in's table
// (PlaceTable) whose name or address holds the keyword.
package com.amap.api.services.help

import android.content.Context
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PlaceTable
import com.amap.api.services.core.Poi

class Inputtips(context: Context, private val query: InputtipsQuery) {
    /** The tips, those whose name starts with the keyword first. */
    fun requestInputtips(): List<Tip> = PlaceTable.request {
        pois.filter { it.area.isIn(query.city) && (query.keyword in it.name || query.keyword in it.address) }
            .sortedBy { !it.name.startsWith(query.keyword) }
            .map(::Tip)
    }
}

/** One input tip: a point of interest, with its area's names as the district. */
class Tip internal constructor(private val poi: Poi) {
    val name: String get() = poi.name
    val poiID: String get() = poi.id
    val adcode: String get() = poi.area.adcode
    val address: String get() = poi.address
    val district: String get() = poi.area.address
    val typeCode: String get() = poi.type
    val point: LatLonPoint get() = LatLonPoint(poi.lat, poi.lon)
}
