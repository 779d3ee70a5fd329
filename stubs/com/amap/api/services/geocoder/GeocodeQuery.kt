// Stand-in for the map search SDK's geocoding query: the text naming a place, and the city to look
// in ("" for anywhere).
package com.amap.api.services.geocoder

class GeocodeQuery(internal val locationName: String, internal val city: String)
