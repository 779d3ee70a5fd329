// Stand-in for the map search SDK's input-tips query: the keyword typed so far, and the city to
// look in ("" for anywhere).
package com.amap.api.services.help

class InputtipsQuery(internal val keyword: String, internal val city: String)
