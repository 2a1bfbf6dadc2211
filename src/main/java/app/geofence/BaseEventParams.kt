package app.geofence

/**
 * The client fields that every request to the geofence backend carries.
 */
open class BaseEventParams(
    open val clientPlatform: String?,
    open val clientVersion: String?,
    open val clientBuild: Double?,
    open val clientBundle: String?,
    open val deviceSecret: String,
    open val accessToken: String?,
    open val sessionUuid: String?,
    open val pulseUserId: String?,
    open val pulseToken: String?,
    open val pulseDeviceId: String?,
    open val clientParentApp: String?,
)
