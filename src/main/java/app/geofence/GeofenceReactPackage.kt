package app.geofence

import com.facebook.react.V_2
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.dalvanex.geofence.GeofenceModule
import e2.a_2

class GeofenceReactPackage : V_2() {

    /**
     * Declares the single "Geofence" module as a non-Turbo module with constants.
     */
    private fun getModuleInfos(): Map<String, ReactModuleInfo> {
        val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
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
     * The name must match the "Geofence" entry in getModuleInfos. Any other name returns null.
     */
    override fun getModule(
        name: String,
        reactContext: ReactApplicationContext
    ): NativeModule? =
        when (name) {
            "Geofence" -> GeofenceModule(reactContext)
            else -> null
        }

    override fun getReactModuleInfoProvider(): a_2 {
        // The map is rebuilt each time the provider is invoked.
        return a_2 { this.getModuleInfos() }
    }
}
