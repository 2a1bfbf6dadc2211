/*
 * Receives location results, availability changes and flush signals and turns each into a notifier
 * handed to the current listener holder's c method. The holder is fetched from the
 * ListenerHolderProvider on every call, so a holder swapped in through attachListenerHolder
 * applies from the next callback.
 */
package location.impl;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import locationapi.LocationCallbackStub;

final class LocationCallbackBinder extends LocationCallbackStub {
    private final ListenerHolderProvider holder;

    LocationCallbackBinder(ListenerHolderProvider holder) {
        super();
        this.holder = holder;
    }

    @Override
    public final void onLocationResult(LocationResult result) {
        this.holder.getListenerHolder().c(new LocationResultNotifier(this, result));
    }

    /**
     * Returns this, so the swap can be chained onto construction.
     */
    final LocationCallbackBinder attachListenerHolder(com.google.android.gms.common.api.internal.d_2 listenerHolder) {
        this.holder.setListenerHolder(listenerHolder);
        return this;
    }

    final void flushListenerHolder() {
        // Calls a() on whichever holder is current at the time of the call.
        this.holder.getListenerHolder().a();
    }

    final ListenerHolderProvider getHolder() {
        return this.holder;
    }

    @Override
    public final void onLocationAvailability(LocationAvailability availability) {
        this.holder.getListenerHolder().c(new LocationAvailabilityNotifier(this, availability));
    }

    @Override
    public final void onLocationListenerFlush() {
        this.holder.getListenerHolder().c(new ListenerFlushNotifier(this));
    }
}
