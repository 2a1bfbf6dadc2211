/*
 * Drives a running MainActivity through Robolectric's controller to check how it handles view
 * intents and lifecycle changes. New intents reach the activity that is already running, and
 * TestApp.events reads back what JS would receive. Lifecycle steps are checked through the shadow
 * application's queues of started and stopped services.
 */
package com.dalvanex

import android.content.Intent
import android.net.Uri
import com.dalvanex.geofence.GeofenceService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val app = TestApp()

    private fun view(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    @Test
    fun geoLinkToTheRunningAppSendsItsAddressToJs() {
        app.launch()
        // The expected address is everything after q=, so the &z=10 part stays in the address and
        // is not split off as a separate parameter.
        app.controller.newIntent(view("geo:0,0?q=Main St,Springfield&z=10"))
        assertEquals(listOf(mapOf("address" to "Main St,Springfield&z=10")), app.events("NavigationLinkDataEvent"))
    }

    @Test
    fun otherSchemesAndGeoLinksWithoutQuerySendNothing() {
        app.launch()
        app.controller.newIntent(view("http://maps.example.test/?q=Main St"))
        app.controller.newIntent(view("geo:37.78,-122.41"))
        app.controller.newIntent(Intent(Intent.ACTION_VIEW))
        assertEquals(emptyList<Any>(), app.events("NavigationLinkDataEvent"))
    }

    @Test
    fun pauseStartsAndResumeStopsTheGeofenceService() {
        app.launch()
        val android = shadowOf(RuntimeEnvironment.getApplication())
        // Empties both service queues filled during launch, so the entries read after pause and
        // resume come from those two steps alone.
        android.clearStartedServices()
        while (android.nextStoppedService != null) continue

        app.controller.pause()
        assertEquals(GeofenceService::class.java.name, android.nextStartedService.component!!.className)
        app.controller.resume()
        assertEquals(GeofenceService::class.java.name, android.nextStoppedService.component!!.className)
    }
}
