/*
 * Exercises the places method channel through a real MainActivity. Each test sets up a fresh
 * activity, sends calls with generated request ids and polls the main looper until the worker's
 * reply arrives. The assertions pin down configure's privacy and key rules, request id checks,
 * argument validation, resolving by names and by POI id, reverse geocoding, cancellation and SDK
 * timeouts, with the exact place maps the handler is expected to return. Calls made with send
 * return at once, which lets a test cancel or reconfigure while a request is still pending.
 */
package places

import android.os.Looper
import com.amap.api.services.core.ServiceSettings
import com.elvivan.lytq.tq.acts.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlacesHandlerTest {
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var messenger: BinaryMessenger
    /**
     * Counter behind the default request ids r0, r1 and so on.
     */
    private var next = 0

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        messenger = activity.get().flutterEngine!!.dartExecutor.binaryMessenger
    }

    /**
     * The generated requestId comes first in the map, so a requestId among the given pairs
     * replaces it.
     */
    private fun send(method: String, vararg args: Pair<String, Any?>) =
        messenger.send(MainActivity.PLACES_CHANNEL, method, mapOf("requestId" to "r${next++}", *args))

    /** Waits for the reply that the worker posts to the main looper. */
    private fun await(reply: BinaryMessenger.Reply): BinaryMessenger.Reply {
        // A five second limit, so a missing reply shows as a failed assertion rather than a hang.
        val until = System.currentTimeMillis() + 5000
        while (!reply.replied && System.currentTimeMillis() < until) {
            Thread.sleep(2)
            // The worker posts its reply to the main thread, so the looper must be idled for the
            // reply to arrive.
            shadowOf(Looper.getMainLooper()).idle()
        }
        return reply
    }

    private fun call(method: String, vararg args: Pair<String, Any?>) = await(send(method, *args))

    /**
     * Accepts privacy and sets a key; later pairs can override either.
     */
    private fun configure(vararg args: Pair<String, Any?>) =
        call("configure", "privacyAccepted" to true, "apiKey" to "key", *args)

    /**
     * Builds the full place map the handler answers with, so each expected answer states every
     * field.
     */
    private fun place(
        locationType: Int, province: String, city: String, district: String, adcode: String, name: String,
        address: String, noDistrict: Boolean, poiId: String?, lon: Double, lat: Double, coordType: Int,
    ) = mapOf(
        "locationType" to locationType, "province" to province, "city" to city, "district" to district,
        "adcode" to adcode, "name" to name, "address" to address, "noDistrict" to noDistrict,
        "poiId" to poiId, "lon" to lon, "lat" to lat, "coordType" to coordType,
    )

    private fun value(reply: BinaryMessenger.Reply, key: String) = (reply.value as Map<*, *>)[key]

    @Test
    fun searchResolveReverseAndCancelThroughMainActivity() {
        assertNull(configure().errorCode)
        // A single tip comes back, with its point in coordType 1.
        val tips = call("search", "query" to "越秀").value as List<*>
        assertEquals(
            listOf(
                mapOf(
                    "name" to "越秀公园", "poiId" to "B0PLC00002", "adcode" to "440104", "address" to "解放北路988号",
                    "district" to "广东省广州市越秀区", "type" to "风景名胜;公园",
                    "point" to mapOf("lon" to 113.26693, "lat" to 23.13956, "coordType" to 1),
                ),
            ),
            tips,
        )
        // Resolving by names gives a locationType 1 place with no POI id.
        assertEquals(
            place(1, "广东省", "广州市", "天河区", "440106", "天河区", "广东省广州市天河区", false, null, 113.335367, 23.13559, 1),
            call("resolve", "locationType" to 1, "province" to "广东省", "city" to "广州市", "district" to "天河区", "name" to "天河区").value,
        )
        assertEquals(
            place(2, "广东省", "广州市", "天河区", "440106", "天河体育中心", "天河路299号", false, "B0PLC00001", 113.32437, 23.137196, 1),
            call("resolve", "locationType" to 2, "poiId" to "B0PLC00001").value,
        )
        // A municipality's blank city is reported as the municipality; coordType 2 is passed back.
        assertEquals(
            place(1, "北京市", "北京市", "朝阳区", "110105", "朝阳区", "北京市朝阳区", false, null, 116.48, 39.93, 2),
            call("reverse", "lon" to 116.48, "lat" to 39.93, "coordType" to 2).value,
        )
        // Sent without waiting, so the search is still in flight when its id is cancelled.
        val pending = send("search", "requestId" to "c", "query" to "公园")
        val cancel = send("cancel", "requestId" to "c")
        // The cancel itself is answered at once, and the pending search is answered CANCELLED.
        assertTrue(cancel.replied)
        assertNull(cancel.errorCode)
        assertEquals("CANCELLED", pending.errorCode)
        // The worker's late answer is dropped (a second reply would throw).
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun configureNeedsPrivacyAndKeyAndCancelsWhatIsPending() {
        // Searching before any configure fails for lack of a key.
        assertEquals("MISSING_API_KEY", call("search", "query" to "公园").errorCode)
        configure()
        val pending = send("search", "query" to "公园")
        // privacyAccepted must be a boolean: the string "true" is refused, the pending search is
        // cancelled and the key is cleared.
        assertEquals("PRIVACY_DENIED", configure("privacyAccepted" to "true").errorCode)
        assertEquals("CANCELLED", pending.errorCode)
        assertEquals("MISSING_API_KEY", call("search", "query" to "公园").errorCode)
        configure()
        // A blank key is refused and also clears the key set just before.
        assertEquals("MISSING_API_KEY", configure("apiKey" to " ").errorCode)
        assertEquals("MISSING_API_KEY", call("search", "query" to "公园").errorCode)
    }

    @Test
    fun requestIdsAndArgumentsAreChecked() {
        configure()
        // A blank request id is refused.
        assertEquals("INVALID_ARGUMENT", call("search", "requestId" to " ", "query" to "公园").errorCode)
        val first = send("search", "requestId" to "same", "query" to "公园")
        // The same id is refused at once while the first search is still pending, and the first
        // search still gets its three results.
        assertEquals("INVALID_ARGUMENT", send("search", "requestId" to "same", "query" to "公园").errorCode)
        assertEquals(3, (await(first).value as List<*>).size)
        // Once its request has finished, the id may be used again.
        assertNull(call("search", "requestId" to "same", "query" to "公园").errorCode)
        // A blank query, non-finite coordinates, an unknown coordType or locationType, and a names
        // resolve without a name are each refused.
        listOf(
            "search" to mapOf("query" to " "),
            "reverse" to mapOf("lon" to Double.NaN, "lat" to 23.0, "coordType" to 1),
            "reverse" to mapOf("lon" to Double.POSITIVE_INFINITY, "lat" to 23.0, "coordType" to 1),
            "reverse" to mapOf("lon" to 113.0, "lat" to 23.0, "coordType" to 3),
            "resolve" to mapOf("locationType" to 1, "province" to "广东省", "city" to "广州市"),
            "resolve" to mapOf("locationType" to 3, "poiId" to "B0PLC00001"),
        ).forEach { (method, args) ->
            assertEquals(args.toString(), "INVALID_ARGUMENT", call(method, *args.toList().toTypedArray()).errorCode)
        }
        // A method the handler does not know answers not implemented.
        assertTrue(call("geocode", "query" to "公园").notImplemented)
    }

    @Test
    fun resolveByNamesNeedsExactlyOneMatchingArea() {
        configure()
        fun resolve(vararg args: Pair<String, Any?>) = call("resolve", "locationType" to 1, *args)
        // A municipality is matched at province level; any other province is not a city.
        val beijing = resolve("province" to "北京市", "city" to "北京市", "name" to "北京市")
        // A municipality answers with its own adcode and name and an empty district.
        assertEquals(listOf("110000", "北京市", ""), listOf(value(beijing, "adcode"), value(beijing, "name"), value(beijing, "district")))
        // A province that is not a municipality cannot stand as its own city.
        assertEquals("INVALID_ARGUMENT", resolve("province" to "广东省", "city" to "广东省", "name" to "广东省").errorCode)
        // Without a district, a city answers under its own name.
        assertEquals("440100", value(resolve("province" to "广东省", "city" to "广州市", "name" to "广州市"), "adcode"))
        // A district is matched in full or without its one trailing 区, 县 or 市.
        assertEquals("110105", value(resolve("province" to "北京市", "city" to "北京市", "district" to "朝阳", "name" to "朝阳区"), "adcode"))
        // 梅县 is matched in full.
        assertEquals("441403", value(resolve("province" to "广东省", "city" to "梅州市", "district" to "梅县", "name" to "梅县"), "adcode"))
        // No match, or two (和田市 and 和田县), is a mismatch unless the adcode picks one.
        assertEquals("INVALID_ARGUMENT", resolve("province" to "广东省", "city" to "广州市", "district" to "朝阳", "name" to "朝阳区").errorCode)
        val hotan = arrayOf("province" to "新疆维吾尔自治区", "city" to "和田地区", "district" to "和田", "name" to "和田")
        assertEquals("INVALID_ARGUMENT", resolve(*hotan).errorCode)
        // Adcode 653221 settles the match on the county.
        assertEquals("和田县", value(resolve(*hotan, "adcode" to "653221"), "district"))
    }

    @Test
    fun resolveByPoiIdChecksTheIdAndFallsBackToTheCallersPoint() {
        configure()
        fun byId(vararg args: Pair<String, Any?>) = call("resolve", "locationType" to 2, *args)
        // A former id is answered with the POI's current one: a mismatch.
        assertEquals("INVALID_ARGUMENT", byId("poiId" to "B0PLC90003").errorCode)
        // The id is no longer found, so the caller's own name, adcode and point are used.
        val here = arrayOf("poiId" to "B0GONE", "name" to "体育西路", "adcode" to "440106", "lon" to 113.33, "lat" to 23.136, "coordType" to 1)
        assertEquals(
            place(2, "广东省", "广州市", "天河区", "440106", "体育西路", "广东省广州市天河区", false, "B0GONE", 113.33, 23.136, 1),
            byId(*here).value,
        )
        // The fallback is refused when the caller's point is in coordType 2.
        assertEquals("PLACE_UNAVAILABLE", byId(*here, "coordType" to 2).errorCode)
        // It is also refused when the caller's adcode differs from the 440106 area answered for
        // the point.
        assertEquals("INVALID_ARGUMENT", byId(*here, "adcode" to "440104").errorCode)
    }

    @Test
    fun dongguanAndZhongshanPoisHaveNoDistrict() {
        configure()
        // This POI comes back with noDistrict true and an empty district.
        assertEquals(
            place(2, "广东省", "中山市", "", "442000", "孙文纪念公园", "兴中道", true, "B0PLC00004", 113.3836, 22.5175, 1),
            call("resolve", "locationType" to 2, "poiId" to "B0PLC00004").value,
        )
        // Without an address the POI's own point is reverse geocoded.
        assertEquals(
            place(2, "广东省", "东莞市", "", "441900", "东莞市民广场", "广东省东莞市", true, "B0PLC00005", 113.7515, 23.0201, 1),
            call("resolve", "locationType" to 2, "poiId" to "B0PLC00005").value,
        )
        // Not for a plain reverse (no poiId), and nothing is found far from every area.
        val reverse = call("reverse", "lon" to 113.75, "lat" to 23.02, "coordType" to 1)
        // A plain reverse in the same area keeps noDistrict false and names the city.
        assertEquals(listOf("", "东莞市", false), listOf(value(reverse, "district"), value(reverse, "name"), value(reverse, "noDistrict")))
        // A point far from every known area is reported as an SDK error.
        assertEquals("SDK_ERROR", call("reverse", "lon" to 100.0, "lat" to 30.0, "coordType" to 1).errorCode)
    }

    @Test
    fun sdkTimeoutIsReportedAsTimeout() {
        configure()
        // A read timeout of 0 ms leaves the SDK no time for its answer.
        ServiceSettings.getInstance().setSoTimeOut(0)
        val reply = call("search", "query" to "公园")
        assertEquals("TIMEOUT", reply.errorCode)
        // The SDK's own code travels in the error details.
        assertEquals(mapOf("sdkCode" to 1103), reply.errorDetails)
        // Configuring again makes the same search succeed.
        configure()
        assertNull(call("search", "query" to "公园").errorCode)
    }

    @Test
    fun closeWithTheEngineCancelsAndRefusesLaterCalls() {
        configure()
        val pending = send("search", "query" to "公园")
        // Destroying the activity closes the handler along with the engine.
        activity.pause().stop().destroy()
        assertEquals("CANCELLED", pending.errorCode)
        // Calls after the close are answered CANCELLED, configure included.
        assertEquals("CANCELLED", configure().errorCode)
        // Gives any late worker reply time to post and be handled without a second answer.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
