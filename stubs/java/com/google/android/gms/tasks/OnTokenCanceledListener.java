// Stand-in for Google Play services' OnTokenCanceledListener (the served client needs the Play services
// app): see README, stubs/.
package com.google.android.gms.tasks;

public interface OnTokenCanceledListener {
  void onCanceled();
}
