/*
 * Registers a location listener as an api-client operation. o creates a task whose outcome flows
 * through LocationTaskCompletionListener into this operation. It then asks the FusedLocationClient
 * to register the stored listener holder for the request, wrapping it in a new
 * ListenerHolderAdapter on every run.
 */
package location.impl;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;

import tasks.TaskSource;

final class RequestLocationUpdatesOperation extends LocationOperation {
    final com.google.android.gms.common.api.internal.d_2 listenerHolder;
    final LocationRequest request;

    RequestLocationUpdatesOperation(FusedLocationApiImpl api, GoogleApiClient apiClient,
            com.google.android.gms.common.api.internal.d_2 listenerHolder, LocationRequest request) {
        super(apiClient);
        this.listenerHolder = listenerHolder;
        this.request = request;
    }

    @Override
    protected final void o(com.google.android.gms.common.api.a_2.b_2 client) {
        TaskSource taskSource = new TaskSource();
        taskSource.getTask().addOnCompleteListener(new LocationTaskCompletionListener(this));
        ((FusedLocationClient) client).registerLocationListener(new ListenerHolderAdapter(this.listenerHolder), this.request, taskSource);
    }
}
