/*
 * Receives provider events and forwards each one, wrapped in a ListenerHolderCallbackNotifier, to
 * the current listener holder. The holder can be replaced or released at any time, and every
 * access to it is synchronized on this object.
 */
package location.impl;

import locationapi.ProviderEvent;
import locationapi.ProviderEventStub;

final class ListenerHolderCallbackAdapter extends ProviderEventStub {
    private com.google.android.gms.common.api.internal.d_2 listenerHolder;

    ListenerHolderCallbackAdapter(com.google.android.gms.common.api.internal.d_2 listenerHolder) {
        this.listenerHolder = listenerHolder;
    }

    final synchronized void release() {
        this.listenerHolder.a();
    }

    @Override
    public final void onEvent(ProviderEvent event) {
        com.google.android.gms.common.api.internal.d_2 holder;
        synchronized (this) {
            holder = this.listenerHolder;
        }
        // The holder is read under the lock but c is called outside it, so a slow call does not
        // block replaceListenerHolder or release.
        holder.c(new ListenerHolderCallbackNotifier(this, event));
    }

    final synchronized void replaceListenerHolder(com.google.android.gms.common.api.internal.d_2 newHolder) {
        com.google.android.gms.common.api.internal.d_2 current = this.listenerHolder;
        if (current != newHolder) {
            current.a();
            this.listenerHolder = newHolder;
        }
    }
}
