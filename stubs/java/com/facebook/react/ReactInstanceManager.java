// Stand-in for React Native's ReactInstanceManager (no Maven artifact is served): see README,
// stubs/. It plays the JS host: it makes the React context, creates and initialises every
// package's modules, and tells the context which activity is current.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import java.util.List;

public class ReactInstanceManager {
  private final Application application;
  private final List<ReactPackage> packages;
  private final String jsMainModuleName;
  private final boolean useDeveloperSupport;
  private volatile ReactContext currentReactContext;

  ReactInstanceManager(
      Application application,
      List<ReactPackage> packages,
      String jsMainModuleName,
      boolean useDeveloperSupport) {
    this.application = application;
    this.packages = packages;
    this.jsMainModuleName = jsMainModuleName;
    this.useDeveloperSupport = useDeveloperSupport;
  }

  public ReactContext getCurrentReactContext() {
    return currentReactContext;
  }

  /** Makes the React context once; later calls keep the running one. */
  public synchronized void createReactContextInBackground() {
    if (currentReactContext != null) {
      return;
    }
    if (!ReactNativeApplicationEntryPoint.isLoaded()) {
      throw new IllegalStateException("React Native is not loaded: call loadReactNative first");
    }
    Log.i("ReactNative", "Loading " + jsMainModuleName + ".bundle (developer support: "
        + useDeveloperSupport + ")");
    ReactApplicationContext context = new ReactApplicationContext(application);
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        context.addNativeModule(module);
      }
    }
    for (NativeModule module : context.getNativeModules()) {
      module.initialize();
      Log.i("ReactNative", "Native module " + module.getName() + " ready");
    }
    currentReactContext = context;
  }

  public void onHostResume(Activity activity) {
    currentReactContext.onHostResume(activity);
  }

  public void onHostDestroy(Activity activity) {
    currentReactContext.onHostDestroy(activity);
  }
}
