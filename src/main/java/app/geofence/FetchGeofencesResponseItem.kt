package app.geofence

import com.dalvanex.geofence.Geofence
import org.json.JSONObject

/**
 * Wraps one geofence object from the fetch response and maps it onto Geofence.
 */
data class FetchGeofencesResponseItem(
    private val obj: JSONObject
){
    // Helpers to deal with optional fields
    private fun getOptionalBoolean(key: String): Boolean? =
        if (obj.has(key) && !obj.isNull(key)) obj.getBoolean(key) else null

    private fun getOptionalDouble(key: String): Double? =
        if (obj.has(key) && !obj.isNull(key)) obj.getDouble(key) else null

    /**
     * A missing, empty or whitespace-only string gives null.
     */
    private fun getOptionalString(key: String): String? =
        obj.optString(key, "").takeIf { it.isNotBlank() }

    /**
     * key, type, lonlat and radius are required and throw JSONException if absent. lonlat is
     * ordered [lon, lat]. created_at is the local parse time, not a server value.
     */
    fun toGeofence(): Geofence = Geofence(
        key = obj.getString("key"),
        type = obj.getString("type"),
        name = getOptionalString("name"),
        lat = obj.getJSONArray("lonlat").getDouble(1),
        lon = obj.getJSONArray("lonlat").getDouble(0),
        radius = obj.getDouble("radius"),
        place_id = getOptionalString("place_id"),
        pulse_location_type = getOptionalString("pulse_location_type"),
        pulse_location_id = getOptionalString("pulse_location_id"),
        tenstreet_places_id = getOptionalString("tenstreet_places_id"),
        dwell_delay = getOptionalDouble("dwell_delay"),
        cancel_delay = getOptionalDouble("cancel_delay"),
        always_send_enter = getOptionalBoolean("always_send_enter"),
        always_send_exit = getOptionalBoolean("always_send_exit"),
        created_at = System.currentTimeMillis(),
    )
}
