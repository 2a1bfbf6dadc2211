/*
 * The two severities a log line can carry, DEBUG first.
 */
package app.geofence

enum class LogLevel {
    DEBUG,
    INFO,
}
