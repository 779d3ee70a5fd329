/*
 * Decides whether a stored snapshot's weather may be kept: identity flags, access revision, place
 * fields and coordinates must all match the request, and the weather must still be unexpired.
 */
package app.weather.widget

import org.json.JSONObject

internal fun isSnapshotReusable(
    snapshot: JSONObject,
    requestPlace: JSONObject?,
    accessRevision: Long,
    member: Boolean,
    nowMillis: Long,
): Boolean {
    val storedPlace = snapshot.optJSONObject("place") ?: return false
    if (requestPlace == null) return false
    if (
        !snapshot.optBoolean("identityValid") ||
        snapshot.optBoolean("member") != member ||
        snapshot.optLong("accessRevision", -1) != accessRevision
    ) {
        return false
    }
    for (field in listOf("name", "city", "district", "adcode", "cityAdcode")) {
        if (storedPlace.optString(field) != requestPlace.optString(field)) return false
    }
    // optDouble gives NaN for a missing coordinate, and NaN never equals itself, so a place
    // without coordinates never matches.
    if (
        storedPlace.optDouble("longitude") != requestPlace.optDouble("longitude") ||
        storedPlace.optDouble("latitude") != requestPlace.optDouble("latitude") ||
        storedPlace.optInt("coordType", -1) != requestPlace.optInt("coordType", -1)
    ) {
        return false
    }
    // Missing weather or expiresAt reads as 0, and an expiry equal to nowMillis is also rejected.
    return (snapshot.optJSONObject("weather")?.optLong("expiresAt") ?: 0L) > nowMillis
}
