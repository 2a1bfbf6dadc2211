package com.dalvanex.geofence

import android.Manifest
import android.content.ComponentName
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.dalvanex.TestApp
import com.dalvanex.TestPromise
import com.facebook.react.bridge.Arguments
import geofencebackend.GeofenceBackend
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.time.Duration

/**
 * The app and the geofence backend stand-in: JS calls the Geofence module the React host made,
 * the OS starts and binds the real GeofenceService, and the device reports locations.
 */
class GeofenceHarness(private val places: File = File("stubs/places.json")) : TestApp() {
    val application = RuntimeEnvironment.getApplication()!!
    val locationManager = shadowOf(application.getSystemService(LocationManager::class.java))
    lateinit var backend: GeofenceBackend
    lateinit var geofence: GeofenceModule
    private var serviceController: ServiceController<GeofenceService>? = null
    val service: GeofenceService get() = serviceController!!.get()

    override fun before() {
        backend = GeofenceBackend(places)
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launch()
        geofence = module("Geofence")
    }

    override fun after() {
        serviceController?.get()?.apply {
            setListenersRegistered(false)
            stopTracking()
        }
        super.after()
        backend.stop()
    }

    fun config(vararg extra: Pair<String, Any?>) = Arguments.makeNativeMap(
        hashMapOf<String, Any?>(
            "deviceSecret" to "secret-1",
            "geofenceEndpoint" to backend.endpoint,
            "clientPlatform" to "android",
            "clientVersion" to "3.38",
            "clientBuild" to 203.0,
            "pulseDeviceId" to "device-42",
            "tripId" to "trip-7",
        ).apply { putAll(extra) }
    )

    /**
     * JS listens and starts; the OS binds the service it asked for, then starts it with the
     * intent, so that one location request is pending.
     */
    fun start(vararg extra: Pair<String, Any?>): TestPromise {
        geofence.addListener("geofenceTransitionOccurred")
        geofence.addListener("geofencesDidChange")
        serviceController = Robolectric.buildService(GeofenceService::class.java).create()
        val component = ComponentName(application, GeofenceService::class.java)
        shadowOf(application).setComponentNameAndServiceForBindService(component, service.onBind(null))
        val promise = TestPromise().also { geofence.start(config(*extra), it) }
        idle()
        serviceController!!.withIntent(shadowOf(application).nextStartedService).startCommand(0, 1)
        idle()
        return promise
    }

    fun pendingLocationRequests() = locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size

    /** The device reports a fix here once the service asks for one; returns when the tick is done. */
    fun moveTo(latitude: Double, longitude: Double) {
        if (pendingLocationRequests() == 0) idle(Duration.ofMinutes(3))
        if (pendingLocationRequests() != 1) fail("expected one location request, not ${pendingLocationRequests()}")
        val ticks = events("geofencesDidChange").size
        report(latitude, longitude)
        await("a tick at $latitude, $longitude") { events("geofencesDidChange").size > ticks }
    }

    /** The device answers a pending location request with a fix here. */
    fun report(latitude: Double, longitude: Double) =
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.time = System.currentTimeMillis()
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })

    fun stored(id: String) = service.getGeofence(id)!!

    fun posted(event: String) = backend.posts.filter { it.first == event }.map { it.second }

    /** Each geofenceTransitionOccurred JS received: its kind and geofence id. */
    fun transitions() = events("geofenceTransitionOccurred").map { it!!["kind"] to (it["geofence"] as Map<*, *>)["id"] }

    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    companion object {
        /** A places file for the backend stand-in, from JSON objects. */
        fun places(vararg places: String): File = File.createTempFile("places", ".json").apply {
            deleteOnExit()
            writeText(places.joinToString(",", "[", "]"))
        }
    }
}
