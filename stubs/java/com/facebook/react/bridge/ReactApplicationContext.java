// Stand-in for React Native's ReactApplicationContext (no Maven artifact is served): see README,
// stubs/.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }
}
