package com.mivorio.dev230101.app298721;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * IntentService that loads or saves an AudioCacheMap file and reports the outcome by local
 * broadcast, e.g. com.mivorio.dev230101.app298721.AudioCacheLoader.broadcast.LOADED for the
 * service named AudioCacheLoader. Each broadcast carries the request's extras. Stopping the
 * service cancels a load or save in progress.
 */
abstract class AudioCacheIntentService extends IntentService {
  private final String name;
  volatile CancellationToken cacheTask;
  private LocalBroadcastManager broadcastManager;

  AudioCacheIntentService(String name) {
    super(name);
    this.name = name;
  }

  void sendResultBroadcast(String result, Intent intent) {
    Intent intentComplete = new Intent();
    intentComplete.setAction("com.mivorio.dev230101.app298721." + name + ".broadcast." + result);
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
}
