// Stand-in for the weather server that the widget refresh posts to: HTTPS on 127.0.0.1, POST /open/hub/weather/query.
package weatherserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.math.cos
import kotlin.math.roundToInt

/**
 * Answers from the request: the Authorization header ("Bearer <token>", accounts.tsv) decides a
 * member's full weather (accessStatus 1), a redacted answer (2) or an identity error (code 401 no
 * token, 404 unknown token, 402 expired, 406 banned); the location's adcode (else cityAdcode) picks
 * the place in weather.tsv (code 1001 when neither is there); dates and hours count from the time
 * of the request in UTC+8. The certificate is made for 127.0.0.1 by keytool at start.
 */
class WeatherServer private constructor(private val server: HttpsServer, val clientSslContext: SSLContext) : Closeable {
    val url = "https://127.0.0.1:${server.address.port}$PATH"

    /** Set by a test only: answer with this HTTP status instead (0 = the computed one). */
    @Volatile var failStatus = 0
    /** Set by a test only: this many spaces after the JSON body. */
    @Volatile var padding = 0
    /** Set by a test only: runs on the server's thread before each answer is sent. */
    @Volatile var beforeAnswer: () -> Unit = {}

    private fun handle(exchange: HttpExchange) = try {
        val answer = try {
            answer(exchange)
        } catch (error: Exception) {
            400 to JSONObject().put("code", 400).put("message", "bad request: ${error.message}")
        }
        beforeAnswer()
        val bytes = (answer.second.toString() + " ".repeat(padding)).toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(failStatus.takeIf { it != 0 } ?: answer.first, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    } finally {
        exchange.close()
    }

    private fun answer(exchange: HttpExchange): Pair<Int, JSONObject> {
        if (exchange.requestURI.path != PATH) return 404 to error(404, "not found")
        if (exchange.requestMethod != "POST") return 405 to error(405, "POST only")
        if (exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/json") != true) {
            return 415 to error(415, "JSON only")
        }
        val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        require(body.getInt("mode") == 2) { "mode" }
        val location = body.getJSONObject("location")
        listOf("name", "adcode", "coordType").forEach { require(!location.isNull(it)) { it } }
        location.getDouble("lon")
        location.getDouble("lat")
        val token = exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)
        if (token.isNullOrBlank()) return 200 to error(401, "not signed in")
        val account = ACCOUNTS[token.trim()] ?: return 200 to error(404, "no such account")
        when (account) {
            "expired" -> return 200 to error(402, "session expired")
            "banned" -> return 200 to error(406, "account disabled")
        }
        val place = PLACES[location.getString("adcode")] ?: PLACES[location.optString("cityAdcode")]
            ?: return 200 to error(1001, "unknown location")
        return 200 to JSONObject().put("code", 0).put("message", "ok")
            .put("data", weather(place, account == "member", System.currentTimeMillis()))
    }

    private fun error(code: Int, message: String) = JSONObject().put("code", code).put("message", message)

    private class Day(val code: String, val text: String, val high: Int, val low: Int)

    private class Place(val row: List<String>) {
        val city = row[1]
        val sunrise = row[2]
        val sunset = row[3]
        val days = row[8].split(',').map { it.split('/').let { f -> Day(f[0], f[1], f[2].toInt(), f[3].toInt()) } }

        fun day(time: Long) = days[Math.floorMod((time + ZONE_OFFSET) / DAY, days.size.toLong()).toInt()]

        // Lowest at 02:00 and highest at 14:00 of the day's range.
        fun temperature(time: Long): Int {
            val day = day(time)
            val hour = Math.floorMod(time + ZONE_OFFSET, DAY) / HOUR.toDouble()
            return (day.low + (day.high - day.low) * (1 + cos((hour - 14) * Math.PI / 12)) / 2).roundToInt()
        }
    }

    private fun weather(place: Place, member: Boolean, now: Long): JSONObject {
        val updated = now - Math.floorMod(now, HOUR)
        val today = place.day(now)
        val daily = JSONArray()
        for (index in 0 until 7) {
            val time = now + index * DAY
            val day = place.day(time)
            daily.put(JSONObject().put("date", date(time)).apply {
                if (member) put("dayWeatherCode", day.code).put("dayWeatherText", day.text)
                    .put("tempMax", day.high).put("tempMin", day.low)
            })
        }
        val hourly = JSONArray()
        for (index in 1..24) {
            val time = updated + index * HOUR
            hourly.put(JSONObject().put("forecastTime", time).apply {
                if (member) place.day(time).let { put("weatherCode", it.code).put("weatherText", it.text) }
                    .put("temperature", place.temperature(time))
            })
        }
        val data = JSONObject().put("accessStatus", if (member) 1 else 2)
            .put("weatherStatus", 2)
            .put("updateTime", updated)
            .put("today", JSONObject().put("date", date(now)).apply {
                if (member) put("tempMax", today.high).put("tempMin", today.low)
            })
            .put("daily", daily)
            .put("hourly", hourly)
        if (!member) return data.put("current", JSONObject()).put("extra", JSONObject())
        val minute = (Math.floorMod(now + ZONE_OFFSET, DAY) / 60_000L).toInt()
        return data.put(
            "current",
            JSONObject().put("temperature", place.temperature(now))
                .put("weatherCode", today.code)
                .put("weatherText", today.text)
                .put("isDay", minute >= minutes(place.sunrise) && minute < minutes(place.sunset))
                .put(
                    "airQuality",
                    JSONObject().put("aqiCn", place.row[7].toInt()).put("observedAt", updated).put("stale", false)
                        .put("city", place.city).put("source", "IQAir").put("cityLevel", true)
                )
        ).put(
            "extra",
            JSONObject().put("sunrise", place.sunrise).put("sunset", place.sunset)
                .put("humidity", place.row[4].toInt()).put("windDirection", place.row[5]).put("windScale", place.row[6])
        )
    }

    private fun minutes(clock: String) = clock.split(':').let { it[0].toInt() * 60 + it[1].toInt() }

    private fun date(time: Long) = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00")).run {
        timeInMillis = time
        "%04d-%02d-%02d".format(get(Calendar.YEAR), get(Calendar.MONTH) + 1, get(Calendar.DAY_OF_MONTH))
    }

    override fun close() {
        server.stop(0)
        (server.executor as ExecutorService).shutdown()
    }

    companion object {
        const val PATH = "/open/hub/weather/query"
        private const val HOUR = 3_600_000L
        private const val DAY = 24 * HOUR
        private const val ZONE_OFFSET = 8 * HOUR
        private const val PASSWORD = "weather-stub"
        private val PLACES = table("weather.tsv").associate { it[0] to Place(it) }
        private val ACCOUNTS = table("accounts.tsv").associate { it[0] to it[1] }

        private fun table(name: String) =
            WeatherServer::class.java.getResourceAsStream("/weatherserver/$name")!!.bufferedReader().readLines()
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .map { it.split('\t') }

        // One certificate a class loader: keytool runs once, not for each start.
        private val keys: KeyStore by lazy {
            KeyStore.getInstance("PKCS12").apply {
                val file = File.createTempFile("weather-server", ".p12").apply { delete(); deleteOnExit() }
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val process = ProcessBuilder(
                    keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    // Valid from 1970 on, so a clock that Robolectric holds near 0 accepts it too.
                    "-startdate", "1970/01/02 00:00:00", "-validity", "36500",
                    "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD
                ).redirectErrorStream(true).start()
                val output = process.inputStream.bufferedReader().readText()
                check(process.waitFor() == 0) { "keytool: $output" }
                file.inputStream().use { load(it, PASSWORD.toCharArray()) }
            }
        }

        /** Starts on a free port of 127.0.0.1; the caller trusts it through clientSslContext. */
        fun start(): WeatherServer {
            val serverContext = SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
                    init(keys, PASSWORD.toCharArray())
                }.keyManagers, null, null)
            }
            val trusted = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("server", keys.getCertificate("server"))
            }
            val clientContext = SSLContext.getInstance("TLS").apply {
                init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
                    init(trusted)
                }.trustManagers, null)
            }
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.httpsConfigurator = HttpsConfigurator(serverContext)
            server.executor = Executors.newCachedThreadPool { Thread(it, "weather-server").apply { isDaemon = true } }
            return WeatherServer(server, clientContext).also {
                server.createContext("/") { exchange -> it.handle(exchange) }
                server.start()
            }
        }
    }
}
