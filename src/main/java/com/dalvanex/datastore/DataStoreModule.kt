/*
 * React Native module named "DataStore" that gives JavaScript read and write access to the shared
 * preferences that storage.sharedPreferences returns for the current activity. Each call settles
 * its promise.
 */
package com.dalvanex.datastore

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import storage.sharedPreferences

class DataStoreModule internal constructor(context: ReactApplicationContext) : DataStoreSpec(context) {

  public companion object {
    public const val NAME = "DataStore"
  }

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  override fun getString(key: String, promise: Promise) {
    // The preferences come from the current activity. When none is attached, or the helper returns
    // null, the promise is rejected.
    sharedPreferences(reactApplicationContext.currentActivity)?.let {
      // A key that is not stored resolves to the default value rather than rejecting.
      var value = it.getString(key, "")
      promise.resolve(value)
    } ?: run {
      promise.reject("DataStoreModule", "Shared preferences not available")
    }
  }

  @ReactMethod
  override fun setString(key: String, value: String, promise: Promise) {
    sharedPreferences(reactApplicationContext.currentActivity)?.let {
      with (it.edit()) {
        putString(key, value)
        commit()
        apply()
      }
      promise.resolve(true)
    } ?: run {
      promise.reject("DataStoreModule", "Shared preferences not available")
    }
  }
}
