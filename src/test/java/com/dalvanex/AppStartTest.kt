/*
 * Launches the app as the OS would and checks what the React host built: exactly five native
 * module names, a ReactRootView running the DalvaNex JS module as the first child of the content
 * view, and the launched activity as React's current activity.
 */
package com.dalvanex

import android.view.ViewGroup
import com.facebook.react.ReactRootView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val app = TestApp()

    @Test
    fun launchCreatesEveryPackagesModulesAndShowsDalvaNex() {
        app.launch()
        assertEquals(
            setOf("Geofence", "AudioPlayer", "DataStore", "NavigationLinkModule", "DalvaNexModule"),
            app.reactContext.nativeModules.map { it.name }.toSet(),
        )
        val content = app.activity.findViewById<ViewGroup>(android.R.id.content)!!
        assertEquals("DalvaNex", (content.getChildAt(0) as ReactRootView).jsModuleName)
        assertEquals(app.activity, app.reactContext.currentActivity)
    }
}
