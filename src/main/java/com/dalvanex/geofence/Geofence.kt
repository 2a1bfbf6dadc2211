/*
 * Plain geofence model: a circle given by a centre and a radius, plus optional place identifiers
 * and per-fence options. Each fence also holds three mutable GeofenceEventStatus records for
 * enter, dwell and exit. isWithin tests a location against the circle. toMap flattens the fence
 * and its statuses into a map.
 */
package com.dalvanex.geofence

import android.location.Location

class Geofence(
    val id: String,

    val type: String,

    val name: String?,

    val latitude: Double,

    val longitude: Double,

    var radius: Double,

    val placeId: String?,

    val pulseLocationType: String?,

    val pulseLocationId: String?,

    val tenstreetPlacesId: String?,

    val dwellDelay: Double? = null,

    val cancelDelay: Double? = null,

    val alwaysSendEnter: Boolean? = null,

    val alwaysSendExit: Boolean? = null,

    var createdAt: Long? = null,

    var enterStatus: GeofenceEventStatus = GeofenceEventStatus.empty(),

    var dwellStatus: GeofenceEventStatus = GeofenceEventStatus.empty(),

    var exitStatus: GeofenceEventStatus = GeofenceEventStatus.empty()
) {
    /**
     * distanceTo returns metres, and the test is strict. With a radius of 100, a point 100 m away
     * is outside and a point 99.9 m away is inside.
     */
    fun isWithin(location: Location): Boolean {
        return location.distanceTo(Location("Geofence_$id").also {
            it.latitude = this.latitude
            it.longitude = this.longitude
        }) < radius
    }

    /**
     * Null optional fields stay in the map as null entries. createdAt is turned into a string by
     * formatEpochMillis, and each status becomes its own nested map through toMap.
     */
    fun toMap() = hashMapOf(
        "id" to id,
        "type" to type,
        "latitude" to latitude,
        "longitude" to longitude,
        "radius" to radius,
        "placeId" to placeId,
        "pulseLocationType" to pulseLocationType,
        "pulseLocationId" to pulseLocationId,
        "tenstreetPlacesId" to tenstreetPlacesId,
        "dwellDelay" to dwellDelay,
        "cancelDelay" to cancelDelay,
        "alwaysSendEnter" to alwaysSendEnter,
        "alwaysSendExit" to alwaysSendExit,
        "createdAt" to GeofenceEventStatus.formatEpochMillis(createdAt),
        "enterStatus" to enterStatus.toMap(),
        "dwellStatus" to dwellStatus.toMap(),
        "exitStatus" to exitStatus.toMap()
    )
}
