// Stand-in for Google Play services' Task (the served client needs the Play services app): see README,
// stubs/. As in Play services, listeners run on the main thread once the task completes.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
  private final List<OnFailureListener> failureListeners = new ArrayList<>();
  private boolean complete;
  private TResult result;
  private Exception exception;

  public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
    successListeners.add(listener);
    if (complete) {
      dispatch();
    }
    return this;
  }

  public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
    failureListeners.add(listener);
    if (complete) {
      dispatch();
    }
    return this;
  }

  public synchronized void setResult(TResult result) {
    this.result = result;
    complete = true;
    dispatch();
  }

  public synchronized void setException(Exception exception) {
    this.exception = exception;
    complete = true;
    dispatch();
  }

  /** Hands each waiting listener the outcome, once. */
  private void dispatch() {
    if (exception == null) {
      for (OnSuccessListener<? super TResult> listener : successListeners) {
        mainHandler.post(() -> listener.onSuccess(result));
      }
    } else {
      for (OnFailureListener listener : failureListeners) {
        mainHandler.post(() -> listener.onFailure(exception));
      }
    }
    successListeners.clear();
    failureListeners.clear();
  }
}
