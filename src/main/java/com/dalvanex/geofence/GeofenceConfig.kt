/*
 * Holds the settings for geofence work, combining the shared event parameters passed to
 * BaseEventParams with an endpoint, trip and tracking ids and two debug switches. Instances are
 * normally built by fromMap from an untyped map, which throws when deviceSecret or
 * geofenceEndpoint is absent and otherwise leaves unset keys null, except
 * debugSimulateRequestErrors, which defaults to false.
 */
package com.dalvanex.geofence

import app.geofence.BaseEventParams

class GeofenceConfig(
  override val clientPlatform: String?,
  override val clientVersion: String?,
  override val clientBuild: Double?,
  override val clientBundle: String?,
  override val deviceSecret: String,
  override val accessToken: String?,
  override val sessionUuid: String?,
  override val pulseUserId: String?,
  override val pulseToken: String?,
  override val pulseDeviceId: String?,
  override val clientParentApp: String?,
  val geofenceEndpoint: String,
  val tripId: String?,
  val trackingId: String?,
  val debugSimulateRequestErrors: Boolean,
  val debugOverrideDwellDelay: Double?,
) : BaseEventParams(
  clientPlatform = clientPlatform,
  clientVersion = clientVersion,
  clientBuild = clientBuild,
  clientBundle = clientBundle,
  deviceSecret = deviceSecret,
  accessToken = accessToken,
  sessionUuid = sessionUuid,
  pulseUserId = pulseUserId,
  pulseToken = pulseToken,
  pulseDeviceId = pulseDeviceId,
  clientParentApp = clientParentApp
) {
  companion object {
    /**
     * Each value must already have the exact type of its cast, so a clientBuild passed as the Int
     * 42 instead of the Double 42.0 throws ClassCastException instead of becoming null.
     */
    fun fromMap(map: HashMap<String, Any?>): GeofenceConfig {
      val deviceSecret = map["deviceSecret"] as String?
      val geofenceEndpoint = map["geofenceEndpoint"] as String?

      if (deviceSecret == null || geofenceEndpoint == null) {
        throw Exception("Missing required parameters deviceSecret or geofenceEndpoint")
      }

      return GeofenceConfig(
        // Base
        clientPlatform = map["clientPlatform"] as String?,
        clientVersion = map["clientVersion"] as String?,
        clientBuild = map["clientBuild"] as Double?,
        clientBundle = map["clientBundle"] as String?,
        deviceSecret = map["deviceSecret"] as String,
        accessToken = map["accessToken"] as String?,
        sessionUuid = map["sessionUuid"] as String?,
        pulseUserId = map["pulseUserId"] as String?,
        pulseToken = map["pulseToken"] as String?,
        pulseDeviceId = map["pulseDeviceId"] as String?,
        clientParentApp = map["clientParentApp"] as String?,

        // Tracking
        geofenceEndpoint = geofenceEndpoint,
        tripId = map["tripId"] as String?,
        trackingId = map["trackingId"] as String?,

        // Debug
        debugSimulateRequestErrors = map["debugSimulateRequestErrors"] as? Boolean ?: false,
        debugOverrideDwellDelay = map["debugOverrideDwellDelay"] as Double?
      )
    }
  }
}
