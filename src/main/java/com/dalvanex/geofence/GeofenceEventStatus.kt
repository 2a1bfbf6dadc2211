/*
 * Records the event time and submission progress for one geofence event, with every timestamp kept
 * as epoch milliseconds in mutable fields. GeofenceStore persists these raw numbers as JSON, while
 * toMap renders them as UTC ISO-8601 strings for output. Equality and hashing compare all six
 * fields by value.
 */
package com.dalvanex.geofence

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class GeofenceEventStatus(
  var occurredAt: Long? = null,
  var submitPending: Boolean = false,
  var submitLastAttemptAt: Long? = null,
  var submitSuccessAt: Long? = null,
  var submitFailureCount: Int = 0,
  var submitSkippedAt: Long? = null
) {
  companion object {
    /**
     * XXX prints a zero offset as Z, and the pattern has no fraction, so 1500 ms formats as
     * 1970-01-01T00:00:01Z and the milliseconds are dropped.
     */
    private val isoFormatter: DateTimeFormatter =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")

    /**
     * A null input gives a null output, so unset timestamps stay null in toMap.
     */
    fun formatEpochMillis(epochMillis: Long?): String? {
      if (epochMillis == null) {
        return null
      }

      return Instant.ofEpochMilli(epochMillis)
        .atOffset(ZoneOffset.UTC)
        .format(isoFormatter)
    }

    /**
     * No timestamps, not pending and zero failures; this is the default for events that have not
     * happened.
     */
    fun empty(): GeofenceEventStatus = GeofenceEventStatus()
  }

  /**
   * Timestamps become formatted strings, while the pending flag and failure count pass through
   * unchanged.
   */
  fun toMap(): HashMap<String, Any?> {
    return hashMapOf(
      "occurredAt" to formatEpochMillis(occurredAt),
      "submitPending" to submitPending,
      "submitLastAttemptAt" to formatEpochMillis(submitLastAttemptAt),
      "submitSuccessAt" to formatEpochMillis(submitSuccessAt),
      "submitFailureCount" to submitFailureCount,
      "submitSkippedAt" to formatEpochMillis(submitSkippedAt)
    )
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is GeofenceEventStatus) return false

    return occurredAt == other.occurredAt &&
      submitPending == other.submitPending &&
      submitLastAttemptAt == other.submitLastAttemptAt &&
      submitSuccessAt == other.submitSuccessAt &&
      submitFailureCount == other.submitFailureCount &&
      submitSkippedAt == other.submitSkippedAt
  }

  /**
   * Uses the same six fields as equals, so equal statuses hash alike; because the fields are vars,
   * changing one after adding the object to a hash set changes its hash.
   */
  override fun hashCode(): Int {
    var result = occurredAt?.hashCode() ?: 0
    result = 31 * result + submitPending.hashCode()
    result = 31 * result + (submitLastAttemptAt?.hashCode() ?: 0)
    result = 31 * result + (submitSuccessAt?.hashCode() ?: 0)
    result = 31 * result + submitFailureCount
    result = 31 * result + (submitSkippedAt?.hashCode() ?: 0)
    return result
  }

  /**
   * Prints raw epoch milliseconds, not the formatted strings from toMap.
   */
  override fun toString(): String {
    return "GeofenceEventStatus(" +
      "occurredAt=$occurredAt, " +
      "submitPending=$submitPending, " +
      "submitLastAttemptAt=$submitLastAttemptAt, " +
      "submitSuccessAt=$submitSuccessAt, " +
      "submitFailureCount=$submitFailureCount, " +
      "submitSkippedAt=$submitSkippedAt)"
  }
}
