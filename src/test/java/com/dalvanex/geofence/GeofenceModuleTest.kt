package com.dalvanex.geofence

import android.Manifest
import android.app.Notification
import app.geofence.GeofenceLogger
import com.dalvanex.TestApp
import com.dalvanex.TestCallback
import com.dalvanex.TestPromise
import com.facebook.react.bridge.ReadableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GeofenceModuleTest {
    @get:Rule
    val harness = GeofenceHarness()

    /**
     * North Terminal's center; getGeofences below expects it at 41.88, -87.63 with a 150 m radius.
     */
    private fun moveToTerminal() = harness.moveTo(41.8800, -87.6300)

    /**
     * 0.008 degrees of latitude south of the terminal, about 890 m, far outside its 150 m radius.
     */
    private fun moveOut() = harness.moveTo(41.8720, -87.6250)

    /**
     * submitSuccessAt is set once the backend has accepted the enter post.
     */
    private fun awaitEnterPosted(id: String) =
        harness.await("$id's enter posted") { harness.stored(id).enterStatus.submitSuccessAt != null }

    @Test
    fun startStartsAndBindsTheServiceAndASecondStartUpdatesItsConfig() {
        assertEquals(true, harness.start().resolved)
        moveToTerminal()
        // The first fetch carries the trip id from the starting config.
        assertEquals("trip-7", harness.backend.fetches.single()["trip_id"])
        awaitEnterPosted("terminal-north")

        shadowOf(harness.application).clearStartedServices()
        // The second start must only update the config: it resolves true and starts no new
        // service.
        val again = TestPromise().also { harness.geofence.start(harness.config("tripId" to "trip-8"), it) }
        assertEquals(true, again.resolved)
        assertNull(shadowOf(harness.application).nextStartedService)
        moveOut()
        harness.await("exit posted") { harness.posted("exit").isNotEmpty() }
        // The exit posted after the second start carries the new trip id.
        assertEquals("trip-8", harness.posted("exit").single().getString("trip_id"))
        harness.await("exit sent to JS") { harness.transitions().any { it.first == "exit" } }
        // One more idle lets any stray event through before the exact list is compared.
        TestApp.idle()
        assertEquals(listOf("enter" to "terminal-north", "exit" to "terminal-north"), harness.transitions())

        harness.controller.pause().stop().destroy()
        // Once the activity is destroyed, start is expected to reject and name the missing
        // activity.
        val withoutActivity = TestPromise().also { harness.geofence.start(harness.config(), it) }
        assertEquals("Failed to start service: no current activity", withoutActivity.rejected)
    }

    @Test
    fun stopEndsTrackingAndALateLocationIsOnlyLogged() {
        harness.start()
        moveToTerminal()
        awaitEnterPosted("terminal-north")
        assertEquals(true, TestPromise().also { harness.geofence.stop(it) }.resolved)
        // Stop clears the stored geofences and withdraws the location request.
        assertEquals(emptyList<Geofence>(), harness.service.getAllGeofences())
        assertEquals(0, harness.pendingLocationRequests())

        // As listenersStartAndStopLocationRequests shows, adding a listener after all were removed
        // asks for a location again; the fix that answers it reaches a stopped service and is only
        // logged.
        harness.geofence.removeListeners(2)
        harness.geofence.addListener("geofencesDidChange")
        harness.report(41.8800, -87.6300)
        harness.await("the late location logged") {
            GeofenceLogger.getLogs().any { it.endsWith("Failed to handle location update: java.lang.Exception: Service has not started") }
        }
    }

    @Test
    fun geofenceCallsAnswerBeforeTheServiceIsBound() {
        // Each call must invoke its callback exactly once with exactly one argument, which this
        // returns.
        fun answer(call: (TestCallback) -> Unit) = TestCallback().also(call).calls.single().single()
        // Before start the service is not bound, so calls answer null or false instead of waiting.
        assertNull(answer { harness.geofence.setGeofence(41.8900, -87.6500, 120.0, it) })
        assertNull(answer { harness.geofence.getGeofences(it) })
        assertEquals(false, answer { harness.geofence.clearGeofences(it) })
        assertEquals(false, answer { harness.geofence.removeGeofence("terminal-north", it) })
    }

    @Test
    fun locationLoopFetchesGeofencesAndPostsTheirTransitions() {
        // A zero dwell delay means the second fix at the terminal is expected to post a dwell.
        harness.start("debugOverrideDwellDelay" to 0.0)
        moveToTerminal()
        // Every query value is a string: clientBuild 203.0 becomes "203.0", and
        // location_permission is authorizedWhenInUse because the harness grants only fine
        // location.
        assertEquals(
            mapOf(
                "client_platform" to "android", "client_version" to "3.38", "client_build" to "203.0",
                "device_secret" to "secret-1", "location_permission" to "authorizedWhenInUse",
                "pulse_device_guid" to "device-42", "lat" to "41.88", "lon" to "-87.63", "limit" to "20",
                "trip_id" to "trip-7", "test_locations" to "false",
            ),
            harness.backend.fetches.single(),
        )
        assertEquals(
            setOf("geoReload", "terminal-north", "customer-lakeside", "fuel-west", "yard-south", "depot-far"),
            harness.service.getAllGeofences().map { it.id }.toSet(),
        )
        awaitEnterPosted("terminal-north")
        val enter = harness.posted("enter").single()
        // Each enter post carries the client fields, the device and geofence coordinates, the
        // place ids and the trip id.
        assertEquals(
            setOf(
                "client_platform", "client_version", "client_build", "device_secret", "location_permission",
                "pulse_device_guid", "lat", "lon", "type", "geofence_lat", "geofence_lon", "place_id",
                "pulse_location_type", "pulse_location_id", "tenstreet_places_id", "trip_id",
            ),
            enter.keySet(),
        )
        assertEquals("device-42", enter.getString("pulse_device_guid"))
        assertEquals("TS-100", enter.getString("tenstreet_places_id"))
        assertEquals("L-100", enter.getString("pulse_location_id"))

        moveToTerminal()
        harness.await("dwell posted") { harness.stored("terminal-north").dwellStatus.submitSuccessAt != null }
        harness.moveTo(41.8650, -87.6350) // into South Yard, which does not post its enter
        harness.await("exit posted") { harness.stored("terminal-north").exitStatus.submitSuccessAt != null }
        // South Yard records its enter as skipped, so the backend never sees that post.
        assertNotNull(harness.stored("yard-south").enterStatus.submitSkippedAt)
        // Exactly three posts in order: the yard's skipped enter is absent, and the terminal's
        // dwell is posted.
        assertEquals(listOf("enter", "dwell", "exit"), harness.backend.posts.map { it.first })
        harness.await("three transitions") { harness.transitions().size == 3 }
        // The dwell was posted but does not reach JS; a set is compared because the three JS
        // events may arrive in any order.
        assertEquals(
            setOf("enter" to "terminal-north", "exit" to "terminal-north", "enter" to "yard-south"),
            harness.transitions().toSet(),
        )
        val sent = shadowOf(harness.application).broadcastIntents.filter { it.action == "com.dalvanex.Geofence.GeofenceService.RESPONSE" }
        // Service responses are broadcast only to the app's own package.
        assertTrue(sent.isNotEmpty() && sent.all { it.`package` == harness.application.packageName })
    }

    @Test
    fun setGeofenceAddsAUserCreatedGeofenceThatIsTracked() {
        harness.start()
        moveOut()
        val changes = harness.events("geofencesDidChange").size
        val added = TestCallback().also { harness.geofence.setGeofence(41.8900, -87.6500, 120.0, it) }
        // The callback's one argument is the new geofence's id.
        val id = added.calls.single().single() as String
        val geofence = harness.stored(id)
        assertEquals(listOf("userCreated", 41.8900, -87.6500, 120.0), listOf(geofence.type, geofence.latitude, geofence.longitude, geofence.radius))
        // Adding a geofence raises exactly one geofencesDidChange.
        harness.await("geofencesDidChange") { harness.events("geofencesDidChange").size == changes + 1 }

        harness.moveTo(41.8900, -87.6500)
        // Moving from a point outside everything to the new geofence's center gives one enter and
        // nothing else.
        assertEquals(listOf("enter" to id), harness.transitions())
    }

    @Test
    fun removeGeofenceRemovesOnlyUserCreatedOnes() {
        harness.start()
        moveOut()
        val id = TestCallback().also { harness.geofence.setGeofence(41.8900, -87.6500, 120.0, it) }.calls.single().single() as String
        fun remove(id: String) = TestCallback().also { harness.geofence.removeGeofence(id, it) }.calls.single().single()

        // Fetched geofences and unknown ids are both refused; only the user-created one is
        // removed.
        assertEquals(false, remove("terminal-north"))
        assertEquals(false, remove("no-such-geofence"))
        assertEquals(true, remove(id))
        assertNull(harness.service.getGeofence(id))
        assertNotNull(harness.service.getGeofence("terminal-north"))
    }

    @Test
    fun getGeofencesGivesEachGeofenceWithItsThreeStatuses() {
        harness.start()
        moveToTerminal()
        awaitEnterPosted("terminal-north")

        val result = TestCallback().also { harness.geofence.getGeofences(it) }.calls.single().single()
        // Each geofence arrives as a map, keyed here by its id.
        val geofences = (result as ReadableArray).toArrayList().map { it as Map<*, *> }.associateBy { it["id"] }
        assertEquals(6, geofences.size)
        val terminal = geofences.getValue("terminal-north")
        assertEquals(listOf("terminal", "North Terminal", 41.88, -87.63, 150.0, "P-100", "TS-100"),
            listOf("type", "name", "latitude", "longitude", "radius", "placeId", "tenstreetPlacesId").map { terminal[it] })
        val enter = terminal["enterStatus"] as Map<*, *>
        // A status includes occurredAt and submitSuccessAt only once they are set; submitPending
        // and submitFailureCount are always present.
        assertEquals(setOf("occurredAt", "submitPending", "submitSuccessAt", "submitFailureCount"), enter.keys)
        // The timestamp is ISO-8601 UTC with whole seconds and a Z suffix, with no fraction.
        assertTrue((enter["submitSuccessAt"] as String).matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\dZ""")))
        for (status in listOf("dwellStatus", "exitStatus")) {
            // The terminal has not dwelt or exited yet, so these two statuses hold only the
            // defaults.
            assertEquals(mapOf("submitPending" to false, "submitFailureCount" to 0), terminal[status])
        }
    }

    @Test
    fun clearGeofencesEmptiesTheStoreAndLogs() {
        harness.start()
        moveToTerminal()
        awaitEnterPosted("terminal-north")
        val cleared = TestCallback().also { harness.geofence.clearGeofences(it) }
        // The callback gets a single true.
        assertEquals(listOf(listOf(true)), cleared.calls)
        assertEquals(emptyList<Geofence>(), harness.service.getAllGeofences())
        // The log is expected to hold only the clearing's own line, so earlier lines are dropped
        // with the geofences.
        assertEquals(listOf("Removed all geofences"), GeofenceLogger.getLogs().map { it.substringAfterLast("] ") })
        // Clearing leaves tracking on, so one location request stays pending.
        assertEquals(1, harness.pendingLocationRequests())
    }

    @Test
    fun getLogsGivesTheKeptLines() {
        harness.start()
        moveToTerminal()
        val logs = (TestPromise().also { harness.geofence.getLogs(it) }.resolved as ReadableArray).toArrayList()
        // Log lines have the form [LEVEL] [Class.method] message.
        assertTrue(logs.any { (it as String).endsWith("[INFO] [GeofenceService.onStartCommand] Running start") })
        assertTrue(logs.any { (it as String).endsWith("[GeofenceService.handleEntered] Entered geofence: 'terminal-north'") })
        // getLogs is expected to return no DEBUG lines.
        assertFalse(logs.any { (it as String).contains("[DEBUG]") })
    }

    @Test
    fun listenersStartAndStopLocationRequests() {
        harness.start()
        moveOut()
        // Removing both listeners stops location requests, and five idle minutes bring none back.
        harness.geofence.removeListeners(2)
        TestApp.idle(Duration.ofMinutes(5))
        assertEquals(0, harness.pendingLocationRequests())

        harness.geofence.addListener("geofencesDidChange")
        // One listener is enough to ask for a location again at once.
        assertEquals(1, harness.pendingLocationRequests())
    }

    @Test
    fun backgroundWithoutBackgroundLocationCancelsEnteredGeofences() {
        harness.start()
        moveToTerminal()
        awaitEnterPosted("terminal-north")

        // Only fine location is granted, so going to the background is expected to cancel the
        // entry with the backend.
        harness.controller.pause()
        TestApp.idle(Duration.ofSeconds(1))
        harness.await("cancel_all posted") { harness.posted("cancel_all").isNotEmpty() }
        assertEquals("applicationDidEnterBackground", harness.posted("cancel_all").single().getString("reason"))
        // The cancel also clears the terminal's entry time in the store.
        harness.await("entry time cleared") { harness.stored("terminal-north").enterStatus.occurredAt == null }

        // Swiping the task away posts a second cancel_all with a reason of its own.
        harness.service.onTaskRemoved(null)
        harness.await("second cancel_all posted") { harness.posted("cancel_all").size == 2 }
        assertEquals("applicationWillTerminate", harness.posted("cancel_all").last().getString("reason"))
    }

    @Test
    fun backgroundWithBackgroundLocationShowsTheForegroundNotificationUntilForeground() {
        shadowOf(harness.application).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        harness.start()
        moveToTerminal()

        harness.controller.pause()
        TestApp.idle(Duration.ofSeconds(1))
        val service = shadowOf(harness.service)
        // With background location, the service goes to the foreground under notification id 1.
        assertEquals(1, service.lastForegroundNotificationId)
        assertEquals("Monitoring background location", service.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        // While the service is in the foreground, no location request is pending with the GPS
        // provider.
        assertEquals(0, harness.pendingLocationRequests())

        harness.controller.resume()
        assertTrue(service.isForegroundStopped)
        assertEquals(1, harness.pendingLocationRequests())
        // Coming back leaves the foreground, restores the single request, and cancels nothing with
        // the backend.
        assertEquals(emptyList<Any>(), harness.posted("cancel_all"))
    }
}
