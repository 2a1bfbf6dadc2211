package com.dalvanex.dalvanex;

import android.app.AppOpsManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Rational;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

/**
 * Activity hosting the React "DalvaNex" component. The navigating flag decides two things: whether
 * leaving the app enters picture-in-picture, and whether stopping the activity starts the
 * foreground service.
 */
public class MainActivity extends ReactActivity {

  boolean navigating = false;
  /**
   * Set in onCreate so DalvaNexModule.setIsNavigating can reach navigating. It holds the most
   * recently created activity.
   */
  static MainActivity instance = null;
  /**
   * Created lazily in onStop and kept static, so onResume can stop a service that an earlier
   * onStop started.
   */
  static DalvaNexModule dalvaNexModule = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("TRCKMP", "MainActivity onCreate");
    instance = this;

    // Capture the intent.
    Intent intent = getIntent();
    intent.getAction();
    intent.getData();
  }

  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    Log.d("TRCKMP", "onUserLeaveHint (navigating: " + navigating + ")");
    // Picture-in-picture is entered only while JS has marked navigation active through
    // setIsNavigating.
    if (navigating)
      startPictureInPictureMode();
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d("TRCKMP", "onResume");
    // Returning to the foreground stops the background service and pings. The module is null until
    // the first onStop, so the first resume does nothing.
    if (dalvaNexModule != null)
      dalvaNexModule.stopService();
  }

  @Override
  protected void onPause() {
    super.onPause();
    Log.d("TRCKMP", "onPause");
  }

  @Override
  protected void onStop() {
    super.onStop();
    Log.d("TRCKMP", "onStop");
    if (dalvaNexModule == null) {
      // The module is built once from the React context current at the first stop, and reused
      // afterwards. Before that context exists there is nothing to start.
      ReactInstanceManager reactInstanceManager = getReactNativeHost().getReactInstanceManager();
      ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
      if (reactContext == null)
        return;
      ReactApplicationContext reactApplicationContext = (ReactApplicationContext) reactContext;
      dalvaNexModule = new DalvaNexModule(reactApplicationContext);
    }
    // The first ping comes 1000 ms after the stop, then one every 2000 ms (1 s, 3 s, 5 s...). A
    // second start while already running returns early.
    if (navigating)
      dalvaNexModule.startService(1000, 2000);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.d("TRCKMP", "onDestroy");
  }

  void startPictureInPictureMode() {
    // Check build version
    boolean pipSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    // Picture-in-picture came with O (API 26).
    if (!pipSupported)
      return;

    // First check feature
    PackageManager pm = getPackageManager();
    if (!pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
      Log.d("TRCKMP", "Picture-in-picture is not supported");
      return;
    }

    // Second check capability
    AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
    // checkOpNoThrow reports the mode instead of throwing. Any mode other than MODE_ALLOWED skips
    // picture-in-picture.
    int result = appOps.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, // op
        android.os.Process.myUid(), // uid
        getPackageName()); // packageName
    boolean pipAllowed = result == AppOpsManager.MODE_ALLOWED;
    if (!pipAllowed) {
      Log.d("TRCKMP", "Picture-in-picture is disabled");
      return;
    }

    Log.d("TRCKMP", "Picture-in-picture is enabled");
    try {
      // A 3:4 ratio gives a portrait window, 3 wide per 4 high.
      Rational ratio = new Rational(3, 4);
      enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(ratio).build());
      Log.d("TRCKMP", "Entered picture-in-picture mode");
    } catch (Exception e) {
      // The failure is only logged, so leaving the app carries on normally.
      Log.d("TRCKMP", "Failed to enter picture-in-picture mode");
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is
   * used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "DalvaNex";
  }

  /**
   * Returns the {@link ReactActivityDelegate}, whose root view is a
   * gesture handler enabled root view.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName()) {
      @Override
      protected ReactRootView createRootView() {
        return new RNGestureHandlerEnabledRootView(MainActivity.this);
      }
    };
  }
}
