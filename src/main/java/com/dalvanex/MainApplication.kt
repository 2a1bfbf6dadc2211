/*
 * Starts React Native when the process creates the application and supplies the host configuration
 * it uses. The JS bundle entry is "index", and the package list is the autolinked set plus
 * AppPackage. Developer support, New Architecture and Hermes all follow build-time BuildConfig
 * flags. The reactHost getter builds its value from reactNativeHost on every access.
 */
package com.dalvanex

import android.app.Application
import android.util.Log

import com.dalvanex.dalvanex.BuildConfig

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost

import reactpackage.AppPackage

class MainApplication : Application(), ReactApplication {

    override fun onCreate() {
        super.onCreate()
        Log.d("DalvaNex | MainApplication", "onCreate")
        loadReactNative(this)
    }

    override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
        override fun getJSMainModuleName(): String = "index"

        override fun getPackages(): List<ReactPackage> {
            // Mutable list from autolinking; AppPackage is appended so its modules load after the
            // generated ones.
            val packages = PackageList(this).packages

            packages.add(AppPackage())

            return packages
        }

        override fun getUseDeveloperSupport(): Boolean {
            return BuildConfig.DEBUG
        }

        override val isNewArchEnabled: Boolean = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED

        override val isHermesEnabled: Boolean = BuildConfig.IS_HERMES_ENABLED
    }

    override val reactHost: ReactHost
        get() = getDefaultReactHost(applicationContext, reactNativeHost)
}
