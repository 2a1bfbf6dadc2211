package app.geofence

import org.json.JSONObject

/**
 * The fetch response: one item per object of its "geofences" array.
 */
class FetchGeofencesResponse(json: JSONObject) {
    val items: List<FetchGeofencesResponseItem> = json.getJSONArray("geofences").let { array ->
        List(array.length()) { FetchGeofencesResponseItem(array.getJSONObject(it)) }
    }
}
