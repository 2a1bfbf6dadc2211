package geofencing

object GeofenceType {
    /** The type of geofences set from JS; only these may be removed from JS. */
    const val userCreated = "userCreated"
}
