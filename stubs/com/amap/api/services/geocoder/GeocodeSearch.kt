// Stand-in for the map search SDK's geocoding search: places named by a text, and the
// administrative area at a point, both looked up in the stand-in's table (PlaceTable).
package com.amap.api.services.geocoder

import android.content.Context
import com.amap.api.services.core.Area
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PlaceTable

class GeocodeSearch(context: Context) {
    /** The areas in the query's city that its text names (see Area.isNamedBy). */
    fun getFromLocationName(query: GeocodeQuery): List<GeocodeAddress> = PlaceTable.request {
        areas.filter { it.isIn(query.city) && it.isNamedBy(query.locationName) }.map(::GeocodeAddress)
    }

    /**
     * The area that holds the query's point, or null when the point lies outside the table. The
     * table's centres are far coarser than the few hundred metres between "gps" and "autonavi"
     * coordinates, and it holds no roads or POIs for the radius to bound, so both go unused.
     */
    fun getFromLocation(query: RegeocodeQuery): RegeocodeAddress? =
        PlaceTable.request { areaAt(query.point.latitude, query.point.longitude) }?.let(::RegeocodeAddress)
}

/** An area a geocoding text names. */
class GeocodeAddress internal constructor(private val area: Area) {
    val province: String get() = area.province
    val city: String get() = area.city
    val district: String get() = area.district
    val adcode: String get() = area.adcode
    val level: String get() = area.level
    val formatAddress: String get() = area.address
    val latLonPoint: LatLonPoint get() = LatLonPoint(area.lat, area.lon)
}

/** The area found at a point. */
class RegeocodeAddress internal constructor(private val area: Area) {
    val province: String get() = area.province
    val city: String get() = area.city
    val district: String get() = area.district
    val adCode: String get() = area.adcode
    val formatAddress: String get() = area.address
}
