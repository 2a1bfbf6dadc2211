/*
 * Carries one ProviderEvent from ListenerHolderCallbackAdapter.onEvent to the listener holder; b
 * does nothing.
 */
package location.impl;

import compat.MissingType;
import locationapi.ProviderEvent;

final class ListenerHolderCallbackNotifier implements com.google.android.gms.common.api.internal.d_2.b_2 {
    final ProviderEvent listener;

    ListenerHolderCallbackNotifier(ListenerHolderCallbackAdapter adapter, ProviderEvent listener) {
        this.listener = listener;
    }

    @Override
    public final void a(Object target) {
        MissingType.cast(target);
        throw null;
    }

    @Override
    public final void b() {
    }
}
