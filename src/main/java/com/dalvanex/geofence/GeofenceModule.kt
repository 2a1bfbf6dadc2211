/*
 * React Native bridge module that forwards JavaScript calls to a bound GeofenceService and sends
 * the service's broadcasts back to JavaScript as events. start must run first. It registers a
 * receiver for the service's response action, starts the service with the config and binds to it.
 * serviceConnection then fills geofenceService, and until that happens the geofence calls answer
 * false or null. A listener count kept by addListener and removeListeners decides whether events
 * are emitted, and the count is also pushed to the service.
 */
package com.dalvanex.geofence

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import app.geofence.GeofenceLogger
import geofencing.GeofenceType
import app.geofence.LogLevel
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.UUID

@SuppressLint("MissingPermission")
class GeofenceModule internal constructor(context: ReactApplicationContext) :
  GeofenceSpec(context) {
  override fun getName(): String {
    return NAME
  }

  

  /**
   * Used only for binding. The config travels on the separate intent that start passes to
   * startService.
   */
  private val serviceIntent: Intent = Intent(
    reactApplicationContext,
    GeofenceService::class.java
  )
  private var geofenceService: GeofenceService? = null
  private var geofenceServiceReceiver: BroadcastReceiver? = null
  /**
   * Number of JavaScript listeners across all event names. hasListeners mirrors listenersCt > 0.
   */
  private var listenersCt = 0
  private var hasListeners = false

  private val serviceConnection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
      GeofenceLogger.info("Service connected")
      // The cast works only because the service hands out its LocalBinder, which means it runs in
      // the same process.
      this@GeofenceModule.geofenceService = (service as GeofenceService.LocalBinder).service
      // Listener changes made before binding never reached the service, so the current state is
      // pushed on connect.
      this@GeofenceModule.geofenceService?.setListenersRegistered(hasListeners)
    }

    override fun onServiceDisconnected(name: ComponentName) {
      GeofenceLogger.info("Service disconnected")
      // After a disconnect, every call that needs the service falls back to its false or null
      // answer.
      this@GeofenceModule.geofenceService = null
    }
  }

  private fun onMessageFromService(context: Context, intent: Intent) {
    val extras = intent.extras ?: run {
      GeofenceLogger.info("Unable to handle message from service: extras is null")
      return
    }
    val name = extras.getString("name") ?: run {
      GeofenceLogger.info("Unable to handle message from service: name is null")
      return
    }
    // The body is optional. A body that is missing or is not a HashMap becomes null, and the event
    // is sent without data.
    val body = intent.getSerializableExtra("body") as? HashMap<String, Any>

    GeofenceLogger.log(LogLevel.DEBUG, "Received message from geofence service: $name, $body")

    sendEventIfPossible(name, body?.let(Arguments::makeNativeMap))
  }

  private fun sendEventIfPossible(eventName: String, eventData: ReadableMap?) {
    // Events that arrive with no listeners are logged and dropped, not queued.
    if (hasListeners) {
      val emitter = reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)

      GeofenceLogger.log(LogLevel.DEBUG, "Sending event $eventName: $eventData")
      emitter.emit(eventName, eventData)
    } else {
      GeofenceLogger.log(LogLevel.DEBUG, "Not sending event $eventName: no listeners registered")
    }
  }

  @ReactMethod
  fun addListener(eventName: String?) {
    // One counter serves every event name, so eventName is used only for logging.
    listenersCt++
    hasListeners = listenersCt > 0
    geofenceService?.setListenersRegistered(hasListeners)
    GeofenceLogger.log(LogLevel.DEBUG, "Added listener $eventName, new count: $listenersCt")
  }

  @ReactMethod
  override fun clearGeofences(callback: Callback) {
    // Clears the logs and every geofence, then restarts the location listener. The callback gets
    // false when the service is not bound.
    geofenceService?.apply {
      GeofenceLogger.clear()
      removeAllGeofences()
      startLocationListener()

      sendEventIfPossible(GeofenceAction.geofencesDidChange.eventName, null)
      callback.invoke(true)
    } ?: callback.invoke(false)
  }

  override fun getConstants(): Map<String, Any?> {
    return mutableMapOf()
  }

  @ReactMethod
  override fun getGeofences(callback: Callback) {
    // Optional fields and timestamps that are null are left out instead of written as null.
    // Timestamps are sent as strings from formatEpochMillis. The three status blocks share one
    // layout, so a field change must be made in all three.
    geofenceService?.apply {
      callback.invoke(Arguments.createArray().apply {
        for (geofence in getAllGeofences()) {
          pushMap(Arguments.createMap().apply {
            putString("id", geofence.id)
            putString("type", geofence.type)
            geofence.name?.let { putString("name", it) }
            putDouble("latitude", geofence.latitude)
            putDouble("longitude", geofence.longitude)
            putDouble("radius", geofence.radius)
            geofence.placeId?.let { putString("placeId", it) }
            geofence.pulseLocationType?.let { putString("pulseLocationType", it) }
            geofence.pulseLocationId?.let { putString("pulseLocationId", it) }
            geofence.tenstreetPlacesId?.let { putString("tenstreetPlacesId", it) }
            geofence.createdAt?.let { putString("createdAt", GeofenceEventStatus.formatEpochMillis(it)) }
            putMap("enterStatus", Arguments.createMap().apply {
              geofence.enterStatus.occurredAt?.let { putString("occurredAt", GeofenceEventStatus.formatEpochMillis(it)) }
              putBoolean("submitPending", geofence.enterStatus.submitPending)
              geofence.enterStatus.submitLastAttemptAt?.let { putString("submitLastAttemptAt", GeofenceEventStatus.formatEpochMillis(it)) }
              geofence.enterStatus.submitSuccessAt?.let { putString("submitSuccessAt", GeofenceEventStatus.formatEpochMillis(it)) }
              putInt("submitFailureCount", geofence.enterStatus.submitFailureCount)
              geofence.enterStatus.submitSkippedAt?.let { putString("submitSkippedAt", GeofenceEventStatus.formatEpochMillis(it)) }
            })
            putMap("dwellStatus", Arguments.createMap().apply {
              geofence.dwellStatus.occurredAt?.let { putString("occurredAt", GeofenceEventStatus.formatEpochMillis(it)) }
              putBoolean("submitPending", geofence.dwellStatus.submitPending)
              geofence.dwellStatus.submitLastAttemptAt?.let { putString("submitLastAttemptAt", GeofenceEventStatus.formatEpochMillis(it)) }
              geofence.dwellStatus.submitSuccessAt?.let { putString("submitSuccessAt", GeofenceEventStatus.formatEpochMillis(it)) }
              putInt("submitFailureCount", geofence.dwellStatus.submitFailureCount)
              geofence.dwellStatus.submitSkippedAt?.let { putString("submitSkippedAt", GeofenceEventStatus.formatEpochMillis(it)) }
            })
            putMap("exitStatus", Arguments.createMap().apply {
              geofence.exitStatus.occurredAt?.let { putString("occurredAt", GeofenceEventStatus.formatEpochMillis(it)) }
              putBoolean("submitPending", geofence.exitStatus.submitPending)
              geofence.exitStatus.submitLastAttemptAt?.let { putString("submitLastAttemptAt", GeofenceEventStatus.formatEpochMillis(it)) }
              geofence.exitStatus.submitSuccessAt?.let { putString("submitSuccessAt", GeofenceEventStatus.formatEpochMillis(it)) }
              putInt("submitFailureCount", geofence.exitStatus.submitFailureCount)
              geofence.exitStatus.submitSkippedAt?.let { putString("submitSkippedAt", GeofenceEventStatus.formatEpochMillis(it)) }
            })
          })
        }
      })
    } ?: callback.invoke(null)
  }

  @ReactMethod
  override fun getLogs(promise: Promise) {
    promise.resolve(Arguments.createArray().apply {
      for (log in GeofenceLogger.getLogs()) {
        pushString(log)
      }
    })
  }

  @ReactMethod
  override fun removeGeofence(id: String, callback: Callback) {
    geofenceService?.apply {
      val geofence = getGeofence(id)

      // Only user-created fences can be removed from JavaScript. Unknown ids and other types
      // answer false and emit no change event.
      if (geofence == null || geofence.type != GeofenceType.userCreated) {
        GeofenceLogger.info("Not removing geofence '$id' because it does not exist or was not user-created")
        callback.invoke(false)
        // This return leaves the whole method, so the ?: fallback below does not invoke the
        // callback a second time.
        return
      }

      // Inside apply, this resolves to the service's one-argument removeGeofence, not this module
      // method.
      val removed = removeGeofence(id)

      sendEventIfPossible(GeofenceAction.geofencesDidChange.eventName, null)
      callback.invoke(removed)
    } ?: callback.invoke(false)
  }

  @ReactMethod
  fun removeListeners(count: Int?) {
    // A null count subtracts nothing, and the counter can go below zero. For example, 1 minus 3
    // gives -2, hasListeners is false, and one later addListener only brings it to -1.
    listenersCt -= count ?: 0
    hasListeners = listenersCt > 0
    geofenceService?.setListenersRegistered(hasListeners)
    GeofenceLogger.log(LogLevel.DEBUG, "Removed $count listeners, new count: $listenersCt")
  }

  @ReactMethod
  override fun setGeofence(
    latitude: Double,
    longitude: Double,
    radius: Double,
    callback: Callback
  ) {
    geofenceService?.apply {
      // The random UUID returned to JavaScript is the id that removeGeofence later expects.
      val id = UUID.randomUUID().toString()
      // The delays and alwaysSend flags keep their null defaults, and all three statuses start
      // empty.
      addGeofence(
        Geofence(
          id = id,
          type = GeofenceType.userCreated,
          name = null,
          latitude = latitude,
          longitude = longitude,
          radius = radius,
          placeId = null,
          pulseLocationType = null,
          pulseLocationId = null,
          tenstreetPlacesId = null,
          createdAt = System.currentTimeMillis(),
        )
      )
      sendEventIfPossible(GeofenceAction.geofencesDidChange.eventName, null)
      callback.invoke(id)
    } ?: callback.invoke(null)
  }

  @ReactMethod
  override fun start(config: ReadableMap, promise: Promise) {
    // The activity serves as the context for startService. Binding later uses the application
    // context.
    val context = reactApplicationContext.currentActivity
      ?: return promise.reject("GEOFENCE_SERVICE_START_FAILED", "Failed to start service: no current activity")

    // Register the receiver
    if (geofenceServiceReceiver == null) {
      // The receiver is registered once per module instance, before the service starts, so the
      // service's first broadcasts are caught. RECEIVER_NOT_EXPORTED keeps broadcasts from other
      // apps out.
      geofenceServiceReceiver =
        object : BroadcastReceiver() {
          override fun onReceive(context: Context, intent: Intent) {
            this@GeofenceModule.onMessageFromService(context, intent)
          }
        }.also {
          ContextCompat.registerReceiver(
            reactApplicationContext,
            it,
            IntentFilter(
              "com.dalvanex.Geofence.GeofenceService.RESPONSE"
            ),
            ContextCompat.RECEIVER_NOT_EXPORTED
          )
        }
    }

    // Spawn the service if it isn't already bound
    if (geofenceService == null) {
      // Runs whenever no binding has completed yet, so a second start that arrives before
      // onServiceConnected also takes this branch.
      val intent = Intent(context, GeofenceService::class.java)
      intent.putExtras(bundleOf("config" to config.toHashMap()))
      try {
        // Any exception here rejects the promise and skips binding.
        context.startService(intent)
      } catch (e: Exception) {
        GeofenceLogger.info("Failed to start: ${e.message}")
        promise.reject("GEOFENCE_SERVICE_START_FAILED", "Failed to start service: ${e.message}")
        return
      }

      // BIND_AUTO_CREATE keeps the service created while the binding lasts. The promise below
      // resolves before onServiceConnected runs.
      reactApplicationContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
      GeofenceLogger.info("Finished running start")
    } else {
      // Update the config
      val newConfig = (HashMap<String, Any>() + config.toHashMap()) as HashMap<String, Any?>

      geofenceService?.setConfig(newConfig)
      GeofenceLogger.info("Finished updating config")
    }

    promise.resolve(true)
  }

  @ReactMethod
  override fun stop(promise: Promise) {
    // Tracking stops only if the service is bound. The binding and the receiver remain, so a later
    // start takes the config-update branch.
    geofenceService?.stopTracking()
    GeofenceLogger.clear()

    GeofenceLogger.info("Finished running stop")
    promise.resolve(true)
  }

  companion object {
    /**
     * Module name under which JavaScript sees this module.
     */
    const val NAME = "Geofence"
  }
}
