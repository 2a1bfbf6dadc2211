/*
 * Abstract base for the "AudioPlayer" bridge module, declaring the four calls that
 * AudioPlayerModule implements. Each call answers JavaScript through its Promise instead of a
 * return value.
 */
package com.dalvanex.audioplayer

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

abstract class AudioPlayerSpec internal constructor(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  abstract fun getAvailableOutputs(promise: Promise)

  abstract fun play(url: String, phrase: String, output: String, promise: Promise)

  abstract fun stop(promise: Promise)

  abstract fun isPlaying(promise: Promise)
}
