// Stand-in for React Native's DeviceEventManagerModule (no Maven artifact is served): see README,
// stubs/. Its RCTDeviceEventEmitter is the JS side of the events: it keeps and prints each one.
package com.facebook.react.modules.core;

import android.util.Log;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {}

  public static class RCTDeviceEventEmitter {
    private final List<Map.Entry<String, Object>> emitted = new CopyOnWriteArrayList<>();

    public void emit(String eventName, Object data) {
      Log.i("ReactNativeJS", "event " + eventName + " " + data);
      emitted.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
    }

    /** What JS has received so far: event name and data, in order. */
    public List<Map.Entry<String, Object>> getEmitted() {
      return emitted;
    }
  }
}
