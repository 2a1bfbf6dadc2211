/*
 * Listener-side counterpart of LocationCallbackBinder: location changes and flush signals become
 * LocationChangedNotifier and ListenerFlushNotifierForAvailability objects passed to the current
 * holder's c method. attachListenerHolder swaps the holder through the provider and returns this.
 * flushListenerHolder calls a() on whichever holder is current.
 */
package location.impl;

import android.location.Location;

import locationapi.LocationListenerStub;

final class LocationCallbackListenerAdapter extends LocationListenerStub {
    private final ListenerHolderProvider listenerHolder;

    LocationCallbackListenerAdapter(ListenerHolderProvider listenerHolder) {
        super();
        this.listenerHolder = listenerHolder;
    }

    @Override
    public final void onListenerFlush() {
        this.listenerHolder.getListenerHolder().c(new ListenerFlushNotifierForAvailability(this));
    }

    @Override
    public final void onLocationChanged(Location location) {
        this.listenerHolder.getListenerHolder().c(new LocationChangedNotifier(this, location));
    }

    final LocationCallbackListenerAdapter attachListenerHolder(com.google.android.gms.common.api.internal.d_2 holder) {
        this.listenerHolder.setListenerHolder(holder);
        return this;
    }

    final ListenerHolderProvider getHolder() {
        return this.listenerHolder;
    }

    final void flushListenerHolder() {
        this.listenerHolder.getListenerHolder().a();
    }
}
