/*
 * Lists the calls the remote location manager accepts; LocationManagerProxy implements each one by
 * writing its arguments into a parcel and sending a Binder transaction. Most methods return
 * nothing and deliver their outcome through a callback argument such as StatusCallback or
 * LocationStatusCallback. In the proxy, getLocationAvailability, getLastLocation, getFusedProvider
 * and getGeofenceProvider read their result from a reply parcel. Because the interface extends
 * IInterface, an implementation must also supply asBinder.
 */
package location.impl;

import android.app.PendingIntent;
import android.location.Location;
import android.os.IInterface;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;

import apiinternal.StatusCallback;
import commoninternal.CancelToken;
import locationapi.ActivityRequest;
import locationapi.GeofenceIntentRequest;
import locationapi.GeofenceRequest;
import locationapi.LastLocationQuery;
import locationapi.LocationIntentRequest;
import locationapi.LocationSettings;
import locationapi.ProviderRequest;

public interface GoogleLocationManagerService extends IInterface {
    void requestActivityUpdates(ActivityRequest request, PendingIntent intent, StatusCallback callback);

    void removeActivityUpdates(PendingIntent intent, StatusCallback callback);

    void requestLocationUpdatesWithIntent(LocationIntentRequest request, PendingIntent intent, StatusCallback callback);

    void removeLocationUpdatesWithIntent(PendingIntent intent, StatusCallback callback);

    void setInstanceMode(boolean enabled);

    void injectLocation(Location location, StatusCallback callback);

    void removeLocationUpdatesWithCallback(LocationUpdatesCallback callback);

    void setMockMode(boolean enabled, StatusCallback callback);

    void requestLocationUpdatesWithCallback(CallerInfo caller, LocationRequest request, StatusCallback callback);

    LocationAvailability getLocationAvailability(String packageName);

    void setMockLocationMode(CallerInfo caller, StatusCallback callback);

    void setLocationSettings(LocationSettings settings, CallerInfo caller);

    void requestGeofences(GeofenceRequest request, GeofenceCallback callback, String tag);

    /**
     * The CancelToken comes back in the reply as a strong binder wrapped by
     * CancelToken.Stub.asInterface.
     */
    CancelToken getFusedProvider(ProviderRequest request, LocationStatusCallback callback);

    void requestGeofencesWithIntent(PendingIntent intent, GeofenceIntentRequest request, StatusCallback callback);

    /**
     * Takes no arguments; the proxy sends an otherwise empty data parcel and reads a Location from
     * the reply.
     */
    Location getLastLocation();

    CancelToken getGeofenceProvider(ProviderRequest request, CallerInfo caller);

    void setLocationCallback(LastLocationQuery query, CallerInfo caller);

    void removePendingIntentUpdates(PendingIntent intent);

    void requestLocationCallback(LastLocationQuery query, LocationStatusCallback callback);

    void setLastLocationSource(LastLocationSource changeLocationSource);

    void setLastLocation(Location location);

    void removeLocationCallback(LocationCallbackRequest request);
}
