/*
 * Carries the request fields for cancelling all geofences and turns them into a JSONObject with
 * snake_case keys. The shared client, session and pulse fields are passed up to BaseEventParams.
 * Only locationPermission and reason are declared by this class alone.
 */
package app.geofence

import org.json.JSONObject

data class CancelAllGeofencesParams(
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
    val reason: String?
): BaseEventParams(clientPlatform, clientVersion, clientBuild, clientBundle, deviceSecret, accessToken, sessionUuid, pulseUserId, pulseToken, pulseDeviceId, clientParentApp) {

    fun toJson(): JSONObject {
        val json = JSONObject()
        // With org.json, putting a null value removes the key, so any null field is left out of
        // the JSON rather than sent as null. The pulseDeviceId value goes out under the key
        // "pulse_device_guid".
        json.put("client_platform", clientPlatform)
        json.put("client_version", clientVersion)
        json.put("client_build", clientBuild)
        json.put("client_bundle", clientBundle)
        json.put("device_secret", deviceSecret)
        json.put("access_token", accessToken)
        json.put("session_uuid", sessionUuid)
        json.put("location_permission", locationPermission)
        json.put("pulse_user_id", pulseUserId)
        json.put("pulse_token", pulseToken)
        json.put("pulse_device_guid", pulseDeviceId)
        json.put("client_parent_app", clientParentApp)
        json.put("reason", reason)
        return json
    }
}
