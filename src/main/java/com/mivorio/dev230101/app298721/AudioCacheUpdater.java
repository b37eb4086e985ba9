/*
 * Marks one audio cache entry as downloaded on a background worker and reports the outcome by
 * local broadcast. For a SET_DOWNLOADED intent, onHandleIntent loads the cache map from the named
 * file, records the key as downloaded at the given path, and saves the map back. onStartCommand
 * runs first for each intent on the main thread: it puts the service in the foreground on Android
 * O and later, and on CANCEL cancels the token held in cacheTask, which the load and save receive.
 */
package com.mivorio.dev230101.app298721;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
  private static String channelId = "audio_cache";
  private static int notificationId = R.id.audio_cache_save_notification;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  /**
   * Token for the load or save in progress. It is set on the worker thread and read on the main
   * thread by onStartCommand and onDestroy to cancel it.
   */
  private CancellationToken cacheTask;
  /**
   * Records whether startForeground was called, so onHandleIntent and onDestroy call
   * stopForeground only while it is in effect.
   */
  private boolean isForeground;
  private LocalBroadcastManager broadcastManager;

  /**
   * Copies the request's extras into the broadcast so a receiver can tell which key and path it
   * concerns; a null intent or one without extras gives only the action and category.
   */
  private void sendCancelledBroadcast(Intent intent) {
    Intent intentComplete = new Intent();
    intentComplete.setAction("com.mivorio.dev230101.app298721.AudioCacheUpdater.broadcast.CANCELLED");
    intentComplete.addCategory(Intent.CATEGORY_DEFAULT);
    if ((intent != null) && (intent.getExtras() != null))
      intentComplete.putExtras(intent.getExtras());
    broadcastManager.sendBroadcast(intentComplete);
  }

  private void sendErrorBroadcast(Intent intent) {
    Intent intentComplete = new Intent();
    intentComplete.setAction("com.mivorio.dev230101.app298721.AudioCacheUpdater.broadcast.ERROR");
    intentComplete.addCategory(Intent.CATEGORY_DEFAULT);
    if ((intent != null) && (intent.getExtras() != null))
      intentComplete.putExtras(intent.getExtras());
    broadcastManager.sendBroadcast(intentComplete);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Channels exist only from Android O, where the foreground notification built in
    // onStartCommand must use this channel id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
  }

  @Override
  public void onDestroy() {
    // Cancelling here lets a load or save still running on the worker thread see its token as
    // cancelled when the service is torn down.
    if (cacheTask != null) {
      cacheTask.cancel();
      cacheTask = null;
    }
    if (isForeground) {
      stopForeground(true);
      isForeground = false;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // The label lets any failure or cancellation leave the nested checks with break and still
    // reach the stopForeground step at the end.
    handling:
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_SET_DOWNLOADED.equals(action)) {
        String localFname = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        // The file name, key and path are each required and are checked in that order; the first
        // one that is missing or empty ends the request with an ERROR broadcast.
        if ((localFname == null) || (localFname.length() == 0)) {
          sendErrorBroadcast(intent);
        } else {
          String key = intent.getStringExtra(EXTRA_KEY);
          if ((key == null) || (key.length() == 0)) {
            sendErrorBroadcast(intent);
          } else {
            String path = intent.getStringExtra(EXTRA_PATH);
            if ((path == null) || (path.length() == 0)) {
              sendErrorBroadcast(intent);
            } else {
              AudioCacheMap cacheMap = new AudioCacheMap();
              // Kept here too, as onDestroy clears cacheTask when it cancels it.
              CancellationToken task = cacheTask = new DefaultCancellationToken();
              try {
                cacheMap.load(this, localFname, task);
                // A cancelled load ends the request with CANCELLED before the map is changed or
                // saved.
                if (task.isCancelled()) {
                  sendCancelledBroadcast(intent);
                  cacheTask = null;
                  break handling;
                }
                cacheTask = null;
              } catch (FileNotFoundException e) {
                // no cache file yet; continue
              } catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast(intent);
                cacheTask = null;
                break handling;
              }
              // Reached after a successful load, or when the cache file was not found; the path,
              // downloaded flag and state are set together before saving.
              cacheMap.setPath(key, path);
              cacheMap.setDownloaded(key, true);
              cacheMap.setState(key, CacheItem.State.DOWNLOADED);
              if ((localFname != null) && (localFname.length() > 0)) {
                cacheTask = task = new DefaultCancellationToken();
                try {
                  cacheMap.save(this, localFname, task);
                  if (task.isCancelled()) {
                    sendCancelledBroadcast(intent);
                    break handling;
                  }
                  cacheTask = null;
                  // SAVED is sent only when save neither threw nor was cancelled, and it carries
                  // the request's extras.
                  Intent completeIntent = new Intent();
                  completeIntent.setAction("com.mivorio.dev230101.app298721.AudioCacheUpdater.broadcast.SAVED");
                  completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  if (intent.getExtras() != null)
                    completeIntent.putExtras(intent.getExtras());
                  broadcastManager.sendBroadcast(completeIntent);
                } catch (IOException e) {
                  e.printStackTrace();
                  sendErrorBroadcast(intent);
                }
              } else {
                sendErrorBroadcast(intent);
              }
            }
          }
        }
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
    // Every path reaches this step, including a null intent or an unknown action, so the
    // foreground notification is removed once the intent is done.
    if (isForeground) {
      stopForeground(true);
      isForeground = false;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // Each non-null intent, CANCEL included, puts the service in the foreground before its
      // action is looked at.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
            .setContentTitle(getString(R.string.audio_notification_saving))
            .setContentText("")
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(R.drawable.ic_save_white_24dp)
            .setShowWhen(false)
            .build();
        isForeground = true;
        startForeground(notificationId, notification);
      }
      String action = intent.getAction();
      if (action != null) {
        switch (action) {
          // CANCEL is acted on here because onHandleIntent runs only after earlier intents finish,
          // which would be too late to stop a running load or save.
          case ACTION_CANCEL:
            if (cacheTask != null)
              cacheTask.cancel();
            stopForeground(true);
            isForeground = false;
            stopSelf();
            break;
        }
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * These are the action names and extra keys that callers put on intents sent to this service.
   */
  static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev230101.app298721.AudioCacheUpdater.action.SET_DOWNLOADED";
  static final String ACTION_CANCEL = "com.mivorio.dev230101.app298721.AudioCacheUpdater.action.CANCEL";

  static final String EXTRA_KEY = "com.mivorio.dev230101.app298721.extra.KEY";
  static final String EXTRA_PATH = "com.mivorio.dev230101.app298721.extra.PATH";
  static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev230101.app298721.extra.AUDIO_CACHE_FILENAME";
}
