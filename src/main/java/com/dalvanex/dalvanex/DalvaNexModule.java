/*
 * Bridges JavaScript and DalvaNexService. startService launches the service by explicit intent and
 * schedules a repeating ping on one shared Timer, while stopService cancels the ping and stops the
 * service. isRunning makes repeated start or stop calls no-ops. Local broadcasts with action
 * "Update" and the timer ticks both pass through sendEvent, so JS receives both as the same
 * "update" event.
 */
package com.dalvanex.dalvanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Timer;
import java.util.TimerTask;

/**
 * React module exposed to JS as "DalvaNexModule". It starts and stops DalvaNexService and sends
 * "update" events whose payload holds a "message" string.
 */
public class DalvaNexModule extends ReactContextBaseJavaModule {
  TimerTask pingTask; // kept so the running task can be cancelled

  public DalvaNexModule(ReactApplicationContext reactContext) {
    super(reactContext);
    Log.d("TRCKMP", "DalvaNexModule Update started!");

    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        // The extra may be absent, in which case sendEvent forwards a null message.
        sendEvent(message);
      }
    };

    LocalBroadcastManager.getInstance(getReactApplicationContext()).registerReceiver(receiver,
        new IntentFilter("Update"));
  }

  Boolean isRunning = false;

  @ReactMethod
  public void setIsNavigating(boolean navigating, Promise promise) {
    Log.d("TRCKMP", "Setting navigation to: " + navigating);
    // Reads MainActivity.instance without a null check, so it relies on onCreate having run first.
    MainActivity.instance.navigating = navigating;
    promise.resolve(true);
  }

  Timer timer = new Timer();

  @ReactMethod
  public void startService(int delay, int period) {
    Log.d("TRCKMP", "startService");
    if (isRunning)
      return;
    // Set before the start attempt and reset in the catch block, so a failed start can be retried
    // by a later call.
    isRunning = true;
    Log.d("TRCKMP", "DalvaNexModule startService started!");
    try {
      Intent intent = new Intent(DalvaNexService.SERVICE_ID);
      intent.setClass(getReactApplicationContext(), DalvaNexService.class);
      getReactApplicationContext().startService(intent);
    } catch (Exception e) {
      isRunning = false;
      return;
    }

    // Cancelling the old task first keeps at most one ping task scheduled on the shared timer.
    if (pingTask != null)
      pingTask.cancel();
    timer.purge();
    pingTask = new TimerTask() {
      public void run() {
        Log.d("TRCKMP", "ping!");
        sendEvent("ping!");
      }
    };
    // With MainActivity's arguments (1000, 2000), the first ping fires after one second and then
    // every two seconds, on the Timer's own thread.
    timer.schedule(pingTask, delay, period);
  }

  @ReactMethod
  public void stopService() {
    Log.d("TRCKMP", "stopService");
    if (!isRunning)
      return;
    isRunning = false;
    if (pingTask != null)
      pingTask.cancel();
    timer.purge();
    // isRunning is already false here, so a failed stop is ignored and not retried.
    try {
      Intent intent = new Intent(DalvaNexService.SERVICE_ID);
      intent.setClass(getReactApplicationContext(), DalvaNexService.class);
      getReactApplicationContext().stopService(intent);
    } catch (Exception e) {
    }
  }

  @Override
  public String getName() {
    return "DalvaNexModule";
  }

  private void sendEvent(String s) {
    Log.d("TRCKMP", "sendEvent: " + s);
    WritableMap map = Arguments.createMap();
    map.putString("message", s);

    getReactApplicationContext()
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit("update", map);
  }
}
