// Stand-in for the map search SDK's reverse geocoding query (called as m.d): the point, the radius
// in metres around it, and the point's coordinate system ("gps" or "autonavi").
package m

import com.amap.api.services.core.LatLonPoint

class d(internal val point: LatLonPoint, internal val radius: Float, internal val latLonType: String)
