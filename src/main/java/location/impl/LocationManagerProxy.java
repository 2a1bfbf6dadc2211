/*
 * Client-side Binder proxy for the remote location manager. Each method takes a data parcel from
 * obtainData, writes its arguments in declaration order and sends them under a fixed transaction
 * code. The receiving side must read fields in that same order, so changing the order or a code
 * breaks the call. Methods with a result use sendTransactionForReply, read the value from the
 * reply and recycle the reply afterwards; the rest use sendTransaction and return nothing.
 */
package location.impl;

import android.app.PendingIntent;
import android.location.Location;
import android.os.IBinder;
import android.os.Parcel;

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

public final class LocationManagerProxy extends BaseProxy implements GoogleLocationManagerService {

    @Override
    public void requestActivityUpdates(ActivityRequest request, PendingIntent intent, StatusCallback callback) {
        // The request and PendingIntent go in as parcelables; the callback is written as an
        // interface rather than a parcelable.
        Parcel data = this.obtainData();
        ParcelHelper.writeParcelable(data, request);
        ParcelHelper.writeParcelable(data, intent);
        ParcelHelper.writeInterface(data, callback);
        this.sendTransaction(70, data);
    }

    @Override
    public void removeActivityUpdates(PendingIntent intent, StatusCallback callback) {
        // Same intent-and-callback layout as removeLocationUpdatesWithIntent; only the transaction
        // code differs, 73 against 69.
        Parcel data = this.obtainData();
        ParcelHelper.writeParcelable(data, intent);
        ParcelHelper.writeInterface(data, callback);
        this.sendTransaction(73, data);
    }

    @Override
    public void requestLocationUpdatesWithIntent(LocationIntentRequest request, PendingIntent intent, StatusCallback callback) {
        // The request, intent and callback go in the same order as in requestActivityUpdates, but
        // under code 72.
        Parcel data = this.obtainData();
        ParcelHelper.writeParcelable(data, request);
        ParcelHelper.writeParcelable(data, intent);
        ParcelHelper.writeInterface(data, callback);
        this.sendTransaction(72, data);
    }

    @Override
    public void removeLocationUpdatesWithIntent(PendingIntent intent, StatusCallback callback) {
        Parcel data = this.obtainData();
        ParcelHelper.writeParcelable(data, intent);
        ParcelHelper.writeInterface(data, callback);
        this.sendTransaction(69, data);
    }

    @Override
    public void setInstanceMode(boolean enabled) {
        Parcel data = this.obtainData();
        int marker = ParcelHelper.MARKER;
        // The boolean is sent as an int, 1 for true and 0 for false, and no callback argument
        // follows it.
        data.writeInt(enabled ? 1 : 0);
        this.sendTransaction(12, data);
    }

    @Override
    public void injectLocation(Location location, StatusCallback callback) {
        Parcel data = this.obtainData();
        ParcelHelper.writeParcelable(data, location);
        ParcelHelper.writeInterface(data, callback);
        this.sendTransaction(85, data);
    }

    @Override
    public void removeLocationUpdatesWithCallback(LocationUpdatesCallback callback) {
        Parcel data = this.obtainData();
        ParcelHelper.writeInterface(data, callback);
        this.sendTransaction(67, data);
    }

    @Override
    public void setMockMode(boolean enabled, StatusCallback callback) {
        Parcel data = this.obtainData();
        int marker = ParcelHelper.MARKER;
        // The flag is encoded as an int in the same way as setInstanceMode, followed by the status
        // callback.
        data.writeInt(enabled ? 1 : 0);
        ParcelHelper.writeInterface(data, callback);
        this.sendTransaction(84, data);
    }

    @Override
    public void requestLocationUpdatesWithCallback(CallerInfo caller, LocationRequest request, StatusCallback callback) {
        Parcel data = this.obtainData();
        // The caller info is written before the request; swapping the two would make the receiver
        // misread both.
        ParcelHelper.writeParcelable(data, caller);
        ParcelHelper.writeParcelable(data, request);
        ParcelHelper.writeInterface(data, callback);
        this.sendTransaction(88, data);
    }

    @Override
    public LocationAvailability getLocationAvailability(String packageName) {
        Parcel data = this.obtainData();
        // The package name is sent as a plain string, and the result is decoded from the reply
        // with LocationAvailability's CREATOR.
        data.writeString(packageName);
        Parcel reply = this.sendTransactionForReply(34, data);
        LocationAvailability availability = (LocationAvailability) ParcelHelper.readParcelable(reply, LocationAvailability.CREATOR);
        // Recycling hands the reply parcel back for reuse, so it must come after the value is
        // read, and the parcel must not be touched again.
        reply.recycle();
        return availability;
    }

    @Override
    public void setMockLocationMode(CallerInfo caller, StatusCallback callback) {
        Parcel data = this.obtainData();
        ParcelHelper.writeParcelable(data, caller);
        ParcelHelper.writeInterface(data, callback);
        this.sendTransaction(89, data);
    }

    @Override
    public void setLocationSettings(LocationSettings settings, CallerInfo caller) {
        Parcel data = this.obtainData();
        // The settings precede the caller info, and this call carries no callback.
        ParcelHelper.writeParcelable(data, settings);
        ParcelHelper.writeParcelable(data, caller);
        this.sendTransaction(91, data);
    }

    @Override
    public void requestGeofences(GeofenceRequest request, GeofenceCallback callback, String tag) {
        Parcel data = this.obtainData();
        // The tag string is written last, after the callback binder.
        ParcelHelper.writeParcelable(data, request);
        ParcelHelper.writeInterface(data, callback);
        data.writeString(tag);
        this.sendTransaction(63, data);
    }

    @Override
    public CancelToken getFusedProvider(ProviderRequest request, LocationStatusCallback callback) {
        Parcel data = this.obtainData();
        ParcelHelper.writeParcelable(data, request);
        ParcelHelper.writeInterface(data, callback);
        Parcel reply = this.sendTransactionForReply(87, data);
        // The token wraps the binder read from the reply rather than the parcel itself, so it
        // stays usable after the reply is recycled.
        CancelToken token = CancelToken.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return token;
    }

    @Override
    public void requestGeofencesWithIntent(PendingIntent intent, GeofenceIntentRequest request, StatusCallback callback) {
        Parcel data = this.obtainData();
        // Here the PendingIntent precedes the request, the reverse of
        // requestLocationUpdatesWithIntent.
        ParcelHelper.writeParcelable(data, intent);
        ParcelHelper.writeParcelable(data, request);
        ParcelHelper.writeInterface(data, callback);
        this.sendTransaction(79, data);
    }

    @Override
    public Location getLastLocation() {
        // A data parcel with no arguments is sent, and the Location is decoded from the reply with
        // Location.CREATOR.
        Parcel reply = this.sendTransactionForReply(7, this.obtainData());
        Location location = (Location) ParcelHelper.readParcelable(reply, Location.CREATOR);
        reply.recycle();
        return location;
    }

    @Override
    public CancelToken getGeofenceProvider(ProviderRequest request, CallerInfo caller) {
        Parcel data = this.obtainData();
        ParcelHelper.writeParcelable(data, request);
        ParcelHelper.writeParcelable(data, caller);
        // Same reply handling as getFusedProvider, but with caller info in place of a callback,
        // under code 92.
        Parcel reply = this.sendTransactionForReply(92, data);
        CancelToken token = CancelToken.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return token;
    }

    @Override
    public void setLocationCallback(LastLocationQuery query, CallerInfo caller) {
        Parcel data = this.obtainData();
        ParcelHelper.writeParcelable(data, query);
        ParcelHelper.writeParcelable(data, caller);
        this.sendTransaction(90, data);
    }

    @Override
    public void removePendingIntentUpdates(PendingIntent intent) {
        Parcel data = this.obtainData();
        ParcelHelper.writeParcelable(data, intent);
        // The PendingIntent is the only argument.
        this.sendTransaction(6, data);
    }

    @Override
    public void requestLocationCallback(LastLocationQuery query, LocationStatusCallback callback) {
        Parcel data = this.obtainData();
        ParcelHelper.writeParcelable(data, query);
        ParcelHelper.writeInterface(data, callback);
        this.sendTransaction(82, data);
    }

    @Override
    public void setLastLocationSource(LastLocationSource locationSource) {
        Parcel data = this.obtainData();
        ParcelHelper.writeParcelable(data, locationSource);
        this.sendTransaction(59, data);
    }

    @Override
    public void setLastLocation(Location location) {
        Parcel data = this.obtainData();
        ParcelHelper.writeParcelable(data, location);
        this.sendTransaction(13, data);
    }

    @Override
    public void removeLocationCallback(LocationCallbackRequest request) {
        Parcel data = this.obtainData();
        ParcelHelper.writeParcelable(data, request);
        this.sendTransaction(75, data);
    }

    /**
     * The descriptor given to BaseProxy names the remote interface and must match the one the
     * receiving stub enforces.
     */
    LocationManagerProxy(IBinder binder) {
        super(binder, "com.google.android.gms.location.internal.IGoogleLocationManagerService");
    }
}
