/*
 * Carries one LocationResult to a listener holder. a casts the target to LocationResultCallback
 * and calls onLocationResult; b does nothing.
 */
package location.impl;

import com.google.android.gms.location.LocationResult;

import locationapi.LocationResultCallback;

final class LocationResultNotifier implements com.google.android.gms.common.api.internal.d_2.b_2 {
    final LocationResult result;

    LocationResultNotifier(LocationCallbackBinder binder, LocationResult result) {
        this.result = result;
    }

    @Override
    public final void a(Object callback) {
        ((LocationResultCallback) callback).onLocationResult(this.result);
    }

    @Override
    public final void b() {
    }
}
