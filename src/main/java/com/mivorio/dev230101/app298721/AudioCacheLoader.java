package com.mivorio.dev230101.app298721;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads an AudioCacheMap file into a new map, puts that map into
 * AudioCacheService's registry under the file's name and reports the outcome by local broadcast:
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. Each broadcast carries the request's extras.
 * Stopping the service cancels a load in progress.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  private volatile CancellationToken cacheTask;
  private LocalBroadcastManager broadcastManager;

  private void sendResultBroadcast(String result, Intent intent) {
    Intent intentComplete = new Intent();
    intentComplete.setAction("com.mivorio.dev230101.app298721.AudioCacheLoader.broadcast." + result);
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
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(AudioCacheService.intentExtraFilename);
    if ((filename == null) || (filename.length() == 0)) {
      sendResultBroadcast("ERROR", intent);
      return;
    }
    AudioCacheMap cacheMap = new AudioCacheMap();
    CancellationToken task = new DefaultCancellationToken();
    cacheTask = task;
    try {
      cacheMap.load(this, filename, task);
      if (task.isCancelled()) {
        sendResultBroadcast("CANCELLED", intent);
      } else {
        // Registered before LOADED goes out, so the service finds the map under its name.
        AudioCacheService.registerCache(filename, cacheMap);
        sendResultBroadcast("LOADED", intent);
      }
    } catch (FileNotFoundException e) {
      sendResultBroadcast("FILE_NOT_FOUND", intent);
    } catch (IOException e) {
      e.printStackTrace();
      sendResultBroadcast("ERROR", intent);
    }
    cacheTask = null;
  }
}
