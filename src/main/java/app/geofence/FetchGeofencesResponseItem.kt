/*
 * Wraps one JSON object from a geofence fetch response and converts it into a Geofence. The
 * required fields key, type, lonlat and radius are read with the plain getters, which throw
 * JSONException when a field is absent. Optional fields go through helpers that return null when
 * the key is missing or holds JSON null.
 */
package app.geofence

import com.dalvanex.geofence.Geofence
import org.json.JSONObject

data class FetchGeofencesResponseItem(
    private val obj: JSONObject
){
    // Helpers to deal with optional fields
    private fun getOptionalBoolean(key: String): Boolean? =
        if (obj.has(key) && !obj.isNull(key)) obj.getBoolean(key) else null

    /**
     * org.json getDouble also accepts a string that parses as a number. It throws if the value
     * cannot be read as a double.
     */
    private fun getOptionalDouble(key: String): Double? =
        if (obj.has(key) && !obj.isNull(key)) obj.getDouble(key) else null

    /**
     * A missing, null, empty or whitespace-only string gives null.
     */
    private fun getOptionalString(key: String): String? =
        if (obj.has(key) && !obj.isNull(key)) obj.getString(key).takeIf { it.isNotBlank() } else null

    /**
     * lonlat is ordered longitude first, so [-122.4, 37.8] gives latitude 37.8 and longitude
     * -122.4. createdAt is the device time at conversion, not a value from the response.
     */
    fun toGeofence(): Geofence = Geofence(
        id = obj.getString("key"),
        type = obj.getString("type"),
        name = getOptionalString("name"),
        latitude = obj.getJSONArray("lonlat").getDouble(1),
        longitude = obj.getJSONArray("lonlat").getDouble(0),
        radius = obj.getDouble("radius"),
        placeId = getOptionalString("place_id"),
        pulseLocationType = getOptionalString("pulse_location_type"),
        pulseLocationId = getOptionalString("pulse_location_id"),
        tenstreetPlacesId = getOptionalString("tenstreet_places_id"),
        dwellDelay = getOptionalDouble("dwell_delay"),
        cancelDelay = getOptionalDouble("cancel_delay"),
        alwaysSendEnter = getOptionalBoolean("always_send_enter"),
        alwaysSendExit = getOptionalBoolean("always_send_exit"),
        createdAt = System.currentTimeMillis(),
    )
}
