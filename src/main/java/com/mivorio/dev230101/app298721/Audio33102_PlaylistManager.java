/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * as a local broadcast. onHandleIntent dispatches each action to loadPlaylist, an inline expansion
 * step or savePlaylist. Each step records a PlaylistStatus through setStatus, both in a field and
 * in private SharedPreferences, so other components can query it with readStatus and the
 * isLoading, isExpanding and isWriting helpers. The static currentPlaylist links the steps: the
 * load and expand broadcasts set it, expansion reads it, and saving writes it. Cancellation
 * arrives through onStartCommand on the main thread, which flags the field and the active file
 * store or expander.
 */
package com.mivorio.dev230101.app298721;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio33102_PlaylistManager extends IntentService {
    /**
     * Actions accepted by onHandleIntent; only ACTION_CANCEL is also acted on in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev230101.app298721.Audio33102.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev230101.app298721.Audio33102.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev230101.app298721.Audio33102.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev230101.app298721.Audio33102.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent through broadcastManager; BROADCAST_ERROR and
     * BROADCAST_PLAYLIST_NOT_LOADED carry the failing status in EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev230101.app298721.Audio33102.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev230101.app298721.Audio33102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev230101.app298721.Audio33102.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev230101.app298721.Audio33102.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev230101.app298721.Audio33102.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions and broadcasts, so getPackagePrefix does
     * not match them.
     */
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev230101.app298721.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev230101.app298721.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev230101.app298721.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev230101.app298721.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev230101.app298721.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev230101.app298721.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev230101.app298721.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev230101.app298721.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev230101.app298721.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * SharedPreferences file that holds the single "STATUS" key written by putStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev230101.app298721.Audio33102.PlaylistManager";

    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, and the expander by each expansion, so cancellation only
     * reaches the most recent one.
     */
    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate; every broadcast method dereferences it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared with package callers through
     * the accessors below.
     */
    private static Playlist currentPlaylist;

    public Audio33102_PlaylistManager() {
        super("Audio33102_PlaylistManager");
    }

    // Static methods

    public static String getPackagePrefix() {
        // Shared by the action and broadcast constants but not by the extra keys.
        return "com.mivorio.dev230101.app298721.Audio33102.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio33102_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness test in loadPlaylist, which applies it only when
        // the value is above zero; without this extra the default is one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // never stale
        return intent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as writing in isWriting, since an expansion can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isWriting(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted value rather than a service field, so it works while no service instance
     * exists. It returns UNKNOWN when the key is absent. valueOf throws if the stored string is
     * not a constant name; putStatus only ever stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Service callbacks

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand, so broadcasts always have a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file store is marked cancelled only while the service is not SAVING, so a save in
        // progress keeps its state. A running or queued expander is cancelled.
        if (status != PlaylistStatus.SAVING &&
                fileStore != null && (
                fileStore.state == Playlist.PlaylistFileStore.State.LOADING
                        || fileStore.state == Playlist.PlaylistFileStore.State.SAVING)) {
            fileStore.state = Playlist.PlaylistFileStore.State.CANCELLED;
        }
        if (expander != null && (
                expander.state == Playlist.PlaylistExpander.State.RUNNING
                        || expander.state == Playlist.PlaylistExpander.State.QUEUED)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before the filename is validated, so a bad request briefly reads
                // as LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns. The expander tested here may
                    // be left over from an earlier expansion. Any hit discards the result and
                    // reports CANCELLED_LOADING.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        broadcastLoaded(playlist, filename);
                    } else {
                        broadcastNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local copy shadows the static field, so the later null check on it is
                // always true.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // A missing resource id defaults to 0, which getStringArray rejects by
                    // throwing Resources.NotFoundException, not caught here, so callers must
                    // supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    String[] files = null;
                    int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    String[] descrs = null;
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String[] types = null;
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    String[] titles = null;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. With the save flag set, savePlaylist then
                    // reports ERROR_SAVING instead of saving.
                    boolean saveAfterExpand = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.name
                            );
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descrs = resources.getStringArray(descrsResId);
                                types = resources.getStringArray(typesResId);
                                // The expander is seeded with the current playlist's arrays; the
                                // four resource arrays go to withResources before build produces
                                // the new playlist.
                                expander.files = currentPlaylist.files;
                                expander.descriptions = currentPlaylist.descriptions;
                                expander.titles = currentPlaylist.titles;
                                expander.trackTypes = currentPlaylist.trackTypes;
                                playlist = expander
                                        .withResources(files, titles, descrs, types)
                                        .build();
                            }
                        }
                    }
                    // Checked even when build returned a playlist, so a cancel during build
                    // discards the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the pre-expansion playlist, while
                        // broadcastExpanded stores the built one as currentPlaylist.
                        AudioService.setExpandedPlaylist(currentPlaylist);
                        broadcastExpanded(playlist);
                        // The save runs synchronously on the same worker thread, moving the status
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Uses the static current playlist; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent is delivered, so a cancel takes effect while an
     * earlier intent is still running on the worker thread. The cancelled flag is never cleared
     * within this instance. The CANCEL intent is still passed to super, queued, and later ignored
     * by onHandleIntent. stopSelf without a start id asks the service to stop even if other
     * intents are still queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistFileStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Private methods

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field before loading so that onStartCommand or onDestroy can cancel it
        // mid-load.
        fileStore = new Playlist.PlaylistFileStore();
        if (fileStore != null) {
            try {
                // Age is measured from before the load, so time spent loading does not count. With
                // the default max age of 86,400,000 and a file modified two days earlier, age is
                // 172,800,000, which exceeds the limit, so the result is STALE. A negative age,
                // meaning a modification time later than start, is treated as stale as well.
                long start = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (fileStore.isCancelled() || fileStore.state != Playlist.PlaylistFileStore.State.LOADED) {
                    return null;
                }
                long age = start - fileStore.lastModified;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = new Playlist(fileStore, this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here; broadcastLoaded later makes it
                // currentPlaylist.
                AudioService.setLoadedPlaylist(playlist);
                return playlist;
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Checked before any status change to SAVING, so invalid input reports ERROR_SAVING right
        // away.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Repeated here because the expand-then-save path reaches this method without passing
        // through ACTION_SAVE.
        setStatus(PlaylistStatus.SAVING);

        // Replaces any load store in the field, so a later cancel targets this save.
        fileStore = new Playlist.PlaylistFileStore(playlist);
        if (fileStore != null) {
            try {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field feeds EXTRA_STATUS in broadcasts; the preference feeds readStatus in other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is visible to readStatus as soon
                // as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist see the loaded
            // playlist.
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same ordering as broadcastLoaded: receivers see the expanded playlist as current.
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Load and save errors pass a filename, and expansion errors pass a playlist id or nothing, so
     * receivers can tell the source by which extra is present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
}
