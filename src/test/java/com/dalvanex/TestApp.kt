package com.dalvanex

import android.os.Looper
import androidx.startup.InitializationProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** The app as the OS starts it, and what its JS side sees. */
class TestApp(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    val reactContext: ReactContext
        get() = (activity.application as ReactApplication).reactNativeHost
            .reactInstanceManager.currentReactContext!!

    @Suppress("UNCHECKED_CAST")
    fun <T> module(name: String): T = reactContext.getNativeModule(name) as T

    /** The data of each event JS received under this name, as plain maps. */
    fun events(name: String): List<Map<String, Any?>?> =
        reactContext.getJSModule(RCTDeviceEventEmitter::class.java).emitted
            .filter { it.key == name }
            .map { (it.value as ReadableMap?)?.toHashMap() }

    companion object {
        fun launch(): TestApp {
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            return TestApp(Robolectric.buildActivity(MainActivity::class.java).setup())
        }

        fun idle(duration: Duration = Duration.ZERO) {
            shadowOf(Looper.getMainLooper()).idleFor(duration)
        }
    }
}

/** A JS promise: keeps what the module resolved or rejected with. */
class TestPromise : Promise {
    @Volatile var resolved: Any? = null
    @Volatile var rejected: String? = null
    @Volatile var settled = false

    override fun resolve(value: Any?) {
        resolved = value
        settled = true
    }

    override fun reject(code: String, message: String) {
        rejected = message
        settled = true
    }
}

/** A JS callback: keeps the arguments of each call. */
class TestCallback : Callback {
    val calls = mutableListOf<List<Any?>>()

    override fun invoke(vararg args: Any?) {
        calls += args.toList()
    }
}
