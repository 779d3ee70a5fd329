// Stand-in for the map search SDK's point (latitude, longitude), as PlacesHandler builds and reads it.
package com.amap.api.services.core

class LatLonPoint(val latitude: Double, val longitude: Double)
