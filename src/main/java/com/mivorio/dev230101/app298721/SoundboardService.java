/*
 * Runs soundboard playback on top of AudioService. onStartCommand turns each known action string
 * into one of the inherited playback operations. The noisy-output receiver is registered in
 * onCreate and removed in onDestroy, and it feeds a pause intent back through that same
 * dispatcher. Audio focus is tracked in focusState, which requestFocus and abandonFocus change
 * only when focusManager reports success. onPrepared marks playback as playing and refreshes the
 * notification.
 */
package com.mivorio.dev230101.app298721;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built once by getAudioFocusRequest and then reused, so requestFocus and abandonFocus hand
     * focusManager the same object on API 26 and above.
     */
    protected AudioFocusRequest focusRequest = null;
    // Pauses playback when the audio output is about to become noisy (e.g. headphones unplugged).
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY")) {
                // The pause intent is passed straight to onStartCommand on this instance instead
                // of being sent to the system, so it runs synchronously inside the broadcast and
                // reaches the PAUSE branch.
                Intent pauseIntent = new Intent("com.mivorio.dev230101.app298721.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev230101.app298721.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    protected final void onBufferingEnd() {
    }

    @Override
    protected final void onBufferingStart() {
    }

    @Override
    protected final void onMediaEvent(String event, long positionMilliseconds) {
    }

    @Override
    protected final void onSourceChanged(String source) {
    }

    @Override
    protected final void onTrackEnd() {
    }

    @Override
    protected final void onTrackStart() {
    }

    // A sound that is already playing restarts from the beginning.
    @Override
    final void play(Intent intent) {
        // Rewinds to zero only when something is already playing, a controller exists and it
        // supports seeking. In every case the base play then runs with the same intent.
        if (this.playState == AudioService.PlayState.Playing && this.controller != null && this.controller.supports(PlaybackController.PlaybackAction.SEEK_TO)) {
            this.controller.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev230101.app298721.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev230101.app298721.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev230101.app298721.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev230101.app298721.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev230101.app298721.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (this.focusRequest == null) {
            // Asks for transient focus that lets other apps duck. Delayed gain lets the request be
            // granted later through the listener, and willPauseWhenDucked has the system notify
            // focusManager instead of lowering the volume itself.
            this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(this.focusManager).build();
        }
        return this.focusRequest;
    }

    @Override
    final int getIdleState() {
        return 1;
    }

    @Override
    final int getPlayingState() {
        return 2;
    }

    @Override
    final void abandonFocus() {
        // On API 26 and above the cached request is abandoned, and below that the argument-free
        // abandon is used. A failed abandon leaves focusState FOCUSED, so a later call tries
        // again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.focusState == AudioService.FocusState.FOCUSED && this.focusManager != null && this.focusManager.abandon(getAudioFocusRequest())) {
                this.focusState = AudioService.FocusState.UNFOCUSED;
            }
        } else if (this.focusState == AudioService.FocusState.FOCUSED && this.focusManager != null && this.focusManager.abandon()) {
            this.focusState = AudioService.FocusState.UNFOCUSED;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder holding this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context, so onDestroy must unregister from that same
            // context.
            getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlayState(AudioService.PlayState.Playing);
        // The notification shows the track title followed by the playing label in parentheses.
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the service. Returning START_NOT_STICKY
        // means it is not recreated without a new command.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        // The constants sit on the left of equals, so a null action matches nothing. An unknown or
        // null action runs no branch and still returns START_NOT_STICKY.
        if ("com.mivorio.dev230101.app298721.soundboard.action.PLAY".equals(action)) {
            play(intent);
        } else if ("com.mivorio.dev230101.app298721.soundboard.action.PAUSE".equals(action)) {
            pause(true);
        } else if ("com.mivorio.dev230101.app298721.soundboard.action.SKIP".equals(action)) {
            skip();
        } else if ("com.mivorio.dev230101.app298721.soundboard.action.STOP".equals(action)) {
            stop();
        } else if ("com.mivorio.dev230101.app298721.soundboard.action.REWIND".equals(action)) {
            rewind();
        } else if ("com.mivorio.dev230101.app298721.soundboard.action.URL".equals(action)) {
            playUrl(intent);
        } else if ("com.mivorio.dev230101.app298721.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            pauseIfPlaying();
        } else if ("com.mivorio.dev230101.app298721.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            playIfPaused(intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    final void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is requested only while not already FOCUSED, so repeated plays issue no new
            // requests. Below API 26 the request is made for STREAM_MUSIC.
            if (this.focusState != AudioService.FocusState.FOCUSED && this.focusManager != null && this.focusManager.request(getAudioFocusRequest())) {
                this.focusState = AudioService.FocusState.FOCUSED;
            }
        } else if (this.focusState != AudioService.FocusState.FOCUSED && this.focusManager != null && this.focusManager.request(AudioManager.STREAM_MUSIC)) {
            this.focusState = AudioService.FocusState.FOCUSED;
        }
    }
}
