// Stand-in for the map search SDK's reverse geocoding query: the point, the radius in metres around
// it, and the point's coordinate system ("gps" or "autonavi").
package com.amap.api.services.geocoder

import com.amap.api.services.core.LatLonPoint

class RegeocodeQuery(internal val point: LatLonPoint, internal val radius: Float, internal val latLonType: String)
