// Stand-in for React Native's ReactActivityDelegate (no Maven artifact is served): see README,
// stubs/.
package com.facebook.react;

import android.app.Activity;

/** Shows the main component in its activity and tells the host when the activity comes and goes. */
public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(activity);
  }

  protected ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) activity.getApplication())
        .getReactNativeHost()
        .getReactInstanceManager();
  }

  protected void onCreate() {
    ReactRootView rootView = createRootView();
    rootView.startReactApplication(getReactInstanceManager(), mainComponentName);
    activity.setContentView(rootView);
  }

  protected void onResume() {
    getReactInstanceManager().onHostResume(activity);
  }

  protected void onDestroy() {
    getReactInstanceManager().onHostDestroy(activity);
  }
}
