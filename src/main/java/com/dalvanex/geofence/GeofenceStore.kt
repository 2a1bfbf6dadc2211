/*
 * Keeps every geofence as one JSON object under a single preferences key, with entries keyed by
 * geofence id, each holding the geofence fields plus enter, dwell and exit statuses. Each read
 * parses the whole string and each write serializes the whole map, so putGeofence and
 * removeGeofence are read-modify-write cycles under the object's lock. Reads fail soft: a missing,
 * unreadable or malformed store yields an empty map after a log line. An older entry that has only
 * enteredAt in seconds is turned into an enterStatus while it is read.
 */
package com.dalvanex.geofence

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Persists geofences and their status metadata to SharedPreferences.
 */
class GeofenceStore(context: Context) {
  private val prefs: SharedPreferences = context.getSharedPreferences(
    "DalvaNexGeofence", Context.MODE_PRIVATE
  )

  /**
   * This single key holds the entire geofence map as one JSON string.
   */
  private val storageKey = "dalvanex.geofence.store"

  /**
   * Absent or JSON-null timestamps become null, a missing submitPending becomes false and a
   * missing submitFailureCount becomes 0; null input gives the empty status.
   */
  private fun parseStatus(json: JSONObject?): GeofenceEventStatus {
    if (json == null) {
      return GeofenceEventStatus.empty()
    }

    val occurredAt: Long? = if (json.has("occurredAt") && !json.isNull("occurredAt")) {
      json.getLong("occurredAt")
    } else null

    // These two fields are never written as JSON null by statusToJson, so only has() is checked.
    val submitPending: Boolean = if (json.has("submitPending")) {
      json.getBoolean("submitPending")
    } else false

    val submitLastAttemptAt: Long? = if (json.has("submitLastAttemptAt") && !json.isNull("submitLastAttemptAt")) {
      json.getLong("submitLastAttemptAt")
    } else null

    val submitSuccessAt: Long? = if (json.has("submitSuccessAt") && !json.isNull("submitSuccessAt")) {
      json.getLong("submitSuccessAt")
    } else null

    val submitFailureCount: Int = if (json.has("submitFailureCount")) {
      json.getInt("submitFailureCount")
    } else 0

    val submitSkippedAt: Long? = if (json.has("submitSkippedAt") && !json.isNull("submitSkippedAt")) {
      json.getLong("submitSkippedAt")
    } else null

    return GeofenceEventStatus(
      occurredAt,
      submitPending,
      submitLastAttemptAt,
      submitSuccessAt,
      submitFailureCount,
      submitSkippedAt
    )
  }

  /**
   * Null timestamps are written as JSONObject.NULL so the key is still present, and the isNull
   * checks in parseStatus turn them back into null on the next load.
   */
  private fun statusToJson(status: GeofenceEventStatus): JSONObject {
    val json = JSONObject()
    json.put("occurredAt", status.occurredAt ?: JSONObject.NULL)
    json.put("submitPending", status.submitPending)
    json.put("submitLastAttemptAt", status.submitLastAttemptAt ?: JSONObject.NULL)
    json.put("submitSuccessAt", status.submitSuccessAt ?: JSONObject.NULL)
    json.put("submitFailureCount", status.submitFailureCount)
    json.put("submitSkippedAt", status.submitSkippedAt ?: JSONObject.NULL)
    return json
  }

  private fun loadGeofences(): Map<String, Geofence> {
    var result: Map<String, Geofence> = emptyMap()

    val jsonString: String? = try {
      prefs.getString(storageKey, null)
    } catch (error: Exception) {
      println("DalvaNex | Geofence | Store | Failed to load stored geofences: $error")
      return emptyMap()
    }

    if (jsonString == null) {
      // A first run with nothing saved is logged this way too and also yields an empty map.
      println("DalvaNex | Geofence | Store | Failed to load stored geofences: no saved data")
      return emptyMap()
    }

    try {
      val json: JSONObject = JSONObject(jsonString)

      val keys = json.keys()
      while (keys.hasNext()) {
        val key: String = keys.next()
        // Any exception while reading one entry, such as a missing id or a non-numeric latitude,
        // ends the whole loop, and the catch below returns an empty map instead of the entries
        // parsed so far.
        val geofenceJson: JSONObject = json.getJSONObject(key)

        // Migration: convert legacy enteredAt (epoch seconds) to enterStatus
        val enterStatus: GeofenceEventStatus = if (geofenceJson.has("enterStatus") && !geofenceJson.isNull("enterStatus")) {
          parseStatus(geofenceJson.getJSONObject("enterStatus"))
        } else if (geofenceJson.has("enteredAt") && !geofenceJson.isNull("enteredAt")) {
          val legacyEnteredAt: Int = geofenceJson.optInt("enteredAt", 0)
          // optInt returns 0 for a value that is not a number, and 0 is treated as never entered.
          if (legacyEnteredAt != 0) {
            GeofenceEventStatus(occurredAt = legacyEnteredAt.toLong() * 1000L)
          } else {
            GeofenceEventStatus.empty()
          }
        } else {
          GeofenceEventStatus.empty()
        }

        val dwellStatus: GeofenceEventStatus = if (geofenceJson.has("dwellStatus") && !geofenceJson.isNull("dwellStatus")) {
          parseStatus(geofenceJson.getJSONObject("dwellStatus"))
        } else {
          GeofenceEventStatus.empty()
        }

        val exitStatus: GeofenceEventStatus = if (geofenceJson.has("exitStatus") && !geofenceJson.isNull("exitStatus")) {
          parseStatus(geofenceJson.getJSONObject("exitStatus"))
        } else {
          GeofenceEventStatus.empty()
        }

        // id, type, latitude, longitude and radius are required and throw when absent, while the
        // opt fields give an empty string for a missing key.
        val geofence: Geofence = Geofence(
          id = geofenceJson.getString("id"),
          type = geofenceJson.getString("type"),
          name = geofenceJson.optString("name"),
          latitude = geofenceJson.getDouble("latitude"),
          longitude = geofenceJson.getDouble("longitude"),
          radius = geofenceJson.getDouble("radius"),
          placeId = geofenceJson.optString("placeId"),
          pulseLocationType = geofenceJson.optString("pulseLocationType"),
          pulseLocationId = geofenceJson.optString("pulseLocationId"),
          tenstreetPlacesId = geofenceJson.optString("tenstreetPlacesId"),
          dwellDelay = if (geofenceJson.has("dwellDelay") && !geofenceJson.isNull("dwellDelay")) {
            geofenceJson.getDouble("dwellDelay")
          } else null,
          cancelDelay = if (geofenceJson.has("cancelDelay") && !geofenceJson.isNull("cancelDelay")) {
            geofenceJson.getDouble("cancelDelay")
          } else null,
          alwaysSendEnter = if (geofenceJson.has("alwaysSendEnter") && !geofenceJson.isNull("alwaysSendEnter")) {
            geofenceJson.getBoolean("alwaysSendEnter")
          } else null,
          alwaysSendExit = if (geofenceJson.has("alwaysSendExit") && !geofenceJson.isNull("alwaysSendExit")) {
            geofenceJson.getBoolean("alwaysSendExit")
          } else null,
          createdAt = if (geofenceJson.has("createdAt") && !geofenceJson.isNull("createdAt")) {
            geofenceJson.getLong("createdAt")
          } else null,
          enterStatus = enterStatus,
          dwellStatus = dwellStatus,
          exitStatus = exitStatus
        )

        // Entries are keyed by the stored id field, not by the outer JSON key, so if two entries
        // share an id the one read last replaces the other.
        result = result + (geofence.id to geofence)
      }

      return result
    } catch (error: Exception) {
      println("DalvaNex | Geofence | Store | Failed to parse geofences from JSON: $error")
      return emptyMap()
    }
  }

  /**
   * Entries are keyed by geofence.id and the map keys are ignored, so putGeofence("a", value)
   * where value.id is "b" is stored and reloaded under "b".
   */
  private fun saveGeofences(geofences: Map<String, Geofence>) {
    val json = JSONObject()

    for (geofence in geofences.values) {
      val geofenceJson = JSONObject()
      geofenceJson.put("id", geofence.id)
      geofenceJson.put("type", geofence.type)
      geofenceJson.put("name", geofence.name)
      geofenceJson.put("latitude", geofence.latitude)
      geofenceJson.put("longitude", geofence.longitude)
      geofenceJson.put("radius", geofence.radius)
      geofenceJson.put("placeId", geofence.placeId)
      geofenceJson.put("pulseLocationType", geofence.pulseLocationType)
      geofenceJson.put("pulseLocationId", geofence.pulseLocationId)
      geofenceJson.put("tenstreetPlacesId", geofence.tenstreetPlacesId)
      geofenceJson.put("dwellDelay", geofence.dwellDelay ?: JSONObject.NULL)
      geofenceJson.put("cancelDelay", geofence.cancelDelay ?: JSONObject.NULL)
      geofenceJson.put("alwaysSendEnter", geofence.alwaysSendEnter ?: JSONObject.NULL)
      geofenceJson.put("alwaysSendExit", geofence.alwaysSendExit ?: JSONObject.NULL)
      geofenceJson.put("createdAt", geofence.createdAt ?: JSONObject.NULL)
      geofenceJson.put("enterStatus", statusToJson(geofence.enterStatus))
      geofenceJson.put("dwellStatus", statusToJson(geofence.dwellStatus))
      geofenceJson.put("exitStatus", statusToJson(geofence.exitStatus))

      json.put(geofence.id, geofenceJson)
    }

    val editor = prefs.edit()
    editor.putString(storageKey, json.toString())
    // commit() writes synchronously on the calling thread.
    editor.commit()
    editor.apply()
  }

  @Synchronized
  fun clearAll() {
    saveGeofences(emptyMap())
  }

  /**
   * Not synchronized; each call parses the whole store and returns newly built objects, so changes
   * made to a returned geofence or its statuses are kept only after putGeofence.
   */
  fun getGeofence(id: String): Geofence? {
    return loadGeofences()[id]
  }

  fun getAllGeofences(): Map<String, Geofence> {
    return loadGeofences()
  }

  /**
   * Loads, edits and rewrites the full map; removing an unknown key still rewrites the unchanged
   * data. Edits are synchronized, so a submit thread and a tick cannot undo each other's writes to
   * other geofences.
   */
  @Synchronized
  fun removeGeofence(key: String) {
    saveGeofences(getAllGeofences() - key)
  }

  @Synchronized
  fun putGeofence(key: String, value: Geofence) {
    // Replaces any existing entry for the key with the new value.
    saveGeofences(getAllGeofences() + (key to value))
  }
}
