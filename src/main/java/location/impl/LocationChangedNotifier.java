/*
 * Carries one Location to a listener holder. a casts the target to LocationChangeListener and
 * calls onLocationChanged with it; b does nothing.
 */
package location.impl;

import android.location.Location;

import locationapi.LocationChangeListener;

final class LocationChangedNotifier implements com.google.android.gms.common.api.internal.d_2.b_2 {
    final Location location;

    LocationChangedNotifier(LocationCallbackListenerAdapter adapter, Location location) {
        this.location = location;
    }

    @Override
    public final void a(Object listener) {
        ((LocationChangeListener) listener).onLocationChanged(this.location);
    }

    @Override
    public final void b() {
    }
}
