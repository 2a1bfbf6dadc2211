// Stand-in for React Native's Promise (no Maven artifact is served): see README, stubs/.
package com.facebook.react.bridge;

/** The JS side's promise for a module call; the caller (the JS host) supplies it. */
public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);
}
