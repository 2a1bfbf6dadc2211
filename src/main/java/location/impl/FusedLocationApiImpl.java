/*
 * Implements the fused location API on top of a GoogleApiClient. getLastLocation blocks the
 * calling thread: it starts a last-location task, lets a LastLocationTaskListener store the result
 * and release a latch, and waits at most 30 seconds. The update methods instead wrap their work in
 * operations, hand them to apiClient.e and return what it gives back.
 */
package location.impl;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import api.PendingApiResult;
import commoninternal.Checks;
import locationapi.FusedLocationApi;
import locationapi.LastLocationQuery;
import locationapi.LocationChangeListener;
import tasks.TaskSource;

public final class FusedLocationApiImpl implements FusedLocationApi {
    @Override
    public final Location getLastLocation(GoogleApiClient apiClient) {
        boolean hasClient;
        if(apiClient != null) {
            hasClient = true;
        }
        else {
            hasClient = false;
        }

        // A null client is rejected here, before the cast below could dereference it.
        Checks.checkArgument(hasClient, "GoogleApiClient parameter is required.");
        FusedLocationClient client = (FusedLocationClient) apiClient.f(LocationApi.CLIENT_KEY);
        AtomicReference locationReference = new AtomicReference();
        CountDownLatch latch = new CountDownLatch(1);
        TaskSource taskSource = new TaskSource();
        try {
            // The query uses default builder settings. Any exception thrown while starting the
            // request makes the method return null without waiting.
            client.requestLastLocation(new LastLocationQuery.Builder().build(), taskSource);
        }
        catch(Exception e) {
            return null;
        }

        taskSource.getTask().addOnCompleteListener(new LastLocationTaskListener(locationReference, latch));
        // A 30-second timeout returns null. On completion the reference holds the location, or
        // stays null when the task failed.
        if(Latches.await(latch, 30, TimeUnit.SECONDS)) {
            return (Location) locationReference.get();
        }

        return null;
    }

    @Override
    public final PendingApiResult requestLocationUpdates(GoogleApiClient apiClient, LocationRequest request, LocationChangeListener listener) {
        Looper looper = Looper.myLooper();
        // Looper.myLooper() is null on a thread without a looper, so this must be called from a
        // looper thread such as the main thread.
        Checks.checkNotNull(looper, "invalid null looper");
        com.google.android.gms.common.api.internal.d_2 listenerHolder = com.google.android.gms.common.api.internal.e_2.a(listener, looper,
                LocationChangeListener.class.getSimpleName());
        return apiClient.e(new RequestLocationUpdatesOperation(this, apiClient, listenerHolder, request));
    }

    @Override
    public final PendingApiResult removeLocationUpdates(GoogleApiClient apiClient, LocationChangeListener listener) {
        return apiClient.e(new GetLastLocationOperation(this, apiClient, listener));
    }
}
