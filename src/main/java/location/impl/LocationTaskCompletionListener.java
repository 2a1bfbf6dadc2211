/*
 * Turns the outcome of a task into the result of a pending api call.
 */
package location.impl;

import com.google.android.gms.common.api.Status;

import api.ApiFailure;
import apiinternal.PendingResultHolder;
import tasks.CompletionListener;
import tasks.PendingTask;

final class LocationTaskCompletionListener implements CompletionListener {
    private final PendingResultHolder resultCallback;

    LocationTaskCompletionListener(PendingResultHolder resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public final void onComplete(PendingTask task) {
        PendingResultHolder holder = this.resultCallback;
        // Success yields Status.k, cancellation Status.o, an ApiFailure its own status, and any
        // other failure Status.m. Cancellation is tested first, so a cancelled task returns before
        // getException is called.
        if(task.isSuccessful()) {
            holder.setResult(Status.k);
            return;
        }

        if(task.isCanceled()) {
            holder.setFailedResult(Status.o);
            return;
        }

        Exception exception = task.getException();
        if((exception instanceof ApiFailure)) {
            holder.setFailedResult((((ApiFailure) exception)).getStatus());
            return;
        }

        holder.setFailedResult(Status.m);
    }
}
