/*
 * Single-method contract that registers a listener key on a FusedLocationClient with a flag and a
 * task source.
 */
package location.impl;

import tasks.TaskSource;

interface ListenerRegistrar {
    void register(FusedLocationClient client, com.google.android.gms.common.api.internal.d_2.a_2 listenerKey, boolean enabled, TaskSource taskSource);
}
