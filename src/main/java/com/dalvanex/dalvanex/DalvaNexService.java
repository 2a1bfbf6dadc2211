package com.dalvanex.dalvanex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

// ForegroundService to keep app running in background
public class DalvaNexService extends Service {
  private int ticker = 0;

  /**
   * startForeground needs a non-zero id. Both branches use this id, so repeated starts replace one
   * notification instead of adding more.
   */
  private static int NOTIFICATION_ID = 31415926;
  /**
   * Matches the action used by DalvaNexModule. Those intents also name this class explicitly, and
   * that class is what selects the service.
   */
  public static final String SERVICE_ID = "com.dalvanex.dalvanex.SERVICE_ID";

  private CharSequence notificationTitle = "DalvaNex";
  private CharSequence notificationText = "Navigating. Tap to open.";

  private int notificationIcon = R.drawable.notification_icon;

  @Override
  public IBinder onBind(Intent intent) {
    // Started only, never bound.
    return null;
  }

  // Main entry method when service is requested
  @Override
  public int onStartCommand(Intent intent, int startFlag, int startId) {
    Log.d("TRCKMP", "About to start DalvaNexService");

    // On API 26 and later a notification must name a channel, so the channel is created before the
    // notification is built.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final String CHANNEL_ID = "DALVANEX";
      createNotificationChannel(CHANNEL_ID);
      startForeground(NOTIFICATION_ID, buildNotification(CHANNEL_ID));
    } else {
      startForeground(NOTIFICATION_ID, buildNotificationOld());
    }
    Log.d("TRCKMP", "DalvaNexService started!");

    // This service will remain running until stopService() is called
    return Service.START_STICKY;
  }

  // Handle stop
  @Override
  public void onDestroy() {
    Log.d("TRCKMP", "DalvaNexService destroyed!");
    // true also removes the notification.
    stopForeground(true);
  }

  // App was swiped away
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    Log.e("TRCKMP", "App was killed!");
    // Swiping the app away removes the notification and leaves foreground state. The service
    // itself is not stopped here.
    stopForeground(true);
  }

  // Create notification channel (required for API >= 26)
  private void createNotificationChannel(String channelId) {
    // IMPORTANCE_LOW shows the notification without sound. Creating a channel that already exists
    // does not change its importance.
    NotificationChannel channel = new NotificationChannel(channelId,
        "DalvaNex", NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("DalvaNex notification channel");
    NotificationManager notificationManager = getSystemService(NotificationManager.class);
    notificationManager.createNotificationChannel(channel);
  }

  // Finally, create notification (if API >= 26)
  private Notification buildNotification(String channelId) {
    Intent notificationIntent = new Intent(this, MainActivity.class);
    // Tapping the notification opens MainActivity, using request code 0 and no flags.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    return new Notification.Builder(this, channelId)
        .setContentTitle(notificationTitle)
        .setContentText(notificationText)
        .setSmallIcon(notificationIcon)
        .setContentIntent(pendingIntent)
        .setTicker(notificationText)
        .build();
  }

  // Create notification (if API < 26)
  private Notification buildNotificationOld() {
    Intent notificationIntent = new Intent(this, MainActivity.class);
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    // The builder has no channel, which is only valid below API 26.
    return new NotificationCompat.Builder(this)
        .setContentTitle(notificationTitle)
        .setContentText(notificationText)
        .setSmallIcon(notificationIcon)
        .setContentIntent(pendingIntent)
        .setTicker(notificationText)
        .build();
  }
}
