// Stand-in for React Native's ReactContext (no Maven artifact is served): see README, stubs/.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The application context of a running React instance: its modules, JS side and activity. */
public class ReactContext extends ContextWrapper {
  private final RCTDeviceEventEmitter eventEmitter = new RCTDeviceEventEmitter();
  private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
  private volatile Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  /** The JS module of the given type; the only one JS offers here is the event emitter. */
  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(eventEmitter);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public void onHostDestroy(Activity activity) {
    if (currentActivity == activity) {
      currentActivity = null;
    }
  }

  public void addNativeModule(NativeModule module) {
    nativeModules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String name) {
    return nativeModules.get(name);
  }

  public Collection<NativeModule> getNativeModules() {
    return nativeModules.values();
  }
}
