package com.mivorio.dev230101.app298721;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap file into a new map, puts that map into AudioCacheService's registry
 * under the file's name and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends AudioCacheIntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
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
