/*
 * Sends a geofence request with a PendingIntent to the location service when run. accept casts the
 * client and task source and wraps the task source with the api client in a ClientStatusCallback.
 * That callback receives the service's status, and the method calls requestGeofencesWithIntent
 * once, passing the intent before the request to match the interface.
 */
package location.impl;

import android.app.PendingIntent;

import apiinternal.RemoteOperation;
import commoninternal.ServiceClient;
import locationapi.GeofenceIntentRequest;
import tasks.TaskSource;

final class LocationUpdatesRequester implements RemoteOperation {
    private final LocationApiClient client;
    private final PendingIntent intent;
    private final GeofenceIntentRequest geofencingRequest;

    LocationUpdatesRequester(LocationApiClient client, PendingIntent intent, GeofenceIntentRequest geofencingRequest) {
        this.client = client;
        this.intent = intent;
        this.geofencingRequest = geofencingRequest;
    }

    @Override
    public final void accept(Object gmsClient, Object resultHolder) {
        LocationApiClient apiClient = this.client;
        TaskSource taskSource = (TaskSource) resultHolder;
        ServiceClient serviceClient = (LocationServiceClient) gmsClient;
        ClientStatusCallback callback = new ClientStatusCallback(apiClient, taskSource);
        ((GoogleLocationManagerService) serviceClient.getService()).requestGeofencesWithIntent(this.intent, this.geofencingRequest, callback);
    }
}
