/*
 * Keeps geofences in a persistent store, checks each fresh location fix against them, posts enter,
 * dwell and exit transitions to an HTTP endpoint and broadcasts them to listeners.
 * startLocationListener asks for one fix, handleLocationUpdate runs tick on a coroutine, and tick
 * ends by arming a timer that calls startLocationListener again. Each transition has its own
 * status record, saved back to the store after every change, so later ticks see pending, failed,
 * posted or skipped submits. A geoReload geofence marks where the fetched set is valid; leaving it
 * or letting it age triggers a refetch. onStartCommand must run first, as it creates the store and
 * location client.
 */
package com.dalvanex.geofence

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Binder
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnTokenCanceledListener
import app.geofence.CancelAllGeofencesParams
import app.geofence.FetchGeofencesParams
import app.geofence.FetchGeofencesResponse
import app.geofence.GeofenceEvent
import app.geofence.GeofenceEventKind
import app.geofence.GeofenceLogger
import app.geofence.GeofenceSpecialKind
import app.geofence.LogLevel
import app.geofence.NotificationResources
import app.geofence.SubmitGeofenceEventParams
import java.io.IOException
import java.net.URLEncoder
import kotlin.math.min
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class GeofenceService: Service() {
    /**
     * Built by setConfig from the start intent's map. It is null before that and after
     * stopTracking, and cancelAllGeofences and handleLocationUpdate throw while it is null.
     */
    private var config: GeofenceConfig? = null
    /**
     * Assigned only in onStartCommand; any store access before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var geofenceStore: GeofenceStore
    /**
     * Null until onStartCommand, so startLocationListener requests nothing before the service has
     * started.
     */
    private var locationClient: FusedLocationProviderClient? = null
    /**
     * Set once by onStartCommand and cleared by stopTracking. It blocks a second start and makes
     * handleLocationUpdate refuse fixes after a stop.
     */
    private var started: Boolean = false
    /**
     * Gates most work: without listeners, sendEvent drops broadcasts, handleEntered and
     * handleDwelled return early, and handleLocationUpdate ignores fixes without scheduling the
     * next one.
     */
    private var listenersRegistered: Boolean = false
    /**
     * At most one timer is pending. Its finish starts the next location request, so cancelling it
     * stops the polling loop until something calls startLocationListener again.
     */
    private var locationTimer: CountDownTimer? = null
    /**
     * Stamped when a full refresh begins and cleared to null when it succeeds, so a non-null value
     * means the last attempt failed; isFullRefreshBackedOff measures the wait from it.
     */
    private var lastFullRefresh: Long? = null
    /**
     * Index into refreshBackoffSeconds, capped at its last entry; reset on success, by setConfig
     * and by stopTracking.
     */
    private var refreshFailures: Int = 0
    /**
     * Starts true, so the first ON_RESUME does not run handleEnterForeground; only a real change
     * of state triggers the foreground or background handlers.
     */
    private var inForeground: Boolean = true
    /**
     * Seconds to wait after a failed full refresh, indexed by failure count: after 3 failures the
     * wait is 8 s, and from 6 failures on it stays 64 s.
     */
    private val refreshBackoffSeconds = doubleArrayOf(0.0, 2.0, 4.0, 8.0, 16.0, 32.0, 64.0)
    /**
     * Seconds to wait before retrying a transition submit, indexed by that transition's failure
     * count. There are 13 entries, so once the count reaches 13 the next check resets the whole
     * geofence instead of retrying.
     */
    private val submitBackoffSeconds = doubleArrayOf(0.0, 2.0, 4.0, 8.0, 16.0, 32.0, 64.0, 64.0, 64.0, 64.0, 64.0, 64.0, 64.0)
    /**
     * Sent as the fetch limit; a larger response is only logged, and every fetched geofence is
     * still stored.
     */
    private val maxGeofences = 20;

    /**
     * Returned from onBind so clients in the same process can call the public methods directly.
     */
    private val binder = LocalBinder()

    /**
     * Forwards process lifecycle events; it is registered on the main thread in onStartCommand.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        this.onAppLifecycleEvent(event)
    }

    /**
     * Only ACCESS_BACKGROUND_LOCATION counts; a fine or coarse grant alone returns false.
     */
    private fun hasBackgroundPermission(): Boolean {
        val permission = ContextCompat.checkSelfPermission(
            applicationContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION
        )
        return permission == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Runs the handlers only on a change of state. Example: ON_PAUSE while in the foreground runs
     * handleEnterBackground and clears inForeground, and a later ON_DESTROY then runs
     * handleAppTerminate; an ON_DESTROY that arrives while still in the foreground only clears the
     * flag.
     */
    private fun onAppLifecycleEvent(event: Lifecycle.Event) {
        GeofenceLogger.log(LogLevel.DEBUG, "Received app lifecycle event: ${event.name}")
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                if (!inForeground) {
                    handleEnterForeground()
                }
                inForeground = true
            }
            Lifecycle.Event.ON_PAUSE -> {
                if (inForeground) {
                    handleEnterBackground()
                }
                inForeground = false
            }
            Lifecycle.Event.ON_DESTROY -> {
                if (!inForeground) {
                    handleAppTerminate()
                }
                inForeground = false
            }
            else -> {}
        }
    }

    /**
     * Checked from background down to coarse, and the result is sent as locationPermission with
     * every request; either foreground-only grant gives the same value.
     */
    private fun getAuthorizationStatus(): String {
        if (
            ContextCompat.checkSelfPermission(
                applicationContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return "authorizedAlways"
        }

        if (
            ContextCompat.checkSelfPermission(
                applicationContext, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return "authorizedWhenInUse"
        }
        if (
            ContextCompat.checkSelfPermission(
                applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return "authorizedWhenInUse"
        }
        return "notDetermined"
    }

    /**
     * After start, either keeps tracking through a foreground notification when background
     * permission is granted, or cancels the polling timer and asks the server to cancel every
     * entered geofence.
     */
    private fun handleEnterBackground() {
        GeofenceLogger.info("App did enter background")
        inForeground = false

        if (!started) {
            return
        }

        // The cancel request blocks on the network, so it runs on a plain thread; a failure is
        // only logged and the local entry times stay set.
        if (!hasBackgroundPermission()) {
            cancelTimer()
            // Without background permission, exit all geofences on the server.
            val t = Thread(Runnable() {
                try {
                    cancelAllGeofences("applicationDidEnterBackground")
                    GeofenceLogger.info("Finished canceling geofences")
                } catch (e: Exception) {
                    GeofenceLogger.info("Failed to cancel geofences: $e")
                }
            })
            GeofenceLogger.info("Background location permission is not granted; going to cancel any unexited geofences")
            t.start()
            return
        }

        // A location-type foreground service lets the timer-driven polling go on while the app is
        // in the background.
        startForegroundNotification()
    }

    /**
     * Requests a fix at once instead of waiting for the pending timer; the tick that follows
     * cancels and re-arms that timer.
     */
    private fun handleEnterForeground() {
        GeofenceLogger.info("App did enter foreground")
        inForeground = true
        stopForegroundNotification()
        startLocationListener()
    }

    /**
     * Cancels on the server only when background permission is missing; with it, the entered
     * geofences are kept as they are.
     */
    private fun handleAppTerminate() {
        GeofenceLogger.info("App will terminate")
        inForeground = false

        GeofenceLogger.info("Going to cancel any unexited geofences")
        if (!hasBackgroundPermission()) {
            Thread {
                try {
                    cancelAllGeofences("applicationWillTerminate")
                    GeofenceLogger.info("Finished canceling geofences")
                } catch (e: Exception) {
                    GeofenceLogger.info("Failed to cancel geofences: $e")
                }
            }.start()
        }
    }

    /**
     * Posts a dwell event only for a geofence that is entered, whose exit was not skipped and
     * whose dwell is neither posted nor in flight. The first call stamps dwellStatus.occurredAt,
     * and later calls retry under backoff. Example: after 2 failed submits with the last attempt 3
     * s ago, submitBackoffSeconds[2] is 4 s, so it waits; at 4 s or later it submits again.
     */
    private fun handleDwelled(id: String, location: Location, config: GeofenceConfig) {
        if (!this.listenersRegistered) {
            GeofenceLogger.log(LogLevel.DEBUG, "Not posting dwelled geofence; listeners are not yet registered")
            return
        }

        var geofence = this.geofenceStore.getGeofence(id)

        if (geofence == null) {
            GeofenceLogger.info("Dwelled in non-cached geofence: '$id'")
            return
        }

        if (geofence.enterStatus.occurredAt == null) {
            GeofenceLogger.log(LogLevel.DEBUG, "Received 'dwell' event for non-entered geofence: '$id'")
            return
        }
        if (geofence.exitStatus.submitSkippedAt != null) {
            GeofenceLogger.log(LogLevel.DEBUG, "Not posting dwelled geofence '$id'; already skipped exit")
            return
        }

        if (geofence.dwellStatus.submitSuccessAt != null) {
            GeofenceLogger.log(LogLevel.DEBUG, "Already successfully posted 'dwell' event for geofence: '$id'")
            return
        }

        if (geofence.dwellStatus.submitPending) {
            GeofenceLogger.log(LogLevel.DEBUG, "Waiting for response from 'dwell' event for geofence: '$id'")
            return
        }

        if (geofence.dwellStatus.occurredAt == null) {
            GeofenceLogger.info("Dwelled in geofence: '${geofence.id}'")
            geofence.dwellStatus.occurredAt = System.currentTimeMillis()
            this.geofenceStore.putGeofence(geofence.id, geofence)
        }

        // submitLastAttemptAt is cleared on success and pending was ruled out above, so a value
        // here means the last attempt failed; with no value the submit runs at once.
        var lastAttemptSeconds = 0L
        geofence.dwellStatus.submitLastAttemptAt?.let { lastAttemptAt ->
            lastAttemptSeconds = (System.currentTimeMillis() - lastAttemptAt) / 1000
            val attemptCount = geofence.dwellStatus.submitFailureCount;
            // A count of 13 is past the last index, 12; resetGeofence clears all three statuses,
            // so the next tick inside the geofence starts a fresh entry.
            if (attemptCount > this.submitBackoffSeconds.size - 1) {
                GeofenceLogger.log(LogLevel.DEBUG, "Dwelled geofence has used all available attempts; resetting")
                this.resetGeofence(geofence.id)
                return
            }
            val secondsBetween = this.submitBackoffSeconds[attemptCount]
            if (lastAttemptSeconds < secondsBetween) {
                GeofenceLogger.log(LogLevel.DEBUG, "Not posting dwelled geofence; $lastAttemptSeconds" + "s/" + secondsBetween + "s have elapsed (attempt $attemptCount)")
                return
            }
        }
        // Runs on a new thread because postTransitionEvent blocks on the network; the tick does
        // not wait for it.
        Thread { this.submitDwellEvent(geofence, config, location) }.start()
    }

    /**
     * Marks the submit pending and stamps the attempt, saving both before the request, so a tick
     * that runs during the request sees submitPending and does not submit again. On success the
     * attempt time and failure count are cleared and the success time is stamped. On failure
     * pending is cleared and the count raised while submitLastAttemptAt stays, which drives the
     * backoff in handleDwelled. Unlike enter and exit, no broadcast follows.
     */
    private fun submitDwellEvent(geofence: Geofence, config: GeofenceConfig, location: Location) {
        var eventStatus = geofence.dwellStatus
        try {
            eventStatus.submitPending = true
            eventStatus.submitLastAttemptAt = System.currentTimeMillis()
            this.geofenceStore.putGeofence(geofence.id, geofence)
            // A count of 0 always throws, since the random bound is at least 1, and a count of 3
            // never does, so each submit fails one to three times before it can succeed.
            if (config.debugSimulateRequestErrors) {
                if (eventStatus.submitFailureCount < (1..3).random()) {
                    throw Exception("test failure ${eventStatus.submitFailureCount}")
                }
            }
            this.postTransitionEvent(
                event = GeofenceEvent(kind = GeofenceEventKind.dwell, geofence),
                location = location,
                config = config,
            )
            GeofenceLogger.info("Submitted 'dwell' event for geofence '${geofence.id}'")
            eventStatus.submitPending = false
            eventStatus.submitLastAttemptAt = null
            eventStatus.submitFailureCount = 0;
            eventStatus.submitSuccessAt = System.currentTimeMillis()
            this.geofenceStore.putGeofence(geofence.id, geofence)
        } catch (e: Exception) {
            eventStatus.submitPending = false
            eventStatus.submitFailureCount += 1
            this.geofenceStore.putGeofence(geofence.id, geofence)
            GeofenceLogger.info("Failed to submit 'dwell' event for geofence '${geofence.id}': $e; was failure ${eventStatus.submitFailureCount}")
        }
    }

    /**
     * Same status handling as submitDwellEvent, applied to enterStatus; the transition is
     * broadcast after the attempt whether it succeeded or failed.
     */
    private fun submitEnterEvent(geofence: Geofence, config: GeofenceConfig, location: Location) {
        var eventStatus = geofence.enterStatus
        try {
            eventStatus.submitPending = true
            eventStatus.submitLastAttemptAt = System.currentTimeMillis()
            this.geofenceStore.putGeofence(geofence.id, geofence);
            if (config.debugSimulateRequestErrors) {
                if (eventStatus.submitFailureCount < (1..3).random()) {
                    throw Exception("test failure ${eventStatus.submitFailureCount}")
                }
            }
            this.postTransitionEvent(
                event = GeofenceEvent(kind = GeofenceEventKind.enter, geofence),
                location = location,
                config = config,
            )
            GeofenceLogger.info("Submitted 'enter' event for geofence '${geofence.id}'")
            eventStatus.submitPending = false
            eventStatus.submitLastAttemptAt = null
            eventStatus.submitFailureCount = 0;
            eventStatus.submitSuccessAt = System.currentTimeMillis()
            this.geofenceStore.putGeofence(geofence.id, geofence);
        } catch (e: Exception) {
            eventStatus.submitPending = false
            eventStatus.submitFailureCount += 1
            this.geofenceStore.putGeofence(geofence.id, geofence)
            GeofenceLogger.info("Failed to submit 'enter' event for geofence '${geofence.id}': $e; was failure ${eventStatus.submitFailureCount}")
        }
        // The broadcast carries the geofence as it stands after the attempt, updated status
        // included.
        sendEvent(GeofenceAction.geofenceTransitionOccurred, GeofenceEvent(kind = GeofenceEventKind.enter, geofence).toMap())
    }

    /**
     * Same as submitEnterEvent but for exitStatus. Once the exit is posted the geofence no longer
     * counts as entered, and a later fix inside it restarts the cycle in handleEntered.
     */
    private fun submitExitEvent(geofence: Geofence, config: GeofenceConfig, location: Location) {
        var eventStatus = geofence.exitStatus
        try {
            eventStatus.submitPending = true
            eventStatus.submitLastAttemptAt = System.currentTimeMillis()
            this.geofenceStore.putGeofence(geofence.id, geofence);
            if (config.debugSimulateRequestErrors) {
                if (eventStatus.submitFailureCount < (1..3).random()) {
                    throw Exception("test failure ${eventStatus.submitFailureCount}")
                }
            }
            this.postTransitionEvent(
                event = GeofenceEvent(kind = GeofenceEventKind.exit, geofence),
                location = location,
                config = config,
            )
            GeofenceLogger.info("Submitted 'exit' event for geofence '${geofence.id}'")
            eventStatus.submitPending = false
            eventStatus.submitLastAttemptAt = null
            eventStatus.submitFailureCount = 0
            eventStatus.submitSuccessAt = System.currentTimeMillis()
            this.geofenceStore.putGeofence(geofence.id, geofence)
        } catch (e: Exception) {
            eventStatus.submitPending = false
            eventStatus.submitFailureCount += 1
            this.geofenceStore.putGeofence(geofence.id, geofence)
            GeofenceLogger.info("Failed to submit 'exit' event for geofence '${geofence.id}': $e; was failure ${eventStatus.submitFailureCount}")
        }
        sendEvent(GeofenceAction.geofenceTransitionOccurred, GeofenceEvent(kind = GeofenceEventKind.exit, geofence).toMap())
    }


    /**
     * Evaluates every stored geofence except geoReload against the fix, refreshes the set if
     * needed, then schedules the next fetch and tells listeners the set may have changed. Enter
     * and exit handling runs before the dwell check, so a fresh entry stamps occurredAt first.
     */
    private suspend fun tick(location: Location, config: GeofenceConfig) {
        GeofenceLogger.log(LogLevel.DEBUG, "Running tick for location [${location.longitude}, ${location.latitude}]")

        var geofences = this.geofenceStore.getAllGeofences()
        for (entry in geofences) {
            val geofence = entry.value
            if (geofence.type == GeofenceSpecialKind.geoReload.id) {
                continue
            }
            if (geofence.isWithin(location)) {
                this.handleEntered(id = geofence.id, location = location, config = config)
            } else {
                this.handleExited(id = geofence.id, location = location, config = config)
            }
            // debugOverrideDwellDelay is divided by 1000 and compared with secondsSinceEnter, so
            // it is given in milliseconds, while geofence.dwellDelay is used as seconds. A null
            // delay means this geofence never dwells.
            var dwellDelay: Long? = null
            if (config.debugOverrideDwellDelay != null) {
                dwellDelay = (config.debugOverrideDwellDelay / 1000).toLong()
            } else {
                dwellDelay = geofence.dwellDelay?.toLong()
            }
            // Read after handleEntered, which may have just set or restarted the entry time (0 s).
            var secondsSinceEnter: Long? = null
            geofence.enterStatus.occurredAt?.let {
                secondsSinceEnter = (System.currentTimeMillis() - it) / 1000
            }
            // Example: entered 125 s ago with dwellDelay 120 gives 125 >= 120, so handleDwelled
            // runs on every such tick; its own checks stop repeats once the dwell is posted.
            if (geofence.isWithin(location) && dwellDelay != null && secondsSinceEnter != null && secondsSinceEnter!! >= dwellDelay!!) {
                this.handleDwelled(id = geofence.id, location = location, config = config)
            }
        }

        // Check for a full refresh
        if (this.needsGeoReload(location) && this.isFullRefreshBackedOff() == false) {
            // lastFullRefresh is stamped before the request, so a failure leaves it set for the
            // backoff check. On success it is cleared, failures reset, and tick runs again on the
            // new set and returns, so the inner tick does the scheduling. The fetch runs on
            // Dispatchers.IO because it blocks on OkHttp.
            try {
                GeofenceLogger.info("Running full refresh")
                this.lastFullRefresh = System.currentTimeMillis()
                // Same simulation as the submits: zero failures always throws and three never
                // does.
                if (config.debugSimulateRequestErrors) {
                    if (refreshFailures < (1..3).random()) {
                        throw Exception("test failure $refreshFailures")
                    }
                }
                withContext(Dispatchers.IO) {
                    fetchAndStoreGeofences(location, config)
                }
                this.lastFullRefresh = null
                this.refreshFailures = 0
                this.tick(location, config)
                return;
            } catch (e: Exception) {
                GeofenceLogger.info("Failed to fetch geofences: $e")
                this.refreshFailures += 1
            }
        }

        // Recomputed after any refresh attempt. While a reload is still due or any geofence waits
        // for its exit, the next fix comes in 5 s; otherwise the wait follows the speed.
        val needsReload = needsGeoReload(location)
        val pendingGeofences = getEnteredGeofences()
        GeofenceLogger.log(LogLevel.DEBUG,"GeoReload needs refresh: $needsReload; pending: ${pendingGeofences.map { it.id }}")
        if (!needsReload && pendingGeofences.isEmpty()) {
            this.scheduleNextFetch(this.getUpdateIntervalForSpeed(location.speed));
            GeofenceLogger.log(LogLevel.DEBUG,"Stopped high-frequency location listening")
        } else {
            this.scheduleNextFetch(5000);
        }
        sendEvent(GeofenceAction.geofencesDidChange, null)
        GeofenceLogger.log(LogLevel.DEBUG, "Finished running tick")
    }

    /**
     * Example: 2 failures with the last attempt 3 s ago gives refreshBackoffSeconds[2] = 4 s, so 3
     * < 4 and the refresh is backed off. With lastFullRefresh null it never is.
     */
    private fun isFullRefreshBackedOff(): Boolean {
        if (this.lastFullRefresh != null) {
            val lastRefreshElapsed = (System.currentTimeMillis() - this.lastFullRefresh!!) / 1000
            val backoffSeconds = this.refreshBackoffSeconds[min(refreshFailures, this.refreshBackoffSeconds.size - 1)]
            if (lastRefreshElapsed < backoffSeconds) {
                GeofenceLogger.log(LogLevel.DEBUG, "Cannot full refresh; ${lastRefreshElapsed.toInt()}s elapsed, ${backoffSeconds.toInt()}s needed, has failed $refreshFailures times")
                return true
            }
        }
        return false
    }

    /**
     * The interval equals the total, so onTick does nothing useful and onFinish fires one location
     * request. Cancelling first keeps at most one fetch pending. The timer is made on the main
     * thread, as a tick's coroutine thread has no Looper for its Handler.
     */
    private fun scheduleNextFetch(maxWaitTime: Long) {
        GeofenceLogger.log(LogLevel.DEBUG, "Will fetch location in ${maxWaitTime / 1000} sec")
        Handler(Looper.getMainLooper()).post {
            this.locationTimer?.cancel()
            this.locationTimer = object : CountDownTimer(maxWaitTime, maxWaitTime) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    startLocationListener()
                }
            }
            this.locationTimer?.start()
        }
    }

    /**
     * Broadcasts only to this app's own package, with the event name and the map as a Serializable
     * extra. Events raised while no listeners are registered are dropped, not queued.
     */
    private fun sendEvent(action: GeofenceAction, map: HashMap<String, Any?>?) {
        if (!this.listenersRegistered) {
            GeofenceLogger.log(LogLevel.DEBUG, "Not sending event ${action.eventName}: no JS listeners registered")
            return
        }
        GeofenceLogger.log(LogLevel.DEBUG, "Sending event ${action.eventName}: $map");
        val intent = Intent("com.dalvanex.Geofence.GeofenceService.RESPONSE")
        intent.setPackage(this.packageName)
        intent.putExtra("name", action.eventName)
        intent.putExtra("body", map)
        this.applicationContext.sendBroadcast(intent)
    }

    /**
     * Converts m/s to mph with the factor 2.237 and shortens the wait as speed grows. Example: 10
     * m/s is about 22.4 mph, above 10 and not above 40, so 20 000 ms; 0.5 m/s is about 1.1 mph,
     * giving 120 000 ms. A speed of 0 falls to 10 000 ms.
     */
    private fun getUpdateIntervalForSpeed(speedMetersPerSec: Float): Long {
        val mph = speedMetersPerSec * 2.237
        when {
            mph > 60.0 -> {
                return 5000
            }
            mph > 40.0 -> {
                return 10000
            }
            mph > 10.0 -> {
                return 20000
            }
            mph > 5.0 -> {
                return 30000
            }
            mph > 2.0 -> {
                return 60000
            }
            mph > 0.0 -> {
                return 120000
            }
            else -> {
                return 10000 // Default to 10 seconds when speed is 0 or negative
            }
        }
    }

    /**
     * A null fix, or a failure to launch the tick, is logged and retried in 30 s; errors inside
     * the tick coroutine do not reach this catch.
     */
    private fun handleLocationResult(location: Location?) {
        try {
            if (location == null) {
                throw Exception("Location is null")
            }

            handleLocationUpdate(location)
        } catch (e: Exception) {
            GeofenceLogger.info("Failed to handle location update: $e")
            scheduleNextFetch(30000)
        }
    }

    /**
     * The exception is not logged; polling resumes in 30 s.
     */
    private fun onLocationFailure(exception: Exception) {
        scheduleNextFetch(30000)
    }

    /**
     * Registers a low-importance channel and promotes the service with an ongoing notification,
     * passing the location service type on Q and later. A failure to promote is logged, and the
     * service goes on as before.
     */
    private fun startForegroundNotification() {
        GeofenceLogger.info("Starting persistent service")
        val notificationManager = getSystemService(NotificationManager::class.java) ?: return
        val channelId = "dalvanex_foreground_service_channel"
        val channelName = "RoadWatch"
        val channel =
                NotificationChannel(
                        channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_LOW
                )
        notificationManager.createNotificationChannel(channel)

        val notification =
                NotificationCompat.Builder(this, channelId)
                        .setContentTitle("Monitoring background location")
                        .setContentText("Watching your proximity to points of interest.")
                        .setSmallIcon(NotificationResources.ICON)
                        .setOngoing(true)
                        .build()

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(1, notification)
            }
            GeofenceLogger.info("Started persistent service")
        } catch (e: Exception) {
            GeofenceLogger.info("Failed to start persistent service: $e")
        }
    }

    /**
     * Also removes the notification; it is called whether or not the service was in the
     * foreground.
     */
    private fun stopForegroundNotification() {
        GeofenceLogger.info("Stopping persistent service")
        try {
            this.stopForeground(STOP_FOREGROUND_REMOVE)
            GeofenceLogger.info("Stopped persistent service")
        } catch (e: Exception) {
            GeofenceLogger.info("Failed to stop persistent service: $e")
        }
    }

    /**
     * Builds the transition payload from the fix and config, posts it synchronously to
     * geofenceEndpoint plus the kind, and returns the response body, so callers must be off the
     * main thread. A non-success code throws IOException with the body text, which the submit
     * methods count as a failure.
     */
    private fun postTransitionEvent(
        event: GeofenceEvent,
        location: Location,
        config: GeofenceConfig,
    ): String {
        val eventName =
                when (event.kind) {
                    GeofenceEventKind.enter -> "enter"
                    GeofenceEventKind.exit -> "exit"
                    GeofenceEventKind.dwell -> "dwell"
                }

        // Calculate speed in km/h
        val speedKmh =
                if (location.speed > 0) {
                    // Speed is already in m/s, convert to km/h
                    (location.speed * 3.6).toInt()
                } else {
                    null
                }

        // Get bearing/heading if available
        val bearing =
                if (location.hasBearing() && location.bearing >= 0) {
                    location.bearing.toInt()
                } else {
                    null
                }

        // Calculate dwell duration if we have both enter and dwell times
        var dwellDuration: Long? = null
        val enterAt = event.geofence.enterStatus.occurredAt
        val dwellAt = event.geofence.dwellStatus.occurredAt
        if (event.kind == GeofenceEventKind.dwell && enterAt != null && dwellAt != null) {
            dwellDuration = (dwellAt - enterAt) / 1000
        }

        val params = SubmitGeofenceEventParams(
            clientPlatform = config.clientPlatform,
            clientVersion = config.clientVersion,
            clientBuild = config.clientBuild,
            clientBundle = config.clientBundle,
            deviceSecret = config.deviceSecret,
            accessToken = config.accessToken,
            sessionUuid = config.sessionUuid,
            locationPermission = getAuthorizationStatus(),
            pulseUserId = config.pulseUserId,
            pulseToken = config.pulseToken,
            pulseDeviceId = config.pulseDeviceId,
            clientParentApp = config.clientParentApp,
            lat = location.latitude,
            lon = location.longitude,
            type = event.geofence.type,
            geofenceLat = event.geofence.latitude,
            geofenceLon = event.geofence.longitude,
            speed = speedKmh,
            heading = bearing,
            dwellDuration = dwellDuration,
            placeId = event.geofence.placeId,
            pulseLocationType = event.geofence.pulseLocationType,
            pulseLocationId = event.geofence.pulseLocationId,
            partnerPlacesId = event.geofence.tenstreetPlacesId,
            tripId = config.tripId,
            trackingId = config.trackingId,
        )

        // eventName follows the kind, so each of the three kinds posts to its own sub-path.
        val endpoint = "${config.geofenceEndpoint}/$eventName"
        val jsonString = params.toJson().toString()
        val requestBody = jsonString.toRequestBody()
        val request = Request.Builder()
                .url(endpoint)
                .header("Content-Type", "application/json")
                .post(requestBody)
                .build()
        // A new OkHttpClient is made per call, and use closes the response whether the block
        // returns or throws.
        OkHttpClient().newCall(request).execute().use {
            response -> if (!response.isSuccessful) throw IOException(
                "Failed with code ${response.code} and error: ${response.body?.string()}"
            )
            val res = response.body?: throw IOException("No res body")
            return res.string()
        }
    }

    /**
     * Cancels only the timer; a location request already in flight still delivers, and its tick
     * re-arms polling.
     */
    private fun cancelTimer() {
        this.locationTimer?.cancel()
    }

    /**
     * Blocking call that requires config and posts a cancel_all request. Only after the server
     * accepts it is each local enterStatus.occurredAt cleared, so those geofences stop counting as
     * entered, and a later fix inside one stamps a new entry time. Any failure throws before local
     * state changes.
     */
    private fun cancelAllGeofences(reason: String) {
        val config = this.config ?: throw Exception("Config not provided")
        val params = CancelAllGeofencesParams(
            clientPlatform = config.clientPlatform,
            clientVersion = config.clientVersion,
            clientBuild = config.clientBuild,
            clientBundle = config.clientBundle,
            deviceSecret = config.deviceSecret,
            accessToken = config.accessToken,
            sessionUuid = config.sessionUuid,
            locationPermission = getAuthorizationStatus(),
            pulseUserId = config.pulseUserId,
            pulseToken = config.pulseToken,
            pulseDeviceId = config.pulseDeviceId,
            clientParentApp = config.clientParentApp,
            reason = reason,
        )
        val endpoint = "${config.geofenceEndpoint}/cancel_all"
        val jsonString = params.toJson().toString()
        val requestBody = jsonString.toRequestBody()
        val request = Request.Builder()
                .url(endpoint)
                .header("Content-Type", "application/json")
                .post(requestBody)
                .build()

        GeofenceLogger.info("Canceling any entered geofences with reason: $reason");
        OkHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful || response.body == null) throw IOException(
                "Failed with code ${response.code} and error: ${response.body?.string()}"
            )
        }
        GeofenceLogger.info("Canceled any entered geofences");

        this.geofenceStore.getAllGeofences().forEach({
            val geofence = it.value
            if (geofence.enterStatus.occurredAt != null) {
                geofence.enterStatus.occurredAt = null
                this.geofenceStore.putGeofence(geofence.id, geofence);
                GeofenceLogger.info("Locally cleared 'entered' timestamp for geofence '${geofence.id}'")
            }
        })
    }

    /**
     * Replaces the stored set with the fetched one, but keeps entered geofences whose exit is
     * still owed with their status, so that exit can still be posted. The fetch and the geoReload
     * check come before any store change, so a failed or incomplete response leaves the old set
     * intact. Example: stored A (entered), B and a reload, and fetched A, C and a reload, gives A
     * with its old status, C and the new reload.
     */
    private fun fetchAndStoreGeofences(
            location: Location,
            config: GeofenceConfig,
    ) {
        val geofences = this.fetchGeofences(location, config)
        GeofenceLogger.info("Fetched ${geofences.size} geofences: ${geofences.map { it.type }}")
        if (geofences.size > this.maxGeofences) {
            GeofenceLogger.info("Warning: Fetched geofence count (${geofences.size}) is greater than system max (${this.maxGeofences})")
        }

        // Ensure geoReload is included
        val geoReloadGeofence =
                geofences.firstOrNull { it.type == GeofenceSpecialKind.geoReload.id }
                        ?: throw Exception("fetched geofences did not include a geoReload geofence")
        var placeGeofences = geofences.filter { it.type != GeofenceSpecialKind.geoReload.id }

        var enteredGeofences = this.getEnteredGeofences()
        val enteredIds = enteredGeofences.map { it.id }.toSet()

        // Replace existing geofences except for those pending exit
        if (!enteredGeofences.isEmpty()) {
            var numRemoved = 0
            this.geofenceStore.getAllGeofences().forEach {
                if (enteredIds.contains(it.value.id)) {
                    return@forEach
                }
                if (this.removeGeofence(it.value.id)) {
                    numRemoved += 1
                }
            }
            GeofenceLogger.info("Cleared $numRemoved existing geofences; ignored ${enteredIds.size} pending")
        } else {
            this.removeAllGeofences()
            GeofenceLogger.info("No pending geofences; cleared all")
        }

        // Added first; its createdAt from the response drives the 12-hour age check in
        // needsGeoReload.
        this.addGeofence(geoReloadGeofence)

        // Add the fetched place geofences; the kept pending ones stay as they are
        placeGeofences.forEach({ if (it.id !in enteredIds) this.addGeofence(it) })

        GeofenceLogger.info("Finished fetching ${placeGeofences.size} place geofences")
    }

    /**
     * Sends only non-null params, each value URL-encoded, as a GET query, and converts the
     * response's items to Geofence. A non-success code or a missing body throws IOException.
     */
    private fun fetchGeofences(
            location: Location,
            config: GeofenceConfig,
    ): List<Geofence> {
        val params = FetchGeofencesParams(
            clientPlatform = config.clientPlatform,
            clientVersion = config.clientVersion,
            clientBuild = config.clientBuild,
            clientBundle = config.clientBundle,
            deviceSecret = config.deviceSecret,
            accessToken = config.accessToken,
            sessionUuid = config.sessionUuid,
            locationPermission = getAuthorizationStatus(),
            pulseUserId = config.pulseUserId,
            pulseToken = config.pulseToken,
            pulseDeviceId = config.pulseDeviceId,
            clientParentApp = config.clientParentApp,
            lat = location.latitude,
            lon = location.longitude,
            limit = this.maxGeofences,
            tripId = config.tripId,
            trackingId = config.trackingId,
            testLocations = false,
        )
        var queryParams = params.toMap().filterValues { it != null }.map { (key, value) -> "$key=${URLEncoder.encode(value.toString(), "UTF-8")}" }.joinToString("&")
        val endpoint = "${config.geofenceEndpoint}?${queryParams}"
        val request = Request.Builder()
            .url(endpoint)
            .get()
            .build()

        GeofenceLogger.info("Getting geofences at '${config.geofenceEndpoint}'");
        OkHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException(
                "Failed with code ${response.code} and error: ${response.body?.string()}"
            )
            val res = response.body?: throw IOException("No response body")
            val json = JSONObject(res.string())
            return FetchGeofencesResponse(json).items.map { it.toGeofence() }
        }
    }

    /**
     * Returns true when no geoReload is stored, the fix lies outside it, its createdAt is missing,
     * or it is more than 12 hours old; tick then refetches unless backed off. Example: created 13
     * hours ago gives 46 800 000 ms, which is more than 43 200 000, so true.
     */
    private fun needsGeoReload(location: Location): Boolean {
        val geoReloadGeofence =
                this.geofenceStore.getAllGeofences().values.firstOrNull {
                    it.type == GeofenceSpecialKind.geoReload.id
                }
        if (geoReloadGeofence == null) {
            GeofenceLogger.log(LogLevel.DEBUG,"No geoReload is currently stored")
            return true
        }
        // ensure device is physically in the geofence
        if (!geoReloadGeofence.isWithin(location)) {
            GeofenceLogger.log(LogLevel.DEBUG,"Device is physically outside of geoReload geofence")
            return true
        }
        // check creation date, reload if older than 12h
        val twelveHours = 1000 * 60 * 60 * 12
        val createdAt = geoReloadGeofence.createdAt
        if (createdAt != null) {
            if (System.currentTimeMillis() - createdAt > twelveHours) {
                GeofenceLogger.info("GeoReload geofence was created more than 12 hours ago")
                return true
            }
        } else {
            GeofenceLogger.info("GeoReload geofence has no createdAt date")
            return true
        }
        return false;
    }

    /**
     * These are the geofences whose exit is still owed: entered, with the exit neither posted nor
     * skipped. tick polls every 5 s while any exist, and fetchAndStoreGeofences keeps them across
     * a refresh.
     */
    private fun getEnteredGeofences(): List<Geofence> {
        return this.geofenceStore.getAllGeofences().values.filter {
            if (it.type == GeofenceSpecialKind.geoReload.id) {
                return@filter false
            }
            // Filter to geofences that have been entered but not exited
            return@filter it.enterStatus.occurredAt != null && it.exitStatus.submitSuccessAt == null && it.exitStatus.submitSkippedAt == null
        }
    }

    /**
     * Clears all three statuses after the submits run out, so the geofence looks never entered; a
     * missing id is only logged.
     */
    private fun resetGeofence(id: String) {
        var geofence = this.geofenceStore.getGeofence(id);
        if (geofence == null) {
            GeofenceLogger.info("Cannot reset geofence '$id' because it does not exist");
            return
        }
        geofence.enterStatus = GeofenceEventStatus.empty();
        geofence.dwellStatus = GeofenceEventStatus.empty();
        geofence.exitStatus = GeofenceEventStatus.empty();
        this.geofenceStore.putGeofence(id, geofence);
    }

    /**
     * The tick is bounded to 30 s. The coroutine is not tied to the service lifecycle; what it
     * throws is logged.
     */
    private fun handleLocationUpdate(location: Location) {
        // When no listeners are registered it returns without rescheduling, so polling pauses
        // until setListenersRegistered(true) starts it again. When the service is stopped or has
        // no config it throws, and no next fetch is scheduled either.
        GlobalScope.launch(CoroutineExceptionHandler { _, e -> GeofenceLogger.info("Failed to handle location update: $e") }) {
            if (!this@GeofenceService.listenersRegistered) {
                GeofenceLogger.log(LogLevel.DEBUG, "Received location, but no listeners")
                return@launch
            }
            if (!this@GeofenceService.started) {
                throw Exception("Service has not started")
            }
            val currConfig: GeofenceConfig = this@GeofenceService.config ?: throw Exception("Missing config")
            withTimeout(30_000) {
                this@GeofenceService.tick(location, currConfig)
            }
        }
    }

    /**
     * Called by tick for each geofence that contains the fix. It stamps the entry time on first
     * entry, or restarts the cycle once the previous exit was posted. Then it posts enter only
     * when alwaysSendEnter is true; otherwise it marks the enter skipped and only broadcasts. In
     * the background without background permission nothing is recorded.
     */
    fun handleEntered(id: String, location: Location, config: GeofenceConfig) {
        if (!this.listenersRegistered) {
            GeofenceLogger.log(LogLevel.DEBUG, "Not posting entered geofence; listeners are not yet registered")
            return
        }
        if (!inForeground && !this.hasBackgroundPermission()) {
            GeofenceLogger.info("Not posting entered geofence; background location is not granted")
            return
        }

        var geofence = this.geofenceStore.getGeofence(id)

        if (geofence == null) {
            GeofenceLogger.info("Entered non-cached geofence: '$id'")
            return
        }

        // Re-entry: a geofence whose exit was posted gets fresh statuses and a new entry time, so
        // dwell and exit can be posted again. Only a posted exit resets here; with a skipped exit
        // the old entry stays.
        if (geofence.enterStatus.occurredAt != null && geofence.exitStatus.submitSuccessAt != null) {
            GeofenceLogger.info("Geofence had been previously entered and exited; resetting and then entering")
            geofence.enterStatus = GeofenceEventStatus.empty()
            geofence.enterStatus.occurredAt = System.currentTimeMillis()
            geofence.dwellStatus = GeofenceEventStatus.empty()
            geofence.exitStatus = GeofenceEventStatus.empty()
            this.geofenceStore.putGeofence(geofence.id, geofence)
        } else if (geofence.enterStatus.occurredAt == null) {
            GeofenceLogger.info("Entered geofence: '$id'")
            geofence.enterStatus.occurredAt = System.currentTimeMillis()
            this.geofenceStore.putGeofence(geofence.id, geofence)
        }

        if (geofence.enterStatus.submitSuccessAt != null) {
            GeofenceLogger.log(LogLevel.DEBUG, "Already successfully posted 'enter' event for geofence: '$id'")
            return
        }

        if (geofence.enterStatus.submitSkippedAt != null) {
            GeofenceLogger.log(LogLevel.DEBUG, "Already skipped 'enter' event for geofence: '$id'")
            return
        }

        if (geofence.enterStatus.submitPending) {
            GeofenceLogger.log(LogLevel.DEBUG, "Waiting for response from 'enter' event for geofence: '$id'")
            return
        }

        // Same backoff as handleDwelled, applied to enterStatus; reaching 13 failures resets every
        // status of the geofence.
        var lastAttemptSeconds = 0L
        geofence.enterStatus.submitLastAttemptAt?.let {
            lastAttemptSeconds = (System.currentTimeMillis() - it) / 1000

            val attemptCount = geofence.enterStatus.submitFailureCount
            if (attemptCount > this.submitBackoffSeconds.size - 1) {
                GeofenceLogger.info("Entered geofence has used all available attempts; resetting")
                this.resetGeofence(geofence.id)
                return
            }

            val secondsBetween = this.submitBackoffSeconds[attemptCount];
            if (lastAttemptSeconds < secondsBetween) {
                GeofenceLogger.info("Not posting entered geofence; $lastAttemptSeconds" + "s/" + secondsBetween + "s have elapsed (attempt "+ attemptCount + ")")
                return
            }
        }

        // only post 'enter' events if indicated by geofence config
        if (geofence.alwaysSendEnter == true) {
            // Posted on its own thread; submitEnterEvent marks it pending before the request.
            Thread { this.submitEnterEvent(geofence, config, location) }.start()
            return
        }

        // The skip stamp stops later ticks from posting this entry, and listeners are told
        // locally.
        geofence.enterStatus.submitSkippedAt = System.currentTimeMillis()
        this.geofenceStore.putGeofence(geofence.id, geofence)
        this.sendEvent(
            GeofenceAction.geofenceTransitionOccurred,
            GeofenceEvent(kind = GeofenceEventKind.enter, geofence).toMap()
        )
    }

    /**
     * Called by tick for each geofence that does not contain the fix, including ones never
     * entered, which return at once. It stamps the exit time once, applies the same retry backoff,
     * and posts exit only when alwaysSendExit is true or a dwell was posted; otherwise the exit is
     * marked skipped and only broadcast, which also takes the geofence out of the entered set.
     */
    fun handleExited(id: String, location: Location, config: GeofenceConfig) {
        var geofence = this.geofenceStore.getGeofence(id)

        if (geofence == null) {
            GeofenceLogger.log(LogLevel.DEBUG, "Exited non-cached geofence: '$id'; ignoring")
            return
        }

        if (geofence.enterStatus.occurredAt == null) {
            // not previously entered
            return
        }

        if (geofence.exitStatus.submitSuccessAt != null) {
            GeofenceLogger.log(LogLevel.DEBUG, "Already successfully posted 'exit' event for geofence: '$id'")
            return
        }

        if (geofence.exitStatus.submitSkippedAt != null) {
            GeofenceLogger.log(LogLevel.DEBUG, "Already skipped 'exit' event for geofence: '$id'")
            return
        }

        if (geofence.exitStatus.submitPending) {
            GeofenceLogger.log(LogLevel.DEBUG, "Waiting for response from 'exit' event for geofence: '$id'")
            return
        }

        if (geofence.exitStatus.occurredAt == null) {
            GeofenceLogger.info("Exited geofence: '${geofence.id}'")
            geofence.exitStatus.occurredAt = System.currentTimeMillis()
            this.geofenceStore.putGeofence(geofence.id, geofence)
        }

        var lastAttemptSeconds = 0L
        geofence.exitStatus.submitLastAttemptAt?.let {
            lastAttemptSeconds = (System.currentTimeMillis() - it) / 1000

            val attemptCount = geofence.exitStatus.submitFailureCount;
            if (attemptCount > this.submitBackoffSeconds.size - 1) {
                GeofenceLogger.log(LogLevel.DEBUG, "Exited geofence has used all available attempts; resetting")
                this.resetGeofence(geofence.id)
                return
            }

            val secondsBetween = this.submitBackoffSeconds[attemptCount];
            if (lastAttemptSeconds < secondsBetween) {
                GeofenceLogger.log(LogLevel.DEBUG, "Not posting exited geofence; $lastAttemptSeconds" + "s/" + secondsBetween + "s have elapsed (attempt "+ attemptCount + ")")
                return
            }
        }

        // find if geofence was marked to post 'enter' and 'exit' events (even if 'dwell' did not occur)
        // OR find if geofence was posted by regular geofence events ('enter' and 'exit' determined by actual location events)
        val geofenceCanExit: Boolean = geofence.alwaysSendExit == true || (geofence.dwellStatus.occurredAt != null && geofence.dwellStatus.submitSuccessAt != null)

        // Example: with alwaysSendExit false and no dwell posted, the exit is skipped rather than
        // sent.
        if (!geofenceCanExit) {
            geofence.exitStatus.submitSkippedAt = System.currentTimeMillis()
            this.geofenceStore.putGeofence(geofence.id, geofence)
            this.sendEvent(
                GeofenceAction.geofenceTransitionOccurred,
                GeofenceEvent(kind = GeofenceEventKind.exit, geofence).toMap()
            )
            return
        }

        // Posted on its own thread; submitExitEvent marks it pending before the request.
        Thread { this.submitExitEvent(geofence, config, location) }.start()
    }

    /**
     * Returns false without change when the id is unknown; fetchAndStoreGeofences counts removals
     * by this result.
     */
    fun removeGeofence(id: String): Boolean {
        if (this.geofenceStore.getGeofence(id) == null) {
            GeofenceLogger.info("Cannot remove geofence '$id' because it does not exist")
            return false
        }
        this.geofenceStore.removeGeofence(id)
        GeofenceLogger.log(LogLevel.DEBUG,  "Removed geofence: '$id'")
        return true
    }

    /**
     * Replaces the whole config, resets the refresh backoff so a refresh can run at once, and
     * requests a fix immediately; onStartCommand calls it too.
     */
    fun setConfig(configHashMap: HashMap<String, Any?>) {
        this.config = GeofenceConfig.fromMap(configHashMap);
        val description = configHashMap.keys.joinToString(", ")
        GeofenceLogger.info("Set config: $description")
        this.refreshFailures = 0;
        this.lastFullRefresh = null;
        // Kick off a refresh (if one needs to happen)
        this.startLocationListener()
    }

    /**
     * Overwrites any geofence stored under the same id, statuses included.
     */
    fun addGeofence(geofence: Geofence) {
        this.geofenceStore.putGeofence(geofence.id, geofence)
        GeofenceLogger.log(LogLevel.DEBUG,"Added ${geofence.type} geofence: '${geofence.id}'")
    }

    /**
     * A repeated value is ignored. Turning listeners on requests a fix, which restarts polling;
     * turning them off only cancels the timer.
     */
    fun setListenersRegistered(newListenersRegistered: Boolean) {
        if (this.listenersRegistered == newListenersRegistered) {
            return
        }
        this.listenersRegistered = newListenersRegistered
        if (newListenersRegistered) {
            this.startLocationListener()
        } else {
            this.cancelTimer()
        }
    }

    /**
     * Requests one fresh high-accuracy fix; a max update age of 0 rules out a cached location. The
     * token never reports cancellation, so the request runs to its end. Success goes to
     * handleLocationResult and failure to onLocationFailure, each of which leads to a tick or a 30
     * s retry. Before onStartCommand sets locationClient nothing is requested, though the debug
     * line is still logged.
     */
    fun startLocationListener() {
        val currentLocationRequest = CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setMaxUpdateAgeMillis(0)
                .build()
        this.locationClient?.getCurrentLocation(
                        currentLocationRequest,
                        object : CancellationToken() {
                            override fun isCancellationRequested(): Boolean {
                                return false
                            }
                            override fun onCanceledRequested(listener: OnTokenCanceledListener): CancellationToken {
                                return CancellationTokenSource().token
                            }
                        }
                )
                ?.addOnSuccessListener { location -> this.handleLocationResult(location) }
                ?.addOnFailureListener { exception -> this.onLocationFailure(exception) }
        GeofenceLogger.log(LogLevel.DEBUG,  "Started location listener")
    }

    /**
     * Clears config and started so later fixes are refused, cancels the timer and removes every
     * stored geofence. The lifecycle observer and the listener flag stay as they were, and nothing
     * is sent to the server.
     */
    fun stopTracking() {
        GeofenceLogger.info("Running stop")
        this.config = null
        this.started = false
        this.refreshFailures = 0
        this.lastFullRefresh = null
        this.locationTimer?.cancel();
        this.removeAllGeofences();
        this.stopForegroundNotification()
    }

    override fun onBind(intent: Intent?): IBinder {
        return this.binder
    }

    // App was swiped away. ProcessLifecycleOwner never sends ON_DESTROY, so the removal of the
    // task stands for it.
    override fun onTaskRemoved(rootIntent: Intent?) {
        this.onAppLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }

    /**
     * Needs a serializable config map in the intent; without one, or when already started, it
     * returns START_REDELIVER_INTENT and does nothing else. The first start sets up logging, the
     * store and the location client, registers the lifecycle observer and applies the config,
     * which requests the first fix. START_STICKY asks the system to recreate the service after it
     * is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onCreate()

        var configMap = intent?.getSerializableExtra("config") as? HashMap<String, Any?>
        if (configMap == null) {
            GeofenceLogger.info("Failed to start due to empty config")
            return Service.START_REDELIVER_INTENT
        }

        if (this.started) {
            GeofenceLogger.info("Not starting service again; already started")
            return Service.START_REDELIVER_INTENT
        }
        this.started = true;
        GeofenceLogger.init(applicationContext)
        GeofenceLogger.info("Running start");
        this.geofenceStore = GeofenceStore(this.applicationContext)
        val storedGeofenceSize = this.geofenceStore.getAllGeofences().size
        GeofenceLogger.info("Started with $storedGeofenceSize stored geofences: ${this.geofenceStore.getAllGeofences().values.map { it.type }}")
        this.locationClient = LocationServices.getFusedLocationProviderClient(this.applicationContext)
        this.locationClient?.getLocationAvailability()?.addOnSuccessListener { result ->
            GeofenceLogger.log(LogLevel.DEBUG, "Location availability result: ${result.isLocationAvailable}")
        }?.addOnFailureListener { exception ->
            GeofenceLogger.info("Location availability failed: $exception")
        }
        // ProcessLifecycleOwner observers are added on the main thread, and removing first keeps a
        // repeated registration from adding the observer twice.
        Handler(Looper.getMainLooper()).post {
            val lifecycle = ProcessLifecycleOwner.get().lifecycle
            lifecycle.removeObserver(lifecycleObserver)
            lifecycle.addObserver(lifecycleObserver)
        }
        this.sendEvent(GeofenceAction.geofencesDidChange, null)
        this.setConfig(configMap)

        return Service.START_STICKY
    }

    /**
     * Also removes the geoReload geofence, so the next tick finds no reload region and refetches.
     */
    fun removeAllGeofences() {
        this.geofenceStore.clearAll()
        GeofenceLogger.info("Removed all geofences")
    }

    fun getGeofence(id: String): Geofence? {
        return this.geofenceStore.getGeofence(id);
    }

    /**
     * Copies the store's values into a new list at call time.
     */
    fun getAllGeofences(): List<Geofence> {
        return this.geofenceStore.getAllGeofences().values.toList()
    }

    /**
     * Gives bound clients in the same process the service instance itself.
     */
    inner class LocalBinder : Binder() {
        val service: GeofenceService
            get() = this@GeofenceService
    }
}
