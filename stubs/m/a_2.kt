// Stand-in for the map search SDK's geocoding query (called as m.a_2): the text naming a place,
// and the city to look in ("" for anywhere).
package m

class a_2(internal val locationName: String, internal val city: String)
