/*
 * The three geofence transitions, each with its lowercase string value.
 */
package app.geofence

enum class GeofenceEventKind(val value: String) {
    enter("enter"),
    exit("exit"),
    dwell("dwell"),
}
