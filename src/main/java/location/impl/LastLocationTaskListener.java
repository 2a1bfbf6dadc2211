/*
 * Completion listener that bridges an asynchronous last-location task to a thread blocked on a
 * CountDownLatch, as FusedLocationApiImpl.getLastLocation uses it.
 */
package location.impl;

import android.location.Location;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import tasks.CompletionListener;
import tasks.PendingTask;

final class LastLocationTaskListener implements CompletionListener {
    private final AtomicReference locationReference;
    private final CountDownLatch latch;

    LastLocationTaskListener(AtomicReference locationReference, CountDownLatch latch) {
        this.locationReference = locationReference;
        this.latch = latch;
    }

    @Override
    public final void onComplete(PendingTask task) {
        if(task.isSuccessful()) {
            this.locationReference.set(((Location) task.getResult()));
        }

        // Counted down on every outcome, so a failed task wakes the waiter at once with a null
        // location instead of letting it wait out the timeout.
        this.latch.countDown();
    }
}
