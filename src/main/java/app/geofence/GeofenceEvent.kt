/*
 * Pairs an event kind with its geofence and flattens both into a map with keys "kind" and
 * "geofence".
 */
package app.geofence

import com.dalvanex.geofence.Geofence

internal class GeofenceEvent(
    val kind: GeofenceEventKind,
    val geofence: Geofence,
) {
    fun toMap(): HashMap<String, Any?> {
        return hashMapOf(
            "kind" to kind.value,
            "geofence" to geofence.toMap()
        )
    }
}
