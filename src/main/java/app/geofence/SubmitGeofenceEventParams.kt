/*
 * Holds the data of one geofence event report and turns it into the JSON body that is submitted.
 * The shared client, device and auth fields are passed up to BaseEventParams, while
 * locationPermission and the location fields stay in this class. equals and hashCode cover all
 * twenty-six properties, so two instances with matching values count as the same event. toJson
 * writes each property under a snake_case key, and toString prints them all in declaration order.
 */
package app.geofence

import org.json.JSONObject

/**
 * Eleven constructor values are overrides forwarded to BaseEventParams in its own parameter order.
 * locationPermission is declared among them but is not forwarded. Among the event fields, lat,
 * lon, type, geofenceLat and geofenceLon are the only non-null ones.
 */
class SubmitGeofenceEventParams(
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
        val type: String,
        val geofenceLat: Double,
        val geofenceLon: Double,
        val speed: Int?,
        val heading: Int?,
        val dwellDuration: Long?,
        val placeId: String?,
        val pulseLocationType: String?,
        val pulseLocationId: String?,
        val partnerPlacesId: String?,
        val tripId: String?,
        val trackingId: String?,
) : BaseEventParams(
        clientPlatform,
        clientVersion,
        clientBuild,
        clientBundle,
        deviceSecret,
        accessToken,
        sessionUuid,
        pulseUserId,
        pulseToken,
        pulseDeviceId,
        clientParentApp) {

    /**
     * The four Double coordinates are compared with compareTo rather than ==. It treats NaN as
     * equal to NaN and 0.0 as different from -0.0, which matches how Double.hashCode behaves
     * below. Every other field uses ==, so two nulls match and a null never matches a value.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SubmitGeofenceEventParams) return false

        if (clientPlatform != other.clientPlatform) return false
        if (clientVersion != other.clientVersion) return false
        if (clientBuild != other.clientBuild) return false
        if (clientBundle != other.clientBundle) return false
        if (deviceSecret != other.deviceSecret) return false
        if (accessToken != other.accessToken) return false
        if (sessionUuid != other.sessionUuid) return false
        if (locationPermission != other.locationPermission) return false
        if (pulseUserId != other.pulseUserId) return false
        if (pulseToken != other.pulseToken) return false
        if (pulseDeviceId != other.pulseDeviceId) return false
        if (clientParentApp != other.clientParentApp) return false
        if (lat.compareTo(other.lat) != 0) return false
        if (lon.compareTo(other.lon) != 0) return false
        if (type != other.type) return false
        if (geofenceLat.compareTo(other.geofenceLat) != 0) return false
        if (geofenceLon.compareTo(other.geofenceLon) != 0) return false
        if (speed != other.speed) return false
        if (heading != other.heading) return false
        if (dwellDuration != other.dwellDuration) return false
        if (placeId != other.placeId) return false
        if (pulseLocationType != other.pulseLocationType) return false
        if (pulseLocationId != other.pulseLocationId) return false
        if (partnerPlacesId != other.partnerPlacesId) return false
        if (tripId != other.tripId) return false
        if (trackingId != other.trackingId) return false

        return true
    }

    /**
     * Folds each field with the usual 31 multiplier, in the same order as equals. Nullable fields
     * go through Kotlin's Any?.hashCode, which gives 0 for null. For example, with only two fields
     * hashing to 5 and 7, the result is 31 * 5 + 7 = 162. Int overflow wraps silently, and for a
     * hash that is acceptable.
     */
    override fun hashCode(): Int {
        var result = clientPlatform.hashCode()
        result = 31 * result + clientVersion.hashCode()
        result = 31 * result + clientBuild.hashCode()
        result = 31 * result + clientBundle.hashCode()
        result = 31 * result + deviceSecret.hashCode()
        result = 31 * result + accessToken.hashCode()
        result = 31 * result + sessionUuid.hashCode()
        result = 31 * result + locationPermission.hashCode()
        result = 31 * result + pulseUserId.hashCode()
        result = 31 * result + pulseToken.hashCode()
        result = 31 * result + pulseDeviceId.hashCode()
        result = 31 * result + clientParentApp.hashCode()
        result = 31 * result + lat.hashCode()
        result = 31 * result + lon.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + geofenceLat.hashCode()
        result = 31 * result + geofenceLon.hashCode()
        result = 31 * result + speed.hashCode()
        result = 31 * result + heading.hashCode()
        result = 31 * result + dwellDuration.hashCode()
        result = 31 * result + placeId.hashCode()
        result = 31 * result + pulseLocationType.hashCode()
        result = 31 * result + pulseLocationId.hashCode()
        result = 31 * result + partnerPlacesId.hashCode()
        result = 31 * result + tripId.hashCode()
        result = 31 * result + trackingId.hashCode()
        return result
    }

    /**
     * JSONObject.put with a null value removes the key, so optional fields that are null are left
     * out of the body instead of being sent as null. The coordinates throw JSONException if they
     * are NaN or infinite. Two keys do not follow their property names: pulseDeviceId is written
     * as pulse_device_guid, and partnerPlacesId goes under a key of its own.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("client_platform", clientPlatform)
            put("client_version", clientVersion)
            put("client_build", clientBuild)
            put("client_bundle", clientBundle)
            put("device_secret", deviceSecret)
            put("access_token", accessToken)
            put("session_uuid", sessionUuid)
            put("location_permission", locationPermission)
            put("pulse_user_id", pulseUserId)
            put("pulse_token", pulseToken)
            put("pulse_device_guid", pulseDeviceId)
            put("client_parent_app", clientParentApp)
            put("lat", lat)
            put("lon", lon)
            put("type", type)
            put("geofence_lat", geofenceLat)
            put("geofence_lon", geofenceLon)
            put("speed", speed)
            put("heading", heading)
            put("dwell_duration", dwellDuration)
            put("place_id", placeId)
            put("pulse_location_type", pulseLocationType)
            put("pulse_location_id", pulseLocationId)
            put("tenstreet_places_id", partnerPlacesId)
            put("trip_id", tripId)
            put("tracking_id", trackingId)
        }
    }

    /**
     * Prints every property by name in declaration order, with nulls shown as null. It does not
     * include the base class toString.
     */
    override fun toString(): String {
        return "SubmitGeofenceEventParams(" +
                "clientPlatform=$clientPlatform, " +
                "clientVersion=$clientVersion, " +
                "clientBuild=$clientBuild, " +
                "clientBundle=$clientBundle, " +
                "deviceSecret=$deviceSecret, " +
                "accessToken=$accessToken, " +
                "sessionUuid=$sessionUuid, " +
                "locationPermission=$locationPermission, " +
                "pulseUserId=$pulseUserId, " +
                "pulseToken=$pulseToken, " +
                "pulseDeviceId=$pulseDeviceId, " +
                "clientParentApp=$clientParentApp, " +
                "lat=$lat, " +
                "lon=$lon, " +
                "type=$type, " +
                "geofenceLat=$geofenceLat, " +
                "geofenceLon=$geofenceLon, " +
                "speed=$speed, " +
                "heading=$heading, " +
                "dwellDuration=$dwellDuration, " +
                "placeId=$placeId, " +
                "pulseLocationType=$pulseLocationType, " +
                "pulseLocationId=$pulseLocationId, " +
                "partnerPlacesId=$partnerPlacesId, " +
                "tripId=$tripId, " +
                "trackingId=$trackingId)"
    }
}
