/*
 * Tests Audio33102_PlaylistManager, which loads, expands, saves and cancels playlists started by
 * action intents. Each test writes a fixed three-track playlist into the app's files, starts the
 * manager through AndroidHost with an intent built by intent(), and then checks the last local
 * broadcast with its status extra, the status read back by readStatus, and the static current
 * playlist. setUp clears the current playlist and resets broadcasting before recording, so nothing
 * from an earlier test carries over.
 */
package com.mivorio.dev230101.app298721;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * An id line, a name line, then one line per track with file, title, description and type
     * separated by tabs; loadReadsAFreshPlaylist expects each column as its own list, in track
     * order.
     */
    static final String PLAYLIST = "sounds\nMy sounds\nbell.ogg\tBell\tA bell\taudio/ogg\nhorn.ogg\tHorn\tA horn\taudio/ogg\n"
            + "drum.ogg\tDrum\tA drum\taudio/ogg\n";

    private final Context context = AndroidHost.context();
    private List<Intent> broadcasts;

    static void writePlaylist(Context context, String filename) throws Exception {
        // MODE_PRIVATE writes into the app's files directory, where getFileStreamPath later finds
        // the file.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(PLAYLIST.getBytes("UTF-8"));
        }
    }

    static Intent intent(String action, String filename) {
        // The explicit component lets AndroidHost.start run the manager; the filename may be null
        // or empty, and some tests depend on that.
        Intent intent = new Intent(action, null, AndroidHost.context(), Audio33102_PlaylistManager.class);
        return intent.putExtra(Audio33102_PlaylistManager.EXTRA_FILENAME, filename);
    }

    private PlaylistStatus status() {
        return Audio33102_PlaylistManager.readStatus(new ContextWrapper(context));
    }

    /**
     * Gives the last broadcast's action after its final dot and its status extra, e.g.
     * "PLAYLIST_NOT_LOADED STALE", or "PLAYLIST_LOADED null" when there is no status; it throws if
     * nothing was broadcast.
     */
    private String lastBroadcast() {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        return AndroidHost.actions(broadcasts.subList(broadcasts.size() - 1, broadcasts.size())).get(0)
                + " " + last.getStringExtra(Audio33102_PlaylistManager.EXTRA_STATUS);
    }

    @Before
    public void setUp() throws Exception {
        AndroidHost.reset();
        // The current playlist is static, so a value from an earlier test would change the save
        // and cancel results.
        Audio33102_PlaylistManager.setCurrentPlaylist(null);
        String prefix = Audio33102_PlaylistManager.getPackagePrefix() + "broadcast.";
        broadcasts = AndroidHost.record(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED",
                prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED", prefix + "ERROR");
    }

    @Test
    public void loadReadsAFreshPlaylist() throws Exception {
        writePlaylist(context, "fresh.playlist");
        AndroidHost.start(Audio33102_PlaylistManager.class, intent(Audio33102_PlaylistManager.ACTION_LOAD, "fresh.playlist"));
        assertEquals("PLAYLIST_LOADED null", lastBroadcast());
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = Audio33102_PlaylistManager.getCurrentPlaylist();
        assertEquals("sounds", playlist.id);
        assertEquals("My sounds", playlist.name);
        assertEquals(Arrays.asList("bell.ogg", "horn.ogg", "drum.ogg"), playlist.files);
        assertEquals(Arrays.asList("Bell", "Horn", "Drum"), playlist.titles);
        assertEquals(Arrays.asList("A bell", "A horn", "A drum"), playlist.descriptions);
        assertEquals(Arrays.asList("audio/ogg", "audio/ogg", "audio/ogg"), playlist.trackTypes);
        assertFalse(Audio33102_PlaylistManager.isLoading(new ContextWrapper(context)));
    }

    @Test
    public void loadRefusesStaleMissingAndUnnamedPlaylists() throws Exception {
        writePlaylist(context, "old.playlist");
        // Dates the file two days back, which a plain ACTION_LOAD refuses as STALE.
        context.getFileStreamPath("old.playlist").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        AndroidHost.start(Audio33102_PlaylistManager.class, intent(Audio33102_PlaylistManager.ACTION_LOAD, "old.playlist"));
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());
        // With no age limit the same file loads
        AndroidHost.start(Audio33102_PlaylistManager.class, Audio33102_PlaylistManager.createLoadIntent(context, "old.playlist"));
        assertEquals("PLAYLIST_LOADED null", lastBroadcast());

        AndroidHost.start(Audio33102_PlaylistManager.class, intent(Audio33102_PlaylistManager.ACTION_LOAD, "missing.playlist"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());
        // An empty filename is an error rather than NOT_FOUND.
        AndroidHost.start(Audio33102_PlaylistManager.class, intent(Audio33102_PlaylistManager.ACTION_LOAD, ""));
        assertEquals("ERROR ERROR_LOADING", lastBroadcast());
    }

    @Test
    public void expandAddsTheAppSoundsAndSavesThem() throws Exception {
        writePlaylist(context, "base.playlist");
        AndroidHost.start(Audio33102_PlaylistManager.class, intent(Audio33102_PlaylistManager.ACTION_LOAD, "base.playlist"));
        // Adds the app's resource arrays to the loaded playlist and writes the result to
        // expanded.playlist.
        Intent expand = intent(Audio33102_PlaylistManager.ACTION_EXPAND, "expanded.playlist")
                .putExtra(Audio33102_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(Audio33102_PlaylistManager.EXTRA_FILES_RES_ID, R.array.sound_files)
                .putExtra(Audio33102_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.sound_titles)
                .putExtra(Audio33102_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.sound_descriptions)
                .putExtra(Audio33102_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.sound_track_types);
        AndroidHost.start(Audio33102_PlaylistManager.class, expand);
        // Load, expansion and save each send their broadcast, in that order.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), AndroidHost.actions(broadcasts));
        assertEquals(PlaylistStatus.SAVED, status());

        // Cleared so the next load must come from the saved file.
        Audio33102_PlaylistManager.setCurrentPlaylist(null);
        AndroidHost.start(Audio33102_PlaylistManager.class, intent(Audio33102_PlaylistManager.ACTION_LOAD, "expanded.playlist"));
        Playlist playlist = Audio33102_PlaylistManager.getCurrentPlaylist();
        // The app sounds come after the three loaded tracks, with the repeated bell and horn kept.
        assertEquals(Arrays.asList("bell.ogg", "horn.ogg", "drum.ogg", "bell.ogg", "horn.ogg", "whistle.ogg"), playlist.files);
        assertEquals("Whistle", playlist.titles.get(5));
        assertEquals(6, playlist.descriptions.size());
        assertEquals(6, playlist.trackTypes.size());
    }

    @Test
    public void saveWithoutAPlaylistOrNameIsAnError() throws Exception {
        // setUp cleared the current playlist, so there is nothing to save and no file is made.
        AndroidHost.start(Audio33102_PlaylistManager.class, intent(Audio33102_PlaylistManager.ACTION_SAVE, "none.playlist"));
        assertEquals("ERROR ERROR_SAVING", lastBroadcast());
        assertFalse(context.getFileStreamPath("none.playlist").exists());

        writePlaylist(context, "named.playlist");
        AndroidHost.start(Audio33102_PlaylistManager.class, intent(Audio33102_PlaylistManager.ACTION_LOAD, "named.playlist"));
        // A null filename is an error even with a playlist loaded.
        AndroidHost.start(Audio33102_PlaylistManager.class, intent(Audio33102_PlaylistManager.ACTION_SAVE, null));
        assertEquals("ERROR ERROR_SAVING", lastBroadcast());
        AndroidHost.start(Audio33102_PlaylistManager.class, intent(Audio33102_PlaylistManager.ACTION_SAVE, "copy.playlist"));
        assertEquals("PLAYLIST_SAVED null", lastBroadcast());
        assertTrue(context.getFileStreamPath("copy.playlist").exists());
    }

    private void startCancelled(Intent intent) throws Exception {
        ServiceController<Audio33102_PlaylistManager> controller =
                Robolectric.buildService(Audio33102_PlaylistManager.class, intent).create();
        // The worker thread waits until the cancel has reached the main thread
        shadowOf(AndroidHost.workerLooper(controller.get())).pause();
        // Both starts are delivered on the main thread before any work runs, so the cancel is in
        // place when the queued work begins.
        controller.startCommand(0, 1)
                .withIntent(new Intent(Audio33102_PlaylistManager.ACTION_CANCEL)).startCommand(0, 2);
        shadowOf(AndroidHost.workerLooper(controller.get())).unPause();
        AndroidHost.finish(controller.get());
    }

    @Test
    public void cancelEndsALoadOrAnExpansion() throws Exception {
        writePlaylist(context, "cancelled.playlist");
        startCancelled(intent(Audio33102_PlaylistManager.ACTION_LOAD, "cancelled.playlist"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("ERROR CANCELLED_LOADING", lastBroadcast());
        // A cancelled load leaves no current playlist.
        assertNull(Audio33102_PlaylistManager.getCurrentPlaylist());

        AndroidHost.start(Audio33102_PlaylistManager.class, intent(Audio33102_PlaylistManager.ACTION_LOAD, "cancelled.playlist"));
        startCancelled(intent(Audio33102_PlaylistManager.ACTION_EXPAND, "cancelled.playlist"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals("ERROR CANCELLED_EXPANDING", lastBroadcast());
        // A cancelled expansion keeps the loaded playlist with its three tracks.
        assertEquals(3, Audio33102_PlaylistManager.getCurrentPlaylist().files.size());
    }
}
