/*
 * Bridge module that pushes an address string to JavaScript as a device event. MainActivity
 * creates it from the current context and calls sendDataToReactNative once per handled link.
 */
package com.dalvanex

import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter

class NavigationLinkModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "NavigationLinkModule"
    }

    /**
     * JS listeners of "NavigationLinkDataEvent" receive a map with a single "address" key holding
     * the string unchanged.
     */
    fun sendDataToReactNative(address: String) {
        val params: WritableMap = Arguments.createMap()
        params.putString("address", address)

        Log.i("DalvaNex | NavigationLinkModule", "Emit event to react native $params")

        reactApplicationContext
          .getJSModule(RCTDeviceEventEmitter::class.java)
          .emit("NavigationLinkDataEvent", params)
    }

}
