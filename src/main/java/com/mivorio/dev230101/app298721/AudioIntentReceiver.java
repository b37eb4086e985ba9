/*
 * Receives broadcasts and ignores them: onReceive returns without using its arguments.
 */
package com.mivorio.dev230101.app298721;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // no-op
  }
}
