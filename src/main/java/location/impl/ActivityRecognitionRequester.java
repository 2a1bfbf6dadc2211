/*
 * Sends an activity-update request to the location service when it runs with a connected client
 * and a task source. accept casts both arguments and wraps the task source so the service's status
 * reply can complete it. It then checks the stored inputs and makes one requestActivityUpdates
 * call on the bound service.
 */
package location.impl;

import android.app.PendingIntent;

import apiinternal.HolderStatusCallback;
import apiinternal.RemoteOperation;
import commoninternal.Checks;
import commoninternal.ServiceClient;
import locationapi.ActivityRequest;
import tasks.TaskSource;

final class ActivityRecognitionRequester implements RemoteOperation {
    private final ActivityRequest activityRequest;
    private final PendingIntent intent;

    ActivityRecognitionRequester(ActivityRequest activityRequest, PendingIntent intent) {
        this.activityRequest = activityRequest;
        this.intent = intent;
    }

    @Override
    public final void accept(Object gmsClient, Object resultHolder) {
        // These casts throw ClassCastException if the caller passes anything other than a
        // TaskSource and a LocationServiceClient.
        TaskSource taskSource = (TaskSource) resultHolder;
        ServiceClient serviceClient = (LocationServiceClient) gmsClient;
        com.google.android.gms.common.api.a_2 api = LocationApiClient.API;
        TaskResultHolder holder = new TaskResultHolder(taskSource);
        ActivityRequest request = this.activityRequest;
        // The checks run before the remote call, so a null request or intent is stopped locally
        // and nothing reaches the service.
        Checks.checkNotNull(request, "ActivityRecognitionRequest can't be null.");
        PendingIntent pendingIntent = this.intent;
        Checks.checkNotNull(pendingIntent, "PendingIntent must be specified.");
        Checks.checkNotNull(holder, "ResultHolder not provided.");
        HolderStatusCallback callback = new HolderStatusCallback(holder);
        ((GoogleLocationManagerService) serviceClient.getService()).requestActivityUpdates(request, pendingIntent, callback);
    }
}
