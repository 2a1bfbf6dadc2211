// Stand-in for Google Play services' LocationAvailability (the served client needs the Play services
// app): see README, stubs/.
package com.google.android.gms.location;

public final class LocationAvailability {
  private final boolean locationAvailable;

  LocationAvailability(boolean locationAvailable) {
    this.locationAvailable = locationAvailable;
  }

  public boolean isLocationAvailable() {
    return locationAvailable;
  }
}
