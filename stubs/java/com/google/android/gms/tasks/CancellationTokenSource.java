// Stand-in for Google Play services' CancellationTokenSource (the served client needs the Play services
// app): see README, stubs/. Nothing here cancels it, so its token stays uncancelled.
package com.google.android.gms.tasks;

public class CancellationTokenSource {
  private final CancellationToken token =
      new CancellationToken() {
        @Override
        public boolean isCancellationRequested() {
          return false;
        }

        @Override
        public CancellationToken onCanceledRequested(OnTokenCanceledListener listener) {
          return this;
        }
      };

  public CancellationToken getToken() {
    return token;
  }
}
