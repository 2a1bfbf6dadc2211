/*
 * Receiving side of the availability-status callback. LocationBinderStub checks the interface
 * descriptor, then dispatchTransaction decodes the call and invokes onLocationAvailabilityStatus.
 */
package location.impl;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationAvailability;

public abstract class LocationAvailabilityStatusCallbackStub extends LocationBinderStub implements LocationAvailabilityStatusCallback {
    public LocationAvailabilityStatusCallbackStub() {
        super("com.google.android.gms.location.internal.ILocationAvailabilityStatusCallback");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch(code) {
            case 1: {
                // Only code 1 is handled. The Status is read before the LocationAvailability, so
                // the sender must write them in that order, and checkDataConsumed runs before the
                // callback is invoked. Any other code returns false, so the transaction is
                // reported as unhandled.
                Status status = (Status) ParcelHelper.readParcelable(data, Status.CREATOR);
                LocationAvailability availability = (LocationAvailability) ParcelHelper.readParcelable(data, LocationAvailability.CREATOR);
                ParcelHelper.checkDataConsumed(data);
                this.onLocationAvailabilityStatus(status, availability);
                return true;
            }

            default: {
                return false;
            }
        }
    }

}
