/*
 * Exercises the AudioPlayer module against Robolectric's media stack. Three fake output devices
 * take the place of hardware, every MediaPlayer the module creates is captured, and the
 * RoutedMediaPlayer shadow records the device each player was routed to. Promises are read right
 * after each call. Preparation finishes only when the main looper is idled, so tests idle 200 ms
 * before they check a duration or a route.
 */
package com.dalvanex.audioplayer

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import com.dalvanex.TestApp
import com.dalvanex.TestPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The device's audio routing, which Robolectric's MediaPlayer leaves to native code. */
@Implements(MediaPlayer::class)
class RoutedMediaPlayer : ShadowMediaPlayer() {
    /**
     * Stays null until setPreferredDevice runs, so a player that was never routed reads back null.
     */
    private var preferredDevice: AudioDeviceInfo? = null

    @Implementation
    protected fun setPreferredDevice(deviceInfo: AudioDeviceInfo?): Boolean {
        preferredDevice = deviceInfo
        // Reports the routing as accepted, as the platform method does on success.
        return true
    }

    @Implementation
    protected fun getPreferredDevice(): AudioDeviceInfo? = preferredDevice
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RoutedMediaPlayer::class])
class AudioPlayerTest {
    private val url = "https://example.test/phrase.mp3"
    private val audioManager = shadowOf(
        RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
    )
    private val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
    private val bluetooth = device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
    private val wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)
    private val players = mutableListOf<MediaPlayer>()
    @get:Rule
    val app = TestApp()
    private lateinit var audio: AudioPlayerModule

    private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

    @Before
    fun launch() {
        // One device per category the module reports: speaker, bluetooth and headphones.
        audioManager.setOutputDevices(listOf(speaker, bluetooth, wired))
        // MediaInfo(2500, 200) is a 2500 ms duration, which play resolves as 2.5 seconds, and a
        // 200 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(2500, 200))
        // Collects players in creation order, so players[2] is the third play's player.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        app.launch()
        audio = app.module("AudioPlayer")
    }

    private fun play(output: String) = TestPromise().also { audio.play(url, "Turn left", output, it) }

    private fun isPlaying() = TestPromise().also { audio.isPlaying(it) }.resolved

    @Test
    fun availableOutputsAreTheCategoriesPresent() {
        val outputs = TestPromise().also { audio.getAvailableOutputs(it) }
        assertEquals(
            setOf("speaker", "bluetooth", "headphones"),
            (outputs.resolved as com.facebook.react.bridge.ReadableArray).toArrayList().toSet(),
        )
    }

    @Test
    fun playResolvesTheDurationOncePreparedOnTheChosenDevice() {
        assertEquals(false, isPlaying())
        val played = play("bluetooth")
        // The promise stays unsettled until preparation completes on an idled looper.
        assertEquals(false, played.settled)

        TestApp.idle(java.time.Duration.ofMillis(200))
        assertEquals(2.5f, played.resolved)
        assertEquals(true, isPlaying())
        assertEquals(bluetooth, players.single().preferredDevice)

        play("speaker")
        TestApp.idle(java.time.Duration.ofMillis(200))
        assertEquals(speaker, players.last().preferredDevice)
        // Starting a second play is expected to release the first player, which leaves it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.first()).state)

        play("bluetooth")
        play("speaker") // while the one before is still preparing
        TestApp.idle(java.time.Duration.ofMillis(200))
        // The player that was still preparing is released as well.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[2]).state)
    }

    @Test
    fun playRejectsMutedAndUnknownOutputs() {
        assertEquals("java.lang.Exception: Audio output is muted", play("muted").rejected)
        assertEquals("java.lang.NullPointerException", play("hdmi").rejected)
        // No player is created for either rejected output.
        assertEquals(emptyList<MediaPlayer>(), players)

        val failed = play("speaker")
        shadowOf(players.single()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        // The error listener gets what 1 (MEDIA_ERROR_UNKNOWN) and extra -1004 (MEDIA_ERROR_IO),
        // and both numbers appear in the rejection message.
        assertEquals("MediaPlayer error 1, -1004", failed.rejected)
    }

    @Test
    fun stopResolvesTrueAndReleasesThePlayer() {
        play("headphones")
        TestApp.idle(java.time.Duration.ofMillis(200))
        assertEquals(wired, players.single().preferredDevice)

        assertEquals(true, TestPromise().also { audio.stop(it) }.resolved)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        assertEquals(false, isPlaying())
    }

    @Test
    fun outputChangeSendsTheFullListOnAddAndRemove() {
        audioManager.removeOutputDevice(bluetooth, true)
        // The true flag makes the shadow notify registered device callbacks, which run when the
        // main looper idles; a BLE headset is expected to count as bluetooth.
        audioManager.addOutputDevice(device(AudioDeviceInfo.TYPE_BLE_HEADSET), true)
        TestApp.idle()

        // takeLast(2) ignores any OUTPUT_CHANGE from launch; each event carries the whole current
        // list rather than the change alone.
        val outputs = app.events("OUTPUT_CHANGE").map { (it!!["outputs"] as List<*>).toSet() }
        assertEquals(
            listOf(setOf("speaker", "headphones"), setOf("speaker", "headphones", "bluetooth")),
            outputs.takeLast(2),
        )
    }

    @Test
    fun unknownOutputPlaysWithoutRouting() {
        play("unknown")
        TestApp.idle(java.time.Duration.ofMillis(200))
        // An output that matches no category still plays, with no preferred device set.
        assertNull(players.single().preferredDevice)
        assertEquals(true, isPlaying())
    }
}
