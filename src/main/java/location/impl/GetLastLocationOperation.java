/*
 * Removes a location listener as an api-client operation. o builds a task, routes its outcome into
 * this operation through LocationTaskCompletionListener, and asks the FusedLocationClient to
 * unregister the listener keyed by the listener and its type's simple name.
 */
package location.impl;

import com.google.android.gms.common.api.GoogleApiClient;

import locationapi.LocationChangeListener;
import tasks.TaskSource;

final class GetLastLocationOperation extends LocationOperation {
    final LocationChangeListener listener;

    GetLastLocationOperation(FusedLocationApiImpl api, GoogleApiClient apiClient, LocationChangeListener listener) {
        super(apiClient);
        this.listener = listener;
    }

    @Override
    protected final void o(com.google.android.gms.common.api.a_2.b_2 client) {
        TaskSource taskSource = new TaskSource();
        // The completion listener is attached before unregisterListener receives the task source.
        taskSource.getTask().addOnCompleteListener(new LocationTaskCompletionListener(this));
        ((FusedLocationClient) client).unregisterListener(
                com.google.android.gms.common.api.internal.e_2.c(this.listener, LocationChangeListener.class.getSimpleName()),
                true, taskSource);
    }
}
