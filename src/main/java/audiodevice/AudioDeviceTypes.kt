package audiodevice

import android.media.AudioDeviceInfo

object AudioDeviceTypes {
    private val typeNames: Map<Int, String> by lazy {
        AudioDeviceInfo::class.java.fields
            .filter { it.name.startsWith("TYPE_") }
            .associate { it.getInt(null) to it.name.removePrefix("TYPE_") }
    }

    /**
     * Each AudioDeviceInfo type, e.g. 2, to its name, e.g. "BUILTIN_SPEAKER".
     */
    fun getNames(): Map<Int, String> = typeNames
}
