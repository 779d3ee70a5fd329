// Stand-in for the map search SDK's point of interest, as the POI search stand-in finds it by id.
package com.amap.api.services.core

class PoiItem internal constructor(private val poi: Poi) {
    val latLonPoint: LatLonPoint get() = LatLonPoint(poi.lat, poi.lon)
    val poiId: String get() = poi.id
    val provinceName: String get() = poi.area.province
    val cityName: String get() = poi.area.city
    val adName: String get() = poi.area.district
    val adCode: String get() = poi.area.adcode
    val title: String get() = poi.name
    val snippet: String get() = poi.address
}
