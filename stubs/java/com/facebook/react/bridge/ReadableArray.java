// Stand-in for React Native's ReadableArray (no Maven artifact is served): see README, stubs/.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
  /** The array as plain Java values; nested maps and arrays become HashMap and ArrayList. */
  ArrayList<Object> toArrayList();
}
