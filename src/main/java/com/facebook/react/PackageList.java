package com.facebook.react;

import app.geofence.GeofenceReactPackage;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The autolinked packages of the app's native dependencies, as React Native's build writes this
 * list.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new GeofenceReactPackage()));
  }
}
