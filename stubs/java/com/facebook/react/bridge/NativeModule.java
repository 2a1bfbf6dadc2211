// Stand-in for React Native's NativeModule (no Maven artifact is served): see README, stubs/.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void initialize();
}
