// Stand-in for React Native's ReactRootView (no Maven artifact is served): see README, stubs/.
package com.facebook.react;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

/** The view JS renders the app's main component into. */
public class ReactRootView extends FrameLayout {
  private String jsModuleName;

  public ReactRootView(Context context) {
    super(context);
  }

  public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
    reactInstanceManager.createReactContextInBackground();
    jsModuleName = moduleName;
    Log.i("ReactNative", "Running \"" + moduleName + "\"");
  }

  public String getJSModuleName() {
    return jsModuleName;
  }
}
