package com.dalvanex

import android.content.Intent
import android.util.Log

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.dalvanex.geofence.GeofenceService

class MainActivity : ReactActivity() {

    /**
     * Acts only on intents whose URI scheme starts with "geo"; intents without data and other
     * schemes are ignored.
     */
    private fun handleIntent(intent: Intent) {
        val uri = intent.data
        Log.d("DalvaNex | MainActivity", "handleIntent")
        if (uri != null) {
            val scheme = uri.scheme

            if (scheme?.startsWith("geo") == true) {
                val query = uri.query

                // Every "q=" is removed and the rest of the query is kept, e.g. "q=Main
                // St,Springfield&z=10" becomes "Main St,Springfield&z=10".
                if (query != null) {
                    // Ex.: "q=street,city"
                    val address = query.replace("q=", "")
                    Log.d("DalvaNex | MainActivity", "handleIntent geo query $address")

                    sendToReactNative(address)
                }
            }
        }
    }

    private fun sendToReactNative(address: String) {
        Log.i("DalvaNex | MainActivity", "sendDataToReactNative $address")

        // Before the React context exists, the address is logged and dropped, not queued.
        val reactContext = (application as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext
        if (reactContext is ReactApplicationContext) {
            // A fresh module instance is enough because it only emits through the given context.
            val module = NavigationLinkModule(reactContext)
            module.sendDataToReactNative(address)
        } else {
            Log.i("DalvaNex | MainActivity", "ReactContext not ready yet.")
        }
    }

    // Called when navigation is opened while the app is already open
    override fun onNewIntent(intent: Intent) {
        Log.d("DalvaNex | MainActivity", "onNewIntent")
        super.onNewIntent(intent)
        // In this class only onNewIntent reaches handleIntent, so the intent that first launched
        // the activity is not read here.
        handleIntent(intent)
    }

    // Called when the app goes to the background
    override fun onPause() {
        Log.d("DalvaNex | MainActivity", "onPause")

        // Starts the geofence service as the activity leaves the foreground; onResume stops it
        // again.
        val service = Intent(this, GeofenceService::class.java)
        startService(service)

        super.onPause()
    }

    // Called when the app returns to the foreground
    override fun onResume() {
        Log.d("DalvaNex | MainActivity", "onResume")

        val service = Intent(this, GeofenceService::class.java)
        // stopService also runs when the service is not running, e.g. on first resume.
        stopService(service)

        super.onResume()
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component. e.g. "DalvaNex"
     */
    override fun getMainComponentName(): String = "DalvaNex"

    /**
     * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
     * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate =
            DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)
}
