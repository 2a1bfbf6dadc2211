/*
 * Receiving side of the location-status callback, built the same way as the availability-status
 * stub.
 */
package location.impl;

import android.location.Location;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;

public abstract class LocationStatusCallbackStub extends LocationBinderStub implements LocationStatusCallback {
    public LocationStatusCallbackStub() {
        super("com.google.android.gms.location.internal.ILocationStatusCallback");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch(code) {
            case 1: {
                // Code 1 reads a Status and then a Location, in that order, checks the parcel with
                // checkDataConsumed and calls onLocationStatus. Any other code returns false.
                Status status = (Status) ParcelHelper.readParcelable(data, Status.CREATOR);
                Location location = (Location) ParcelHelper.readParcelable(data, Location.CREATOR);
                ParcelHelper.checkDataConsumed(data);
                this.onLocationStatus(status, location);
                return true;
            }

            default: {
                return false;
            }
        }
    }

}
