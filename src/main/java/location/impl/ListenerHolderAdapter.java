/*
 * Keeps the current listener holder for one registration and lets it be read or swapped under this
 * object's lock.
 */
package location.impl;

final class ListenerHolderAdapter implements ListenerHolderProvider {
    private com.google.android.gms.common.api.internal.d_2 listenerHolder;

    ListenerHolderAdapter(com.google.android.gms.common.api.internal.d_2 listenerHolder) {
        this.listenerHolder = listenerHolder;
    }

    @Override
    public final synchronized void setListenerHolder(com.google.android.gms.common.api.internal.d_2 newHolder) {
        com.google.android.gms.common.api.internal.d_2 current = this.listenerHolder;
        // Swapping in the same instance changes nothing. A different one first gets a() called on
        // the old holder, so a null holder from the constructor makes this line throw
        // NullPointerException.
        if (current != newHolder) {
            current.a();
            this.listenerHolder = newHolder;
        }
    }

    @Override
    public final void release() {
    }

    @Override
    public final synchronized com.google.android.gms.common.api.internal.d_2 getListenerHolder() {
        return this.listenerHolder;
    }
}
