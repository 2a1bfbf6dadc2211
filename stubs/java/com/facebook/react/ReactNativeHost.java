// Stand-in for React Native's ReactNativeHost (no Maven artifact is served): see README, stubs/.
package com.facebook.react;

import android.app.Application;
import java.util.List;

/** Holds the app's one ReactInstanceManager, made from the host's packages on first use. */
public abstract class ReactNativeHost {
  private final Application application;
  private ReactInstanceManager reactInstanceManager;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  public synchronized ReactInstanceManager getReactInstanceManager() {
    if (reactInstanceManager == null) {
      reactInstanceManager =
          new ReactInstanceManager(
              application, getPackages(), getJSMainModuleName(), getUseDeveloperSupport());
    }
    return reactInstanceManager;
  }

  protected abstract List<ReactPackage> getPackages();

  protected String getJSMainModuleName() {
    return "index.android";
  }

  public abstract boolean getUseDeveloperSupport();
}
