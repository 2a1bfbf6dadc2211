// Stand-in for Google Play services' OnSuccessListener (the served client needs the Play services app):
// see README, stubs/.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
  void onSuccess(TResult result);
}
