package com.dalvanex

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): Robolectric creates MainApplication; TestApp plays the OS, which starts the
 * app's startup provider and launches the launcher activity; this prints the modules the React
 * host made.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule
    val app = TestApp()

    @Test
    fun start() {
        app.launch()
        println("Native modules: " + app.reactContext.nativeModules.joinToString { it.name })
    }
}
