/*
 * Holds the query for fetching geofences around one point and exposes it as a map with snake_case
 * keys. The shared client, session and pulse fields go to BaseEventParams. Position, limit, trip
 * and tracking ids and the test flag belong to this class alone.
 */
package app.geofence

data class FetchGeofencesParams (
    override val clientPlatform: String?,
    override val clientVersion: String?,
    override val clientBuild: Double?,
    override val clientBundle: String?,
    override val deviceSecret: String,
    override val accessToken: String?,
    override val sessionUuid: String?,
    val locationPermission: String?,
    override val pulseUserId: String?,
    override val pulseToken: String?,
    override val pulseDeviceId: String?,
    override val clientParentApp: String?,
    val lat: Double,
    val lon: Double,
    val limit: Int,
    val tripId: String?,
    val trackingId: String?,
    val testLocations: Boolean
): BaseEventParams(clientPlatform, clientVersion, clientBuild, clientBundle, deviceSecret, accessToken, sessionUuid, pulseUserId, pulseToken, pulseDeviceId, clientParentApp) {

    /**
     * Unlike the JSONObject built for cancelling, this map keeps a null field as an entry with a
     * null value instead of dropping it. As there, pulseDeviceId is keyed "pulse_device_guid", and
     * lat and lon are sent as two separate numbers.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "client_platform" to clientPlatform,
            "client_version" to clientVersion,
            "client_build" to clientBuild,
            "client_bundle" to clientBundle,
            "device_secret" to deviceSecret,
            "access_token" to accessToken,
            "session_uuid" to sessionUuid,
            "location_permission" to locationPermission,
            "pulse_user_id" to pulseUserId,
            "pulse_token" to pulseToken,
            "pulse_device_guid" to pulseDeviceId,
            "client_parent_app" to clientParentApp,
            "lat" to lat,
            "lon" to lon,
            "limit" to limit,
            "trip_id" to tripId,
            "tracking_id" to trackingId,
            "test_locations" to testLocations
        )
    }
}
