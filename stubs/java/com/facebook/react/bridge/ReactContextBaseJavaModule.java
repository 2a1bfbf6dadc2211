// Stand-in for React Native's ReactContextBaseJavaModule (no Maven artifact is served): see
// README, stubs/.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactApplicationContext = reactContext;
  }

  public final ReactApplicationContext getReactApplicationContext() {
    return reactApplicationContext;
  }

  @Override
  public void initialize() {}

  /** Constants JS reads once; null for none. */
  public Map<String, Object> getConstants() {
    return null;
  }
}
