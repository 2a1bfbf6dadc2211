// Stand-in for React Native's WritableArray (no Maven artifact is served): see README, stubs/.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushString(String value);

  void pushMap(ReadableMap value);
}
