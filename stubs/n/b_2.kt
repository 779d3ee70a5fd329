// Stand-in for the map search SDK's input-tips query (called as n.b_2): the keyword typed so far,
// and the city to look in ("" for anywhere).
package n

class b_2(internal val keyword: String, internal val city: String)
