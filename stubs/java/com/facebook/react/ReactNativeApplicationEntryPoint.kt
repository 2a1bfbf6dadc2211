// Stand-in for React Native's ReactNativeApplicationEntryPoint (no Maven artifact is served): see
// README, stubs/. React Native's native libraries would load here; ReactInstanceManager needs it.
package com.facebook.react

import android.content.Context
import android.util.Log

object ReactNativeApplicationEntryPoint {
    @Volatile
    @JvmStatic
    var isLoaded: Boolean = false
        private set

    fun loadReactNative(context: Context) {
        isLoaded = true
        Log.i("ReactNative", "React Native loaded for ${context.packageName}")
    }
}
