/*
 * Binder-facing callback that receives a Status together with a LocationAvailability in a single
 * call.
 */
package location.impl;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationAvailability;

public interface LocationAvailabilityStatusCallback extends IInterface {
    void onLocationAvailabilityStatus(Status status, LocationAvailability availability);
}
