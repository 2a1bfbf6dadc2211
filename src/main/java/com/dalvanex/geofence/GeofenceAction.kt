package com.dalvanex.geofence

/**
 * Events the geofence service sends to JS, by their JS event names.
 */
enum class GeofenceAction(val eventName: String) {
    geofenceTransitionOccurred("geofenceTransitionOccurred"),
    geofencesDidChange("geofencesDidChange"),
}
