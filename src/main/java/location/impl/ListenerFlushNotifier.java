/*
 * Notifier that LocationCallbackBinder hands to its listener holder on a flush. a casts the target
 * to LocationResultCallback, then calls release on the binder's ListenerHolderProvider; b does
 * nothing.
 */
package location.impl;

import locationapi.LocationResultCallback;

final class ListenerFlushNotifier implements com.google.android.gms.common.api.internal.d_2.b_2 {
    final LocationCallbackBinder binder;

    ListenerFlushNotifier(LocationCallbackBinder binder) {
        this.binder = binder;
    }

    @Override
    public final void a(Object target) {
        LocationResultCallback callback = (LocationResultCallback) target;
        this.binder.getHolder().release();
    }

    @Override
    public final void b() {
    }
}
