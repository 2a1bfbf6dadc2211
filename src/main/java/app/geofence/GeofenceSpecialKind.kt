package app.geofence

/**
 * Geofence types with a meaning of their own. Leaving the geoReload geofence means fetching anew.
 */
enum class GeofenceSpecialKind(val id: String) {
    geoReload("geoReload"),
}
