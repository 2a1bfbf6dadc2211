package com.dalvanex

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * The app as the OS starts it, and what its JS side sees. As a rule it finishes, after each test,
 * the activities it launched, so that ProcessLifecycleOwner (a static) ends each test in the
 * background.
 */
open class TestApp : ExternalResource() {
    private val launched = mutableListOf<ActivityController<*>>()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    val reactContext: ReactContext
        get() = (activity.application as ReactApplication).reactNativeHost
            .reactInstanceManager.currentReactContext!!

    /**
     * The OS starts the app's startup provider and launches the launcher activity. androidx.startup
     * keeps its initializers in a static that outlives the previous test's app: it starts afresh.
     */
    fun launch(): TestApp {
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        controller = launch(MainActivity::class.java)
        return this
    }

    fun <T : Activity> launch(activity: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(activity, intent).setup().also { launched += it }

    @Suppress("UNCHECKED_CAST")
    fun <T> module(name: String): T = reactContext.getNativeModule(name) as T

    /** The data of each event JS received under this name, as plain maps. */
    fun events(name: String): List<Map<String, Any?>?> =
        reactContext.getJSModule(RCTDeviceEventEmitter::class.java).emitted
            .filter { it.key == name }
            .map { (it.value as ReadableMap?)?.toHashMap() }

    override fun after() {
        for (controller in launched) {
            when (ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(controller.get())) {
                Stage.RESUMED -> controller.pause().stop().destroy()
                Stage.PAUSED, Stage.STARTED, Stage.RESTARTED -> controller.stop().destroy()
                Stage.CREATED, Stage.STOPPED -> controller.destroy()
                else -> {}
            }
        }
        idle(Duration.ofSeconds(1))
    }

    companion object {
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
