package com.dalvanex

import androidx.startup.InitializationProvider
import com.facebook.react.ReactApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): Robolectric creates MainApplication; this plays the OS, which starts the
 * app's startup provider and launches the launcher activity, and prints the modules the React
 * host made.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val reactContext = (activity.application as ReactApplication).reactNativeHost
            .reactInstanceManager.currentReactContext!!
        println("Native modules: " + reactContext.nativeModules.joinToString { it.name })
    }
}
