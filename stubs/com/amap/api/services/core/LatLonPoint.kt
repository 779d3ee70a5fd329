// Stand-in for the map search SDK's point (latitude, longitude), as PlacesHandler builds and reads it.
package com.amap.api.services.core

class LatLonPoint(private val latitude: Double, private val longitude: Double) {
    /** The latitude. */
    fun b(): Double = latitude

    /** The longitude. */
    fun c(): Double = longitude
}
