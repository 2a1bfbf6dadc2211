/*
 * Abstract React Native module base that declares the geofence bridge calls GeofenceModule
 * implements. Calls that read or change fences answer through callbacks, while getLogs, start and
 * stop settle promises.
 */
package com.dalvanex.geofence

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReadableMap

abstract class GeofenceSpec internal constructor(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  abstract fun clearGeofences(callback: Callback)
  abstract fun getGeofences(callback: Callback)
  abstract fun getLogs(promise: Promise)
  abstract fun removeGeofence(id: String, callback: Callback)
  /**
   * The callback receives the new fence's id, or null when no service is bound.
   */
  abstract fun setGeofence(latitude: Double, longitude: Double, radius: Double, callback: Callback)
  abstract fun start(config: ReadableMap, promise: Promise)
  abstract fun stop(promise: Promise)
}
