/*
 * Notifier that LocationCallbackBinder hands to its listener holder when availability changes. a
 * casts the target to LocationResultCallback and passes it the stored LocationAvailability; b does
 * nothing.
 */
package location.impl;

import com.google.android.gms.location.LocationAvailability;

import locationapi.LocationResultCallback;

final class LocationAvailabilityNotifier implements com.google.android.gms.common.api.internal.d_2.b_2 {
    final LocationAvailability availability;

    LocationAvailabilityNotifier(LocationCallbackBinder binder, LocationAvailability availability) {
        this.availability = availability;
    }

    @Override
    public final void a(Object callback) {
        ((LocationResultCallback) callback).onLocationAvailability(this.availability);
    }

    @Override
    public final void b() {
    }
}
