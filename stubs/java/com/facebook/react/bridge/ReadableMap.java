// Stand-in for React Native's ReadableMap (no Maven artifact is served): see README, stubs/.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  /** The map as plain Java values; nested maps and arrays become HashMap and ArrayList. */
  HashMap<String, Object> toHashMap();
}
