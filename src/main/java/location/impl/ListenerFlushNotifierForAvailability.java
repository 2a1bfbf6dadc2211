/*
 * Flush notifier for LocationCallbackListenerAdapter. a casts the target to
 * LocationChangeListener, which throws for any other type, then calls release on the adapter's
 * ListenerHolderProvider; b does nothing.
 */
package location.impl;

import locationapi.LocationChangeListener;

final class ListenerFlushNotifierForAvailability implements com.google.android.gms.common.api.internal.d_2.b_2 {
    final LocationCallbackListenerAdapter adapter;

    ListenerFlushNotifierForAvailability(LocationCallbackListenerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void a(Object target) {
        LocationChangeListener listener = (LocationChangeListener) target;
        this.adapter.getHolder().release();
    }

    @Override
    public final void b() {
    }
}
