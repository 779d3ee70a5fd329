// Stand-in for the map search SDK's POI search, with its query: a point of interest looked up by
// id in the stand-in's table (PlaceTable).
package com.amap.api.services.poisearch

import android.content.Context
import com.amap.api.services.core.PlaceTable
import com.amap.api.services.core.PoiItem

class PoiSearch(context: Context, query: Query) {
    /** A keyword and a category; a lookup by id uses neither. */
    class Query(internal val keyword: String, internal val category: String)

    /** The POI with that id, or the one that now carries a former id of it; null when none. */
    fun searchPOIId(id: String): PoiItem? =
        PlaceTable.request { pois.firstOrNull { it.id == id || id in it.formerIds } }?.let(::PoiItem)
}
