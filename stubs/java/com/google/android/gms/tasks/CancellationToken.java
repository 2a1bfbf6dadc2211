// Stand-in for Google Play services' CancellationToken (the served client needs the Play services app):
// see README, stubs/.
package com.google.android.gms.tasks;

public abstract class CancellationToken {
  public abstract boolean isCancellationRequested();

  /** Registers a listener run on cancellation; returns a token for chaining. */
  public abstract CancellationToken onCanceledRequested(OnTokenCanceledListener listener);
}
