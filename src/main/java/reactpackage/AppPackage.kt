/*
 * Hands React Native the app's own native modules, each built with the application context the
 * host passes in.
 */
package reactpackage

import com.dalvanex.NavigationLinkModule
import com.dalvanex.audioplayer.AudioPlayerModule
import com.dalvanex.dalvanex.DalvaNexModule
import com.dalvanex.datastore.DataStoreModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * The app's own modules, beside the autolinked ones of PackageList.
 */
class AppPackage : ReactPackage {
    /**
     * Each call builds fresh instances in this order; AppStartTest expects their names
     * AudioPlayer, DataStore, NavigationLinkModule and DalvaNexModule.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(
            AudioPlayerModule(reactContext),
            DataStoreModule(reactContext),
            NavigationLinkModule(reactContext),
            DalvaNexModule(reactContext),
        )
}
