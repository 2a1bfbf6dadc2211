// Stand-in for Google Play services' OnFailureListener (the served client needs the Play services app):
// see README, stubs/.
package com.google.android.gms.tasks;

public interface OnFailureListener {
  void onFailure(Exception e);
}
