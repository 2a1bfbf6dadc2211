/*
 * Builds the FusedLocationClient for the location API: d passes the context, looper, client config
 * and both connection callbacks to the FusedLocationClient constructor and returns the new client.
 */
package location.impl;

import android.content.Context;
import android.os.Looper;

import apiinternal.ConnectionCallback;
import apiinternal.ConnectionFailedListener;
import commoninternal.ClientConfig;

final class FusedLocationClientFactory extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 d(Context context, Looper looper, ClientConfig config, Object options,
            ConnectionCallback connectionCallback, ConnectionFailedListener failedListener) {
        com.google.android.gms.common.api.a_2.d_2.a_3 noOptions = (com.google.android.gms.common.api.a_2.d_2.a_3) options;
        return new FusedLocationClient(context, looper, config, connectionCallback, failedListener);
    }
}
