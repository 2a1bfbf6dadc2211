/*
 * Lets callers read, replace and release the listener holder behind a registration.
 */
package location.impl;

public interface ListenerHolderProvider {
    void setListenerHolder(com.google.android.gms.common.api.internal.d_2 holder);

    void release();

    com.google.android.gms.common.api.internal.d_2 getListenerHolder();
}
