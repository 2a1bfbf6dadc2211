/*
 * Registers the native module with React Native. getModule creates a GeofenceModule for the name
 * "Geofence", and the info provider describes that module to the framework.
 */
package app.geofence

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.dalvanex.geofence.GeofenceModule

class GeofenceReactPackage : BaseReactPackage() {

    private fun getModuleInfos(): Map<String, ReactModuleInfo> {
        val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
        // Declares the module as lazily created, exposing constants, and neither a C++ nor a Turbo
        // module.
        moduleInfos["Geofence"] = ReactModuleInfo(
        name = "Geofence",
        className = "Geofence",
        canOverrideExistingModule = false,
        needsEagerInit = false,
        hasConstants = true,
        isCxxModule = false,
        isTurboModule = false
        )
        return moduleInfos
    }

    /**
     * Returns null for any name other than "Geofence".
     */
    override fun getModule(
        name: String,
        reactContext: ReactApplicationContext
    ): NativeModule? =
        when (name) {
            "Geofence" -> GeofenceModule(reactContext)
            else -> null
        }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        // The lambda rebuilds the info map each time the provider is asked.
        return ReactModuleInfoProvider { this.getModuleInfos() }
    }
}
