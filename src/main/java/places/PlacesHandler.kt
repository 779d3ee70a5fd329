/*
 * Bridges a Flutter method channel to the AMap search SDK for three kinds of place lookup: keyword
 * tips, resolving a chosen place to coordinates and administrative fields, and reverse geocoding a
 * coordinate. Channel calls are handled on the main thread, which owns the pending map, the
 * configuration flag and the generation counter. SDK calls run on a two-thread pool and post their
 * outcome back to that thread. Each request is keyed by a caller-supplied requestId and answered
 * only through finishRequest, which removes it so that later completions are ignored. configure
 * must succeed before search, resolve or reverse is accepted, and close shuts the handler down
 * permanently.
 */
package places

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.ServiceSettings
import com.amap.api.services.geocoder.GeocodeQuery
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.poisearch.PoiSearch

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.Executors
import java.util.concurrent.Future

class PlacesHandler(context: Context) : MethodChannel.MethodCallHandler {
  private val appContext = context.applicationContext
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Two workers allow at most two SDK calls at once; later requests wait in the queue while their
   * timeout clock is already running.
   */
  private val executor = Executors.newFixedThreadPool(2)
  /**
   * Keyed by requestId and touched only on the main thread, so no locking is used; worker threads
   * reach it only through posted runnables.
   */
  private val pending = mutableMapOf<String, PendingRequest>()
  private var configured = false
  private var closed = false
  /**
   * Bumped by cancelAll; each request records the value current at its start, and finishRequest
   * drops worker or timeout completions that carry an older value.
   */
  private var generation = 0

  /**
   * Carries a channel error code from the lookup helpers to the worker's catch block, which
   * forwards it unchanged.
   */
  class PlaceException(val code: String) : Exception()

  private class PendingRequest(
    val result: MethodChannel.Result,
    val generation: Int,
  ) {
    var future: Future<*>? = null
    var timeoutTask: Runnable? = null
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // Re-posting to the main thread keeps every state change on one thread.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post { onMethodCall(call, result) }
      return
    }
    if (closed) {
      result.error("CANCELLED", "地点请求已取消", null)
      return
    }
    if (call.method == "configure") {
      // Only a literal true counts; a missing or non-boolean value is a refusal, which also drops
      // the configuration and cancels everything in flight.
      if (getArgument(call, "privacyAccepted") != true) {
        configured = false
        cancelAll()
        result.error("PRIVACY_DENIED", "请先同意隐私协议", null)
        return
      }
      val apiKey = getStringArgument(call, "apiKey")
      if (apiKey.isEmpty()) {
        configured = false
        cancelAll()
        result.error("MISSING_API_KEY", "缺少高德配置", null)
        return
      }
      try {
        // Even a successful reconfiguration cancels all in-flight requests, so no result computed
        // under the old key is delivered.
        cancelAll()
        ServiceSettings.updatePrivacyShow(appContext, true, true)
        ServiceSettings.updatePrivacyAgree(appContext, true)
        ServiceSettings.getInstance().apply {
          setApiKey(apiKey)
          // The 15-second SDK connect and read timeouts sit below the 20-second request timeout
          // set for each request.
          setConnectionTimeOut(15000)
          setSoTimeOut(15000)
          setProtocol(ServiceSettings.HTTPS)
        }
        configured = true
        result.success(null)
      } catch (error: Exception) {
        configured = false
        result.error("SDK_ERROR", "高德配置失败", errorToMap(error))
      }
      return
    }
    // getStringArgument trims, so an id made only of whitespace is rejected here.
    val requestId = getStringArgument(call, "requestId")
    if (requestId.isEmpty()) {
      result.error("INVALID_ARGUMENT", "requestId不能为空", null)
      return
    }
    if (call.method == "cancel") {
      // Cancel answers success even for an unknown or already finished id; with no expected
      // request, whatever entry is stored is ended.
      finishRequest(requestId, errorCode = "CANCELLED")
      result.success(null)
      return
    }
    // The checks run in a fixed order: unknown method, busy id, bad arguments, then configuration.
    // An unconfigured handler therefore still reports malformed calls as INVALID_ARGUMENT.
    if (call.method !in listOf("search", "resolve", "reverse")) {
      result.notImplemented()
      return
    }
    // An id can be reused only after its earlier request has finished and left the map.
    if (pending.containsKey(requestId)) {
      result.error("INVALID_ARGUMENT", "requestId正在使用", null)
      return
    }
    if (!isValidCall(call)) {
      result.error("INVALID_ARGUMENT", "地点参数无效", null)
      return
    }
    if (!configured) {
      result.error("MISSING_API_KEY", "缺少高德配置", null)
      return
    }
    val request = PendingRequest(result, generation)
    pending[requestId] = request
    // The timeout captures this exact request object, so if the id is reused later it cannot end
    // the newer request.
    val timeout = Runnable { finishRequest(requestId, request, errorCode = "TIMEOUT") }
    request.timeoutTask = timeout
    // The timeout is posted before submit, so time spent waiting for a free worker counts toward
    // the 20 seconds.
    mainHandler.postDelayed(timeout, 20_000)
    request.future = executor.submit {
      try {
        val data = when (call.method) {
          "search" -> searchTips(getStringArgument(call, "query"))
          "resolve" -> resolvePoi(call)
          else -> reverseGeocode(call)
        }
        // If the request already timed out or was cancelled, finishRequest finds no matching entry
        // and drops this result.
        mainHandler.post { finishRequest(requestId, request, value = data) }
      } catch (error: Exception) {
        // These SDK error codes are reported to the caller as timeouts.
        val code =
          when {
            error is PlaceException -> error.code
            error is AMapException &&
              error.errorCode in listOf(
                AMapException.CODE_AMAP_CLIENT_SOCKET_TIMEOUT_EXCEPTION,
                AMapException.CODE_AMAP_ENGINE_CONNECT_TIMEOUT,
                AMapException.CODE_AMAP_ENGINE_RETURN_TIMEOUT,
              ) -> "TIMEOUT"
            else -> "SDK_ERROR"
          }
        val payload = errorToMap(error)
        mainHandler.post { finishRequest(requestId, request, errorCode = code, errorData = payload) }
      }
    }
  }

  /**
   * Repeated calls do nothing after the first. Afterwards every incoming call is answered
   * CANCELLED, and shutdownNow interrupts the workers and discards queued tasks.
   */
  fun close() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post { close() }
      return
    }
    if (closed) return
    closed = true
    configured = false
    cancelAll()
    executor.shutdownNow()
  }

  private fun cancelAll() {
    // The keys are copied first because finishRequest removes entries from the map being iterated.
    pending.keys.toList().forEach { finishRequest(it, errorCode = "CANCELLED") }
    generation += 1
  }

  /**
   * Removes the request, cancels its timeout and answers the channel. Worker results and timeouts
   * pass expected, which makes the call a no-op unless the map still holds that same object from
   * the current generation.
   */
  private fun finishRequest(
    requestId: String,
    expected: PendingRequest? = null,
    value: Any? = null,
    errorCode: String? = null,
    errorData: Any? = null,
  ) {
    val request = pending[requestId]
    // Ignore completions for a replaced request or one from an earlier generation.
    if (request == null || (expected != null && (request !== expected || request.generation != generation))) {
      return
    }
    pending.remove(requestId)
    // Stops the timeout from firing later for a request that has already been answered.
    request.timeoutTask?.let(mainHandler::removeCallbacks)
    if (errorCode != null) {
      // Interrupts an SDK call that is still running; a task that has already finished is
      // unaffected.
      request.future?.cancel(true)
      // TIMEOUT, CANCELLED and INVALID_ARGUMENT each get their own message; any other code, such
      // as SDK_ERROR or PLACE_UNAVAILABLE, gets the generic failure text.
      request.result.error(
        errorCode,
        if (errorCode == "TIMEOUT") "地点解析超时，请重试" else if (errorCode == "CANCELLED") "地点请求已取消" else if (errorCode == "INVALID_ARGUMENT") "地点行政范围不匹配" else "地点解析失败，请重试",
        errorData,
      )
    } else {
      request.result.success(value)
    }
  }

  /**
   * Handles locationType 2 (a POI id) or otherwise a named area, which isValidCall allows only as
   * locationType 1; every failure is thrown as PlaceException.
   */
  private fun resolvePoi(call: MethodCall): Map<String, Any?> {
    if (getDoubleArgument(call, "locationType") == 2.0) {
      val poiId = getStringArgument(call, "poiId")
      // If the id lookup returns null, the caller's own name, adcode and coordinates are checked
      // by reverse geocoding instead.
      val poi = PoiSearch(appContext, PoiSearch.Query("", "")).searchPOIId(poiId)
      if (poi == null) {
        return reverseGeocodeAtLocation(
          poiId,
          getStringArgument(call, "name"),
          getStringArgument(call, "adcode"),
          getDoubleArgument(call, "lon"),
          getDoubleArgument(call, "lat"),
          getDoubleArgument(call, "coordType"),
        )
      }
      val point = poi.latLonPoint ?: throw PlaceException("SDK_ERROR")
      // A lookup that returns a different id is treated as a mismatch.
      if (poi.poiId != poiId) {
        throw PlaceException("INVALID_ARGUMENT")
      }
      if (!poi.snippet.isNullOrBlank()) {
        return buildResult(poi.provinceName, poi.cityName, poi.adName, poi.adCode, poi.title, poi.snippet, point.longitude, point.latitude, 1, poi.poiId)
      }
      // Without an address, fall back to reverse geocoding the POI's own location.
      return reverseGeocodeAtLocation(poiId, poi.title.orEmpty(), poi.adCode.orEmpty(), point.longitude, point.latitude, 1.0)
    }
    val province = getStringArgument(call, "province")
    val city = getStringArgument(call, "city")
    val district = getStringArgument(call, "district")
    val name = getStringArgument(call, "name")
    val adcode = getStringArgument(call, "adcode")
    // Province, city and name are joined with duplicates dropped, so province P, city P and name N
    // give the query PN, searched within city P.
    val result =
      GeocodeSearch(appContext).getFromLocationName(
        GeocodeQuery(listOf(province, city, name).distinct().joinToString(""), city),
      ) ?: emptyList()
    // A municipality may come back at province level, so that level is also accepted for one when
    // no district was requested.
    val municipal = province == city && city in listOf("北京市", "上海市", "天津市", "重庆市")
    // A candidate must match province, normalized city and, if given, adcode. With no district it
    // must be city-level and have no district; otherwise it must be district-level, matching
    // directly or after stripAdminSuffix.
    val matches = result.filter { address ->
      address.province == province &&
        normalizeCity(address.province, address.city) == city &&
        (adcode.isEmpty() || address.adcode == adcode) &&
        (
          if (district.isEmpty()) {
            (address.level == "市" || (municipal && address.level == "省")) &&
              address.district.isNullOrEmpty()
          } else {
            address.level == "区县" &&
              (address.district == district || stripAdminSuffix(address.district) == district)
          }
        )
    }
    // No match and several ambiguous matches are both reported as INVALID_ARGUMENT.
    if (matches.size != 1) throw PlaceException("INVALID_ARGUMENT")
    val address = matches.single()
    val point = address.latLonPoint ?: throw PlaceException("SDK_ERROR")
    // poiId stays null, so buildResult marks the result as locationType 1.
    return buildResult(
      address.province,
      address.city,
      address.district,
      address.adcode,
      if (district.isEmpty()) normalizeCity(address.province, address.city) else address.district,
      address.formatAddress,
      point.longitude,
      point.latitude,
      1,
      null,
    )
  }

  /**
   * Confirms that a POI's coordinates fall in its expected area. Only in-range coordinates with
   * coordType 1, plus a non-blank name and adcode, are accepted; anything else is
   * PLACE_UNAVAILABLE.
   */
  private fun reverseGeocodeAtLocation(
    poiId: String,
    name: String,
    adcode: String,
    lon: Double?,
    lat: Double?,
    coordType: Double?,
  ): Map<String, Any?> {
    // An abs value above MAX_VALUE catches infinities, and NaN fails the range checks.
    if (lon == null || lat == null || Math.abs(lon) > Double.MAX_VALUE || Math.abs(lat) > Double.MAX_VALUE || lon !in -180.0..180.0 || lat !in -90.0..90.0 ||
      coordType != 1.0 || name.isBlank() || adcode.isBlank()
    ) {
      throw PlaceException("PLACE_UNAVAILABLE")
    }
    val address =
      GeocodeSearch(appContext).getFromLocation(
        RegeocodeQuery(LatLonPoint(lat, lon), 200f, "autonavi"),
      ) ?: throw PlaceException("SDK_ERROR")
    // The reverse-geocoded area code must equal the expected adcode exactly.
    if (address.adCode != adcode) {
      throw PlaceException("INVALID_ARGUMENT")
    }
    return buildResult(
      address.province,
      address.city,
      address.district,
      address.adCode,
      name,
      address.formatAddress,
      lon,
      lat,
      1,
      poiId,
    )
  }

  private fun reverseGeocode(call: MethodCall): Map<String, Any?> {
    // These assertions hold because isValidCall checked lon, lat and coordType before the request
    // was queued.
    val lon = getDoubleArgument(call, "lon")!!
    val lat = getDoubleArgument(call, "lat")!!
    val coordType = getDoubleArgument(call, "coordType")!!.toInt()
    val result =
      GeocodeSearch(appContext).getFromLocation(
        RegeocodeQuery(LatLonPoint(lat, lon), 200f, if (coordType == 2) "gps" else "autonavi"),
      ) ?: throw PlaceException("SDK_ERROR")
    return buildResult(
      result.province,
      result.city,
      result.district,
      result.adCode,
      result.district?.takeUnless { it.isBlank() } ?: normalizeCity(result.province, result.city),
      result.formatAddress,
      lon,
      lat,
      coordType,
    )
  }

  /**
   * Asks for suggestions with no city restriction; a null SDK list becomes empty, and a tip with
   * no coordinate gets a null point.
   */
  private fun searchTips(keyword: String): List<Map<String, Any?>> =
    Inputtips(appContext, InputtipsQuery(keyword, "")).requestInputtips().orEmpty().map { tip ->
      mapOf(
        "name" to tip.name,
        "poiId" to tip.poiID,
        "adcode" to tip.adcode,
        "address" to tip.address,
        "district" to tip.district,
        "type" to tip.typeCode,
        "point" to tip.point?.let {
          mapOf(
            "lon" to it.longitude,
            "lat" to it.latitude,
            "coordType" to 1,
          )
        },
      )
    }

  /**
   * Validates one place and packs it into the map sent over the channel. A missing province, city,
   * adcode or name, or an out-of-range coordinate, throws SDK_ERROR.
   */
  private fun buildResult(
    province: String?,
    city: String?,
    district: String?,
    adcode: String?,
    name: String?,
    address: String?,
    lon: Double,
    lat: Double,
    coordType: Int,
    poiId: String? = null,
  ): Map<String, Any?> {
    val normalizedCity = normalizeCity(province, city)
    // A poiId makes the result locationType 2.
    val locationType = if (poiId == null) 1 else 2
    // These two cities are reported without a district.
    val noDistrict = poiId != null && province == "广东省" && (normalizedCity == "东莞市" && adcode == "441900" || normalizedCity == "中山市" && adcode == "442000")
    // For those POIs any district the SDK reports is discarded.
    val finalDistrict = if (noDistrict) "" else district.orEmpty()
    if (
      province.isNullOrBlank() ||
        normalizedCity.isBlank() ||
        adcode.isNullOrBlank() ||
        name.isNullOrBlank() ||
        Math.abs(lon) > Double.MAX_VALUE || Math.abs(lat) > Double.MAX_VALUE ||
        lon !in -180.0..180.0 || lat !in -90.0..90.0
    ) {
      throw PlaceException("SDK_ERROR")
    }
    // POI results also need a non-blank id and address, plus a district unless noDistrict applies.
    if (poiId != null && (poiId.isBlank() || address.isNullOrBlank() || !noDistrict && finalDistrict.isBlank())) {
      throw PlaceException("SDK_ERROR")
    }
    return mapOf(
      "locationType" to locationType, "province" to province, "city" to normalizedCity, "district" to finalDistrict,
      "adcode" to adcode, "name" to name, "address" to address.orEmpty(), "noDistrict" to noDistrict,
      "poiId" to poiId, "lon" to lon, "lat" to lat, "coordType" to coordType,
    )
  }

  private fun getArgument(call: MethodCall, key: String): Any? {
    // If the arguments are not a map, every lookup returns null.
    return (call.arguments as? Map<*, *>)?.get(key)
  }

  private fun getStringArgument(call: MethodCall, key: String): String {
    // A missing or non-string value becomes an empty string, so callers test for emptiness rather
    // than null.
    return (getArgument(call, key) as? String)?.trim().orEmpty()
  }

  private fun getDoubleArgument(call: MethodCall, key: String): Double? {
    // Any numeric type is widened, so an integer 2 from the channel compares equal to 2.0.
    return (getArgument(call, key) as? Number)?.toDouble()
  }

  /**
   * Checks only the shape of the arguments, not whether the place exists.
   */
  private fun isValidCall(call: MethodCall): Boolean = when (call.method) {
    "search" -> getStringArgument(call, "query").isNotEmpty()
    "reverse" -> {
      val lon = getDoubleArgument(call, "lon")
      val lat = getDoubleArgument(call, "lat")
      val coordType = getDoubleArgument(call, "coordType")
      lon != null && lat != null && coordType != null &&
        Math.abs(lon) <= Double.MAX_VALUE && Math.abs(lat) <= Double.MAX_VALUE &&
        lon in -180.0..180.0 && lat in -90.0..90.0 &&
        (coordType == 1.0 || coordType == 2.0)
    }
    "resolve" -> when (getDoubleArgument(call, "locationType")) {
      1.0 -> listOf("province", "city", "name").all { getStringArgument(call, it).isNotEmpty() }
      2.0 -> getStringArgument(call, "poiId").isNotEmpty()
      else -> false
    }
    else -> false
  }

  private fun normalizeCity(province: String?, city: String?): String =
    if (city.isNullOrBlank()) {
      // A blank city falls back to the province only for the four listed municipalities; otherwise
      // the result is empty, which buildResult rejects.
      if (province in listOf("北京市", "上海市", "天津市", "重庆市")) province.orEmpty() else ""
    } else {
      city
    }

  private fun stripAdminSuffix(value: String?): String =
    value.orEmpty().let { v -> listOf("区", "县", "市").firstOrNull(v::endsWith)?.let(v::removeSuffix) ?: v }

  private fun errorToMap(error: Exception): Map<String, Any>? =
    (error as? AMapException)?.let { mapOf("sdkCode" to it.errorCode) }
}
