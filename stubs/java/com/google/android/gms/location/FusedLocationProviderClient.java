// Stand-in for Google Play services' FusedLocationProviderClient (the served client needs the Play
// services app): see README, stubs/. It does the work with Android's own LocationManager.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.SystemClock;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
  private final Context context;
  private final LocationManager locationManager;

  public FusedLocationProviderClient(Context context) {
    this.context = context.getApplicationContext();
    this.locationManager = this.context.getSystemService(LocationManager.class);
  }

  /**
   * One location: the last fix if it is younger than the request's maximum age, else the next fix
   * of GPS (high accuracy) or the network provider. Fails without a location permission.
   */
  public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken cancellationToken) {
    Task<Location> task = new Task<>();
    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
      task.setException(new SecurityException("No location permission granted"));
      return task;
    }
    String provider =
        request.getPriority() == Priority.PRIORITY_HIGH_ACCURACY
            ? LocationManager.GPS_PROVIDER
            : LocationManager.NETWORK_PROVIDER;
    Location last = locationManager.getLastKnownLocation(provider);
    if (last != null
        && SystemClock.elapsedRealtimeNanos() - last.getElapsedRealtimeNanos()
            < request.getMaxUpdateAgeMillis() * 1_000_000L) {
      task.setResult(last);
      return task;
    }
    LocationListener listener =
        new LocationListener() {
          @Override
          public void onLocationChanged(Location location) {
            locationManager.removeUpdates(this);
            task.setResult(location);
          }
        };
    cancellationToken.onCanceledRequested(() -> locationManager.removeUpdates(listener));
    locationManager.requestLocationUpdates(provider, 0L, 0f, context.getMainExecutor(), listener);
    return task;
  }

  public Task<LocationAvailability> getLocationAvailability() {
    Task<LocationAvailability> task = new Task<>();
    task.setResult(
        new LocationAvailability(
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));
    return task;
  }
}
