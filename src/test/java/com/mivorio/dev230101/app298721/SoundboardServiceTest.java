/*
 * Robolectric tests drive SoundboardService by calling onStartCommand directly with action
 * intents, then idling the main looper so posted work finishes before each assertion. Before each
 * test, setUp resets the host, gives every shadow media player a 10 s length, and loads a playlist
 * through the playlist manager; only then is the service created. Assertions read the service's
 * playState and focusState fields, the shadow audio manager's focus requests, the title of the
 * last foreground notification, and the MediaPlayer held in a private field of AudioService.
 */
package com.mivorio.dev230101.app298721;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Shared action prefix; send appends the action name, so "PLAY" becomes this prefix followed
     * by PLAY.
     */
    private static final String ACTION = "com.mivorio.dev230101.app298721.soundboard.action.";
    private static final String URL = "http://127.0.0.1/sounds/gong.ogg";

    private final Context context = AndroidHost.context();
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;
    private ShadowAudioManager audioManager;

    @Before
    public void setUp() throws Exception {
        // Runs before the playlist is written and the service is built, so both are set up on a
        // freshly reset host.
        AndroidHost.reset();
        // The host's media: each sound lasts 10 s and is prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The tests depend on this playlist's order: REWIND from the starting track reaches Drum,
        // and two SKIPs from there reach Bell and then Horn.
        PlaylistManagerTest.writePlaylist(context, "board.playlist");
        AndroidHost.start(Audio33102_PlaylistManager.class,
                Audio33102_PlaylistManager.createLoadIntent(context, "board.playlist"));
        // create() runs only onCreate; every later command goes through send, not through the
        // controller.
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
        audioManager = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    private void send(String action, Intent intent) {
        // Each command uses flags 0 and startId 1. Idling the main looper runs queued work, such
        // as preparation callbacks and notification updates, before the caller asserts.
        service.onStartCommand(intent.setAction(ACTION + action), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(action, new Intent());
    }

    /**
     * Titles combine the sound's name and its state, for example "Horn (Playing)".
     */
    private String notificationText() {
        return NotificationCompat.getContentTitle(shadowOf(service).getLastForegroundNotification()).toString();
    }

    /**
     * The field is declared on AudioService, so getDeclaredField must be called on that class; the
     * subclass would not expose it.
     */
    private ShadowMediaPlayer player() throws Exception {
        Field player = AudioService.class.getDeclaredField("player");
        player.setAccessible(true);
        return shadowOf((MediaPlayer) player.get(service));
    }

    @Test
    public void playPlaysTheTrackAndRestartsIt() throws Exception {
        // Track index 1 resolves to horn.ogg in the loaded playlist.
        send("PLAY", new Intent().putExtra(AudioService.EXTRA_TRACK, 1));
        assertNotNull(audioManager.getLastAudioFocusRequest());
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
        assertEquals(AudioService.PlayState.Playing, service.playState);
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(DataSource.toDataSource("horn.ogg"), player().getDataSource());
        assertEquals("Horn (Playing)", notificationText());

        // Advancing the clock 3 s moves the shadow player's position to 3000 ms. A second PLAY
        // without a track then restarts at 0 rather than resuming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(3000, player().getCurrentPositionRaw());
        send("PLAY");
        assertEquals(0, player().getCurrentPositionRaw());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
    }

    @Test
    public void pauseAndResumeTheSameSound() throws Exception {
        // PAUSE with nothing playing leaves the state Stopped instead of Paused.
        send("PAUSE");
        assertEquals(AudioService.PlayState.Stopped, service.playState);

        send("PLAY");
        send("PAUSE");
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        // PLAY_IF_PAUSED resumes the paused sound, so the data source is still bell.ogg.
        send("PLAY_IF_PAUSED");
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(DataSource.toDataSource("bell.ogg"), player().getDataSource());
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlayState.Paused, service.playState);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());

        // A sound still preparing would start once prepared: PAUSE stops it
        service.onStartCommand(new Intent(ACTION + "SKIP"), 0, 1);
        // SKIP was sent without idling the looper, so its sound is still preparing when PAUSE
        // arrives.
        send("PAUSE");
        assertEquals(AudioService.PlayState.Stopped, service.playState);
    }

    @Test
    public void stopAbandonsFocusAndLeavesTheForeground() {
        send("PLAY");
        send("STOP");
        assertEquals(AudioService.PlayState.Stopped, service.playState);
        assertEquals(AudioService.FocusState.UNFOCUSED, service.focusState);
        // assertSame checks that the abandoned request is the same object the service exposes, not
        // merely an equal one.
        assertSame(service.getAudioFocusRequest(), audioManager.getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void skipAndRewindMoveThroughThePlaylist() throws Exception {
        send("PLAY");
        send("REWIND");
        assertEquals("Drum (Playing)", notificationText());
        send("SKIP");
        assertEquals("Bell (Playing)", notificationText());
        send("SKIP");
        assertEquals("Horn (Playing)", notificationText());
        assertEquals(DataSource.toDataSource("horn.ogg"), player().getDataSource());
    }

    @Test
    public void urlPlaysTheSoundItCarries() throws Exception {
        // URL takes its sound from the intent's data, and the title shows the last path segment,
        // gong.ogg.
        send("URL", new Intent().setData(Uri.parse(URL)));
        assertEquals(DataSource.toDataSource(URL), player().getDataSource());
        assertEquals("gong.ogg (Playing)", notificationText());
    }

    @Test
    public void noisyOutputAndFocusLossPause() throws Exception {
        send("PLAY");
        // The broadcast is only delivered once the looper is idled on the next line.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlayState.Paused, service.playState);

        send("PLAY_IF_PAUSED");
        // Calls the listener of the last focus request directly to simulate a transient focus
        // loss.
        audioManager.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlayState.Paused, service.playState);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        // Focus lost for a while is still held, and STOP gives it back
        send("STOP");
        assertSame(service.getAudioFocusRequest(), audioManager.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void bindingHandsOutTheService() {
        // The binder is cast to LocalBinder, whose getService must return the running service
        // instance.
        LocalBinder<?> binder = (LocalBinder<?>) service.onBind(new Intent(context, SoundboardService.class));
        assertSame(service, binder.getService());
    }
}
