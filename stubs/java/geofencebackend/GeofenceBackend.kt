// Stand-in for the geofence backend at config.geofenceEndpoint (a remote server): see README, stubs/.
// A JDK HttpServer on 127.0.0.1. GET <endpoint>?lat=&lon=&limit=&device_secret= answers the places of
// a places file nearest the point (at most limit) and a geoReload geofence centred on the point.
// POST <endpoint>/enter|exit|dwell|cancel_all records a JSON body that has a device_secret.
package geofencebackend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class GeofenceBackend(
    placesFile: File = File("stubs/places.json"),
    port: Int = 0,
    /** Radius in metres of the geoReload geofence: leaving it asks for places anew. */
    private val reloadRadius: Double = 5000.0,
) {
    private val places = JSONArray(placesFile.readText()).let { array -> List(array.length()) { array.getJSONObject(it) } }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The query of each GET answered, in order. */
    val fetches = CopyOnWriteArrayList<Map<String, String>>()

    /** Each POST recorded: its event (enter, exit, dwell, cancel_all) and JSON body, in order. */
    val posts = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    val endpoint: String get() = "http://127.0.0.1:${server.address.port}/geofences"

    init {
        server.createContext("/geofences") { exchange ->
            exchange.use {
                val event = exchange.requestURI.path.removePrefix("/geofences").removePrefix("/")
                when {
                    exchange.requestMethod == "GET" && event.isEmpty() -> fetch(exchange)
                    exchange.requestMethod == "POST" && event in EVENTS -> post(exchange, event)
                    else -> respond(exchange, 404, JSONObject().put("error", "no such route"))
                }
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun fetch(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val lat = query["lat"]?.toDoubleOrNull()
        val lon = query["lon"]?.toDoubleOrNull()
        val limit = query["limit"]?.toIntOrNull()
        if (lat == null || lon == null || limit == null || query["device_secret"].isNullOrEmpty()) {
            return respond(exchange, 400, JSONObject().put("error", "lat, lon, limit and device_secret are required"))
        }
        fetches += query
        val nearest = places.sortedBy { distance(lat, lon, it.getJSONArray("lonlat")) }.take(limit)
        val geoReload = JSONObject()
            .put("key", "geoReload")
            .put("type", "geoReload")
            .put("lonlat", JSONArray().put(lon).put(lat))
            .put("radius", reloadRadius)
        respond(exchange, 200, JSONObject().put("geofences", JSONArray(nearest + geoReload)))
    }

    private fun post(exchange: HttpExchange, event: String) {
        val body = try {
            JSONObject(exchange.requestBody.bufferedReader().readText())
        } catch (e: Exception) {
            return respond(exchange, 400, JSONObject().put("error", "body is not a JSON object"))
        }
        if (body.optString("device_secret").isEmpty()) {
            return respond(exchange, 401, JSONObject().put("error", "device_secret is required"))
        }
        posts += event to body
        respond(exchange, 200, JSONObject().put("ok", true))
    }

    private fun respond(exchange: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        private val EVENTS = setOf("enter", "exit", "dwell", "cancel_all")

        /** Great-circle distance in metres from the point to a [lon, lat] pair. */
        private fun distance(lat: Double, lon: Double, lonlat: JSONArray): Double {
            val (lat1, lat2) = Math.toRadians(lat) to Math.toRadians(lonlat.getDouble(1))
            val dLon = Math.toRadians(lonlat.getDouble(0) - lon)
            val h = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLon / 2).pow(2)
            return 2 * 6_371_000.0 * asin(sqrt(h))
        }
    }
}
