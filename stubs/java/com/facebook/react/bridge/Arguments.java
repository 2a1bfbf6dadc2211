// Stand-in for React Native's Arguments (no Maven artifact is served): see README, stubs/.
// Maps and arrays are plain Java collections here; the bridge would serialise them for JS.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  /** Copies a Java map; nested maps and lists become maps and arrays. */
  public static WritableMap makeNativeMap(Map<String, Object> map) {
    // In this stub a null map throws, unlike React Native's makeNativeMap, which returns an empty
    // map for null.
    JavaOnlyMap result = new JavaOnlyMap();
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      result.values.put(entry.getKey(), convert(entry.getValue()));
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private static Object convert(Object value) {
    if (value instanceof Map) {
      return makeNativeMap((Map<String, Object>) value);
    }
    if (value instanceof List) {
      JavaOnlyArray array = new JavaOnlyArray();
      for (Object item : (List<Object>) value) {
        array.values.add(convert(item));
      }
      return array;
    }
    // In this stub other values pass through unchanged, unlike React Native, which throws
    // IllegalArgumentException for types it cannot convert.
    return value;
  }

  private static Object plain(Object value) {
    if (value instanceof ReadableMap) {
      return ((ReadableMap) value).toHashMap();
    }
    if (value instanceof ReadableArray) {
      return ((ReadableArray) value).toArrayList();
    }
    return value;
  }

  private static final class JavaOnlyMap implements WritableMap {
    final Map<String, Object> values = new HashMap<>();

    @Override public void putString(String key, String value) { values.put(key, value); }
    @Override public void putDouble(String key, double value) { values.put(key, value); }
    @Override public void putInt(String key, int value) { values.put(key, value); }
    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
    @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }
    @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }

    @Override
    public HashMap<String, Object> toHashMap() {
      HashMap<String, Object> result = new HashMap<>();
      for (Map.Entry<String, Object> entry : values.entrySet()) {
        result.put(entry.getKey(), plain(entry.getValue()));
      }
      return result;
    }

    @Override
    public String toString() {
      return values.toString();
    }
  }

  private static final class JavaOnlyArray implements WritableArray {
    final List<Object> values = new ArrayList<>();

    @Override public void pushString(String value) { values.add(value); }
    @Override public void pushMap(ReadableMap value) { values.add(value); }

    @Override
    public ArrayList<Object> toArrayList() {
      ArrayList<Object> result = new ArrayList<>();
      for (Object value : values) {
        result.add(plain(value));
      }
      return result;
    }

    @Override
    public String toString() {
      return values.toString();
    }
  }
}
