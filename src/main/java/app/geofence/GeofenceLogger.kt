/*
 * Prints log lines to the console and, for every level except DEBUG, appends a timestamped entry
 * to a JSON array kept in SharedPreferences. Each persisted write loads the whole list, appends
 * one entry, trims it and stores it again. Until init has run, loading returns an empty list and
 * saving does nothing except print a note.
 */
package app.geofence

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object GeofenceLogger {

    private var prefs: SharedPreferences? = null
    private const val LOG_KEY = "dalvanex.geofence.log"

    fun init(context: Context) {
        // Sets the store that loadLogs and saveLogs need, so call it before relying on getLogs or
        // persisted entries.
        prefs = context.getSharedPreferences("DalvaNexGeofence", Context.MODE_PRIVATE)
    }

    //Logs the message at INFO level
    fun info(message: String) { log(LogLevel.INFO,message) }

    fun log(level: LogLevel, message: String) {
        //Get caller info for log message
        val stack = Throwable().stackTrace
        // stack[0] is log itself; info() calls log too, so the caller is the first frame outside
        // this logger.
        val caller = stack.first { it.className != GeofenceLogger::class.java.name }
        // A caller class "app.geofence.GeofenceModule" becomes "GeofenceModule" in the location
        // tag.
        val className = caller.className.substringAfterLast(".")
        val methodName = caller.methodName
        val locationString = "$className.$methodName"

        //Print log message to console
        val levelString = "[${level.name}]"
        val fullMessage = "[Geofence] $levelString [$locationString] $message"
        println(fullMessage)

                // The XXX pattern prints "Z" for the UTC offset.
                val timestamp = Instant.now().atOffset(ZoneOffset.UTC)
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"))

        // DEBUG messages only reach the console and are never stored.
        if (level != LogLevel.DEBUG) {
            val existing = loadLogs()
            val entry = "[$timestamp] [${level.name}] [$locationString] $message"
            saveLogs(existing + entry)
        }
    }

    fun clear() { saveLogs(emptyList()) }

    fun getLogs(): List<String> = loadLogs()

    private fun loadLogs(): List<String> {
        if (prefs == null) {
            println("[Geofence] Log | Cannot load logs; prefs object is null")
            return emptyList()
        }
        // A missing key yields a string that JSONArray cannot parse. That case goes through the
        // catch below and returns an empty list.
        val jsonStr = prefs!!.getString(LOG_KEY, null) ?: ""
        return try {
            val array = JSONArray(jsonStr)
            buildList {
                for (i in 0 until array.length()) {
                    add(array.getString(i))
                }
            }
        } catch (e: Exception) {
            println("[Geofence] Log | Failed to parse logs from JSON: $e")
            emptyList()
        }
    }

    private fun saveLogs(logs: List<String>) {
        if (prefs == null) {
            println("[Geofence] Log | Cannot save logs; prefs object is null")
            return
        }
        // The list may grow to 401 entries before it is cut. At 401 entries only the newest 200
        // are kept.
        val capped = if (logs.size > 400) logs.takeLast(200) else logs
        val jsonArray = JSONArray(capped)
        with(prefs!!.edit()) {
            putString(LOG_KEY, jsonArray.toString())
            commit()
            apply()
        }
    }
}
