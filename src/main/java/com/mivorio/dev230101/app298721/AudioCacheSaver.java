package com.mivorio.dev230101.app298721;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the AudioCacheMap registered under a file name to that file and
 * reports the outcome by local broadcast: SAVED, CANCELLED or ERROR. Each broadcast carries the
 * request's extras. It is started with startForegroundService, so it goes to the foreground on the
 * "audio_cache" channel that AudioCacheService creates. Stopping the service cancels a save in
 * progress.
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  private volatile CancellationToken cacheTask;
  private LocalBroadcastManager broadcastManager;

  private void sendResultBroadcast(String result, Intent intent) {
    Intent intentComplete = new Intent();
    intentComplete.setAction("com.mivorio.dev230101.app298721.AudioCacheSaver.broadcast." + result);
    intentComplete.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent.getExtras() != null)
      intentComplete.putExtras(intent.getExtras());
    broadcastManager.sendBroadcast(intentComplete);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    CancellationToken task = cacheTask;
    if (task != null)
      task.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.audio_notification_saving))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(R.drawable.ic_save_white_24dp)
          .setShowWhen(false)
          .build();
      startForeground(R.id.audio_cache_save_notification, notification);
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(AudioCacheService.intentExtraFilename);
    AudioCacheMap cacheMap = AudioCacheService.findCache(filename);
    if (cacheMap == null) {
      sendResultBroadcast("ERROR", intent);
    } else {
      CancellationToken task = new DefaultCancellationToken();
      cacheTask = task;
      try {
        cacheMap.save(this, filename, task);
        sendResultBroadcast(task.isCancelled() ? "CANCELLED" : "SAVED", intent);
      } catch (IOException e) {
        e.printStackTrace();
        sendResultBroadcast("ERROR", intent);
      }
      cacheTask = null;
    }
    stopForeground(true);
  }
}
