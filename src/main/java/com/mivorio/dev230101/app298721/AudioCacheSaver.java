package com.mivorio.dev230101.app298721;

import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under a file name to that file and reports SAVED, CANCELLED
 * or ERROR. It is started with startForegroundService, so it goes to the foreground on the
 * "audio_cache" channel that AudioCacheService creates.
 */
public class AudioCacheSaver extends AudioCacheIntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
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
