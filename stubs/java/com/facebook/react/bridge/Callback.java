// Stand-in for React Native's Callback (no Maven artifact is served): see README, stubs/.
package com.facebook.react.bridge;

/** The JS side's callback for a module call; the caller (the JS host) supplies it. */
public interface Callback {
  void invoke(Object... args);
}
