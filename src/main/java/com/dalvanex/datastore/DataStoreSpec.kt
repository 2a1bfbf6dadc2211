/*
 * Abstract React Native module base that declares the promise-based getString and setString calls
 * that DataStoreModule implements.
 */
package com.dalvanex.datastore

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

abstract class DataStoreSpec internal constructor(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  abstract fun getString(key: String, promise: Promise)
  abstract fun setString(key: String, value: String, promise: Promise)
}
