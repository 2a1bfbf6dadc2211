/*
 * Plays one audio URL at a time through MediaPlayer and steers it toward a requested output
 * category. initialize obtains the AudioManager and registers the device callback; every output
 * lookup relies on that manager, so initialize must run before play or getAvailableOutputs. The
 * player field is shared by play, stop, isPlaying and the MediaPlayer listeners, and each new play
 * releases the previous player. When outputs are added or removed, JavaScript receives an
 * "OUTPUT_CHANGE" event carrying the current output codes.
 */
package com.dalvanex.audioplayer

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter

import audiodevice.AudioDeviceTypes

class AudioPlayerModule(context: ReactApplicationContext) : AudioPlayerSpec(context) {

    companion object {
        const val NAME = "AudioPlayer"
    }

    /**
     * Null whenever nothing is loaded: set by play, cleared by stop, by completion and by error.
     */
    private var player: MediaPlayer? = null
    private var manager: AudioManager? = null
    private var focusRequest: AudioFocusRequest? = null

    override fun getName(): String {
        return NAME
    }

    /**
     * Order of the codes follows HashMap iteration, so callers get no fixed order.
     */
    private fun _getAvailableOutputs(): ReadableArray {
        val result: WritableArray = Arguments.createArray()
        getAvailableOutputsMap().keys.forEach { output ->
            result.pushString(output.code)
        }

        return result
    }

    /**
     * Device types outside the three lists are dropped, so Muted and Unknown never appear as keys.
     * When two devices share a category, the later one replaces the earlier. Example: a built-in
     * speaker plus a BLE headset yields {Speaker, Bluetooth}.
     */
    private fun getAvailableOutputsMap(): HashMap<AudioOutput, AudioDeviceInfo> {
        val speaker = arrayOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_DOCK)
        val headphones = arrayOf(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_AUX_LINE, AudioDeviceInfo.TYPE_HEARING_AID)
        val bluetooth = arrayOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER, AudioDeviceInfo.TYPE_BLE_BROADCAST)

        val devices: HashMap<AudioOutput, AudioDeviceInfo> = HashMap<AudioOutput, AudioDeviceInfo>()
        val availableDevices: Array<AudioDeviceInfo> = manager!!.getDevices(AudioManager.GET_DEVICES_OUTPUTS)

        println(name + " | Available output devices: " + availableDevices.map {device -> AudioDeviceTypes.getNames()[device.type] })

        availableDevices.forEach { device ->
            val type = device.type

            if (type in speaker) {
                devices[AudioOutput.Speaker] = device
            } else if (type in headphones) {
                devices[AudioOutput.Headphones] = device
            } else if (type in bluetooth) {
                devices[AudioOutput.Bluetooth] = device
            }
        }

        return devices
    }

    private fun getAvailableDevice(output: AudioOutput): AudioDeviceInfo? {
        return getAvailableOutputsMap()[output]
    }

    @ReactMethod
    override fun getAvailableOutputs(promise: Promise) {
        promise.resolve(_getAvailableOutputs())
    }

    @ReactMethod
    override fun isPlaying(promise: Promise) {
        // Resolves false when no player exists.
        val playing = if (player != null) player!!.isPlaying else false
        promise.resolve(playing)
    }

    override fun initialize() {
        super.initialize()
        this.manager = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        this.manager!!.registerAudioDeviceCallback(audioDeviceCallback, null)
    }

    private fun requestAudioFocus() {
        this.focusRequest = AudioFocusRequest
            .Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setOnAudioFocusChangeListener { focusChange ->
                println(name + " | Audio focus changed: " + focusChange)
            }
            .setAcceptsDelayedFocusGain(false)
            .setWillPauseWhenDucked(false)
            .build()

        // The returned grant result is not checked, and the change listener only logs, so playback
        // neither waits for focus nor pauses when focus is lost.
        manager!!.requestAudioFocus(this.focusRequest!!)
    }

    /** @param output One of AudioOutput
     * @param promise duration (float in seconds) of audio being played
     */
    @ReactMethod
    override fun play(url: String, phrase: String, output: String, promise: Promise) {
        try {
            // An unknown code throws here and is turned into a rejection by the catch below.
            val audioOutput: AudioOutput = AudioOutput.fromCode(output)

            // Rejects before the current player is touched, so anything already playing keeps
            // going.
            if (audioOutput == AudioOutput.Muted) {
                throw Exception("Audio output is muted")
            }

            // Stop and release the current player, whether playing, paused or still preparing
            if (player != null) {
                if (player!!.isPlaying) player!!.stop()
                player!!.release()
                player = null
            }

            player = MediaPlayer()
            player!!.setDataSource(url)

            // With no device in that category, no preferred device is set and the system routes
            // output as usual.
            val device: AudioDeviceInfo? = getAvailableDevice(audioOutput)

            if (device != null) {
                player?.setPreferredDevice(device)
            }

            player?.prepareAsync()

            player?.setOnPreparedListener { mediaPlayer ->
                requestAudioFocus()
                mediaPlayer.start()

                // MediaPlayer reports milliseconds; 2500 becomes 2.5 seconds.
                val duration: Float = mediaPlayer.duration.toFloat() / 1000
                promise.resolve(duration)
            }

            // Returning true marks the error as handled, so the completion listener does not also
            // run; the promise is rejected instead of resolved.
            player?.setOnErrorListener { mediaPlayer, what, extra ->
                mediaPlayer.release()
                player = null
                promise.reject(name, "MediaPlayer error $what, $extra")
                true
            }

            // Audio focus is given up here on natural completion and in stop, but not on the error
            // path.
            player?.setOnCompletionListener { mediaPlayer ->
                if (this.focusRequest != null && this.manager != null) {
                    this.manager!!.abandonAudioFocusRequest(this.focusRequest!!)
                }

                mediaPlayer.release()
                player = null
            }
        } catch (e: Exception) {
            // Also catches failures from setDataSource, such as a malformed URL.
            promise.reject(name, e.toString())
        }
    }

    @ReactMethod
    override fun stop(promise: Promise) {
        if (player != null) {
            if (player!!.isPlaying) player!!.stop()
            player!!.release()
            player = null
        }

        if (focusRequest != null && manager != null) {
            manager!!.abandonAudioFocusRequest(focusRequest!!)
        }

        // Resolves true even when nothing was playing.
        promise.resolve(true)
    }

    /**
     * Empty on purpose: events are emitted regardless of how many JS listeners register or
     * unregister.
     */
    @ReactMethod
    fun addListener(eventName: String?) {}

    @ReactMethod
    fun removeListeners(count: Int?) {}

    private fun sendAvailableOutputs() {
        val params: WritableMap = Arguments.createMap()
        params.putArray("outputs", _getAvailableOutputs())

        sendEvent(reactApplicationContext, "OUTPUT_CHANGE", params)
    }

    private fun sendEvent(reactContext: ReactContext, eventName: String?, params: WritableMap?) {
        reactContext.getJSModule(RCTDeviceEventEmitter::class.java).emit(eventName, params)
    }

    /**
     * Each addition or removal sends the full current output list, not just the devices that
     * changed.
     */
    val audioDeviceCallback: AudioDeviceCallback? = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo?>) {
            super.onAudioDevicesAdded(addedDevices)
            sendAvailableOutputs()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo?>) {
            super.onAudioDevicesRemoved(removedDevices)
            sendAvailableOutputs()
        }
    }
}
