package com.mivorio.dev230101.app298721;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Service that plays sounds through MediaPlayer: the tracks of the playlist that the playlist
 * manager hands over, or a URL. While a sound plays it is in the foreground with a notification.
 * Subclasses give the intent actions and the audio focus handling, and get a hook for each event.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    enum PlayState {
        Stopped, Preparing, Playing, Paused
    }

    enum FocusState {
        FOCUSED, UNFOCUSED
    }

    // The index of the track that PLAY plays; without it PLAY goes on with the current track.
    public static final String EXTRA_TRACK = "com.mivorio.dev230101.app298721.extra.TRACK";
    private static final String CHANNEL_ID = "audio_playback";

    // Written on the playlist manager's worker thread, read on the main thread.
    private static volatile Playlist playlist;
    // -1 while a URL plays
    private static volatile int track;

    protected PlayState playState = PlayState.Stopped;
    protected PlaybackController controller;
    protected FocusState focusState = FocusState.UNFOCUSED;
    protected AudioFocusManager focusManager;
    private MediaPlayer player;
    private String trackTitle = "";
    private String notificationText = "";

    /**
     * Hands over a playlist that was just loaded: it is played from its first track.
     */
    static void setLoadedPlaylist(Playlist loaded) {
        playlist = loaded;
        track = 0;
    }

    /**
     * Hands over a playlist that was just expanded: the tracks it had keep their places, so the
     * current track stays.
     */
    static void setExpandedPlaylist(Playlist expanded) {
        playlist = expanded;
    }

    protected abstract void onTrackStart();

    protected abstract void onTrackEnd();

    protected abstract void onBufferingStart();

    protected abstract void onBufferingEnd();

    protected abstract void onSourceChanged(String source);

    protected abstract void onMediaEvent(String event, long positionMilliseconds);

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    abstract AudioFocusRequest getAudioFocusRequest();

    abstract int getIdleState();

    abstract int getPlayingState();

    abstract void requestFocus();

    abstract void abandonFocus();

    @Override
    public void onCreate() {
        super.onCreate();
        focusManager = new AudioFocusManager(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    /**
     * Plays the track that the intent names. The current track goes on where it is, or resumes
     * when paused.
     */
    void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK, track);
        if (player != null && index == track) {
            requestFocus();
            // A player still preparing starts once it is prepared.
            if (playState != PlayState.Preparing) setPlayState(PlayState.Playing);
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        Playlist current = playlist;
        if (current != null && index >= 0 && index < current.files.size()) {
            track = index;
            start(current.files.get(index), current.titles.get(index));
        }
    }

    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            track = -1;
            start(url, AudioCacheService.baseName(url));
        }
    }

    /**
     * Prepares a new player for the source; onPrepared follows once it can play.
     */
    private void start(String source, String title) {
        requestFocus();
        release();
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                onTrackEnd();
                stop();
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    onBufferingStart();
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    onBufferingEnd();
                }
                return false;
            }
        });
        trackTitle = title;
        try {
            player.setDataSource(source);
        } catch (IOException e) {
            e.printStackTrace();
            stop();
            return;
        }
        controller = new PlaybackController(player);
        playState = PlayState.Preparing;
        onSourceChanged(source);
        player.prepareAsync();
    }

    /**
     * Pauses playback. With ignoreIfStopped, a stopped service stays stopped. A sound still
     * preparing, which would start once prepared, is stopped instead.
     */
    void pause(boolean ignoreIfStopped) {
        if (ignoreIfStopped && playState == PlayState.Stopped) return;
        if (playState == PlayState.Preparing) {
            stop();
        } else {
            setPlayState(PlayState.Paused);
        }
    }

    void pauseIfPlaying() {
        if (playState == PlayState.Playing) pause(true);
    }

    void playIfPaused(Intent intent) {
        if (playState == PlayState.Paused) play(intent);
    }

    void skip() {
        Playlist current = playlist;
        if (current != null && current.files.size() > 0) playTrack((track + 1) % current.files.size());
    }

    void rewind() {
        Playlist current = playlist;
        if (current != null && current.files.size() > 0) {
            playTrack((track + current.files.size() - 1) % current.files.size());
        }
    }

    void stop() {
        release();
        playState = PlayState.Stopped;
        abandonFocus();
        stopForeground(true);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
            controller = null;
        }
    }

    /**
     * Playing starts the prepared player and pausing pauses a playing one; the same state again
     * changes nothing.
     */
    final void setPlayState(PlayState state) {
        PlayState previous = playState;
        playState = state;
        if (player == null || state == previous) return;
        if (state == PlayState.Playing) {
            player.start();
            onTrackStart();
            onMediaEvent(state.name(), player.getCurrentPosition());
        } else if (state == PlayState.Paused && previous == PlayState.Playing) {
            player.pause();
            onMediaEvent(state.name(), player.getCurrentPosition());
        }
    }

    final void setNotificationText(String text) {
        notificationText = text;
    }

    final String getTrackTitle() {
        return trackTitle;
    }

    final void updateNotification() {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(notificationText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setShowWhen(false)
                .build();
        startForeground(R.id.audio_playback_notification, notification);
    }

    final AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }
}
