/*
 * Keeps an in-memory map of audio items keyed by source URI, starts their downloads through
 * FileDownloader, and saves, loads and updates that map through the AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. Those services report back over local
 * broadcasts, which four inner receivers registered in onCreate consume. The receivers update item
 * status, the set of pending keys and the foreground counter, then re-broadcast the outcome under
 * this class's own action names. A static registry maps cache filenames to maps. The timestamps
 * lastChangeTime, lastSaveTime and saveStartTime decide whether a save is needed, and
 * pendingSaveName and pendingLoadName keep a repeat request for a name already in flight from
 * starting twice.
 */
package com.mivorio.dev230101.app298721;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used both as a started service, whose commands arrive in onStartCommand, and as a bound service,
 * whose clients call the public methods directly through LocalBinder.
 */
public class AudioCacheService
	extends Service implements CacheListener
{
	/**
	 * Every outgoing broadcast uses one of these actions, is sent through LocalBroadcastManager
	 * and carries CATEGORY_DEFAULT, so filters that listen for them must add that category.
	 */
	public final static String broadcastBase = "com.mivorio.dev230101.app298721.AudioCache.broadcast.";
	public final static String broadcastDownloadingAction = broadcastBase + "DOWNLOADING";
	public final static String broadcastDownloadedAction = broadcastBase + "DOWNLOADED";
	public final static String broadcastDeletedAction = broadcastBase + "DELETED";
	public final static String broadcastCancelledAction = broadcastBase + "CANCELLED";
	public final static String broadcastLoadedAction = broadcastBase + "LOADED";
	public final static String broadcastSavedAction = broadcastBase + "SAVED";
	public final static String broadcastErrorAction = broadcastBase + "ERROR";
	public final static String broadcastStatusAction = broadcastBase + "STATUS_CHANGE";
	public final static String broadcastAlreadyInCacheAction = broadcastBase + "ALREADY_IN_CACHE";

	/**
	 * Actions handled by onStartCommand; SET_ITEM is accepted but has no effect.
	 */
	public final static String intentActionStart = "com.mivorio.dev230101.app298721.AudioCache.action.START";
	public final static String intentActionDownload = "com.mivorio.dev230101.app298721.AudioCache.action.DOWNLOAD";
	public final static String intentActionDelete = "com.mivorio.dev230101.app298721.AudioCache.action.DELETE";
	public final static String intentActionLoadCache = "com.mivorio.dev230101.app298721.AudioCache.action.LOAD_CACHE";
	public final static String intentActionSaveCache = "com.mivorio.dev230101.app298721.AudioCache.action.SAVE_CACHE";
	public final static String intentActionSetItem = "com.mivorio.dev230101.app298721.AudioCache.action.SET_ITEM";

	/**
	 * Extra keys are shared by incoming commands, outgoing broadcasts and the intents sent to the
	 * worker services; intentExtraSourceUri always carries the item key, which is the source URI.
	 */
	public final static String intentExtraSourceUri = "com.mivorio.dev230101.app298721.extra.FROM_URI";
	public final static String intentExtraDestPath = "com.mivorio.dev230101.app298721.extra.TO_PATH";
	public final static String intentExtraPath = "com.mivorio.dev230101.app298721.extra.PATH";
	public final static String intentExtraAcceptType = "com.mivorio.dev230101.app298721.extra.ACCEPT_HEADER";
	public final static String intentExtraUnacceptableMimeTypes = "com.mivorio.dev230101.app298721.extra.UNACCEPTABLE_MIME_TYPES";
	public final static String intentExtraProgress = "com.mivorio.dev230101.app298721.extra.PROGRESS_BYTES";
	public final static String intentExtraTotal = "com.mivorio.dev230101.app298721.extra.TOTAL_BYTES";
	public final static String intentExtraKey = "com.mivorio.dev230101.app298721.extra.KEY";
	public final static String intentExtraFilename = "com.mivorio.dev230101.app298721.extra.FILENAME";
	public final static String intentExtraAudioCacheFilename = "com.mivorio.dev230101.app298721.extra.AUDIO_CACHE_FILENAME";
	public final static String intentExtraAutoplay = "com.mivorio.dev230101.app298721.extra.AUTOPLAY";
	public final static String intentExtraAutoplayIntent = "com.mivorio.dev230101.app298721.extra.AUTOPLAY_INTENT";
	public final static String intentExtraErrorMessage = "com.mivorio.dev230101.app298721.extra.ERROR_MESSAGE";
	public final static String intentExtraStatus = "com.mivorio.dev230101.app298721.extra.STATUS";
	public final static String intentExtraFile = "com.mivorio.dev230101.app298721.extra.FILE";
	public final static String intentExtraOverwrite = "com.mivorio.dev230101.app298721.extra.OVERWRITE";
	public final static String intentExtraMergeAndDelete = "com.mivorio.dev230101.app298721.extra.MERGE_AND_DELETE";
	public final static String intentExtraTimestamp = "com.mivorio.dev230101.app298721.extra.TIMESTAMP";
	public final static String intentExtraOnlyIfChanged = "com.mivorio.dev230101.app298721.extra.ONLY_IF_CHANGED";

	/**
	 * Set in onCreate; every broadcast goes through it, so nothing can be broadcast before
	 * onCreate runs.
	 */
	LocalBroadcastManager broadcaster;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Read by the saver receiver: when it is non-empty after a save ends, that name is loaded and
	 * the field is cleared; startLoad also clears it when it loads the same name.
	 */
	private String queuedFilename = "";
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in flight, or empty when there is none; set by startSaver and cleared by
	 * every saver outcome and by onDestroy.
	 */
	private String pendingSaveName;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the load in flight, or empty; the loader receiver reports outcomes only for this
	 * name, except for merge loads.
	 */
	private String pendingLoadName;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Captured when a save starts, so that changes made while it runs stay pending. Example: the
	 * save starts at 1000, a status changes at 1500 and SAVED arrives at 2000; lastSaveTime
	 * becomes 1000, which is less than 1500, so the next saveIfChanged saves again.
	 */
	private long saveStartTime;

	/**
	 * URIs whose download is in flight; null rather than an empty set when nothing is pending, and
	 * every removal path sets it back to null once it empties.
	 */
	private Set<String> pendingKeys;
	/**
	 * Installed on every map this service uses; it turns each eviction into a DELETED broadcast,
	 * or into an ERROR broadcast with a localized message that names the file when the delete
	 * failed.
	 */
	private AudioCacheMap.EvictListener evictListener =
		new AudioCacheMap.EvictListener()
		{
			@Override
			public final void onEvict(String key, String filename, boolean succeeded)
			{
				if (succeeded)
				{
					broadcastDeleted(key, filename);
				} else
				{
					broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
				}
			}
		};

	// Capacity used for every new AudioCacheMap
	static int getDefaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Replaced by setCurrentFilename and mergeCache, and null after onDestroy, which is why every
	 * public accessor checks it for null first.
	 */
	AudioCacheMap cache = new AudioCacheMap(
		getDefaultCacheSize(), evictListener);

	/**
	 * Empty until setCurrentFilename runs; used as the default name for save and load commands,
	 * and sent to FileDownloader so that download reports can be matched to this cache.
	 */
	String currentFilename = "";

	private CacheListener.CacheStatusCallback externalListener;
	/**
	 * Installed on each map in use. Each change stamps lastChangeTime, so that hasPendingChange
	 * turns true, and broadcasts STATUS_CHANGE with the status name and the key.
	 */
	private CacheListener.CacheStatusCallback statusListener =
		new CacheListener.CacheStatusCallback()
		{
			@Override
			public final void onStatusChanged(String key, CacheItem.Status status)
			{
				// A status change marks the cache as changed
				lastChangeTime = System.currentTimeMillis();

				Intent intent = new Intent();
				intent.setAction(broadcastStatusAction);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(intentExtraStatus, status.name());
				intent.putExtra(intentExtraFile, key);
				broadcaster.sendBroadcast(intent);

				// Pass the event on to the external listener, if any
				if (externalListener != null)
				{
					externalListener.onStatusChanged(key, status);
				}
			}
		};

	/**
	 * Static, so it is shared by every instance of the service and outlives onDestroy; it is
	 * created lazily as a ConcurrentHashMap on the first registration.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	/**
	 * Null or empty names are ignored; a null cache removes the entry for the name, and otherwise
	 * the map replaces whatever was registered under it.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if (filename == null || filename.length() <= 0) return;
		if (cacheRegistry == null)
		{
			cacheRegistry = new ConcurrentHashMap<>();
		}
		if (cacheRegistry != null)
		{
			if (cache != null)
			{
				cacheRegistry.put(filename, cache);
			} else
			{
				cacheRegistry.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration has happened, or when the
	 * name is not registered.
	 */
	public static AudioCacheMap findCache(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheRegistry != null)
			{
				return cacheRegistry.get(filename);
			}
		}
		return null;
	}

	private final static String cacheNotFoundPrefix = "notfound_";
	/**
	 * Reads the flag stored under the key "notfound_" plus the filename in the private preferences
	 * file; it defaults to false, and an empty name always gives false. The filename must not be
	 * null.
	 */
	static boolean isNotFound(Context context, String filename)
	{
		if (filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(
				"AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				return prefs.getBoolean(cacheNotFoundPrefix + filename, 
					false);
			}
		}
		return false;
	}

	/**
	 * Stores the flag as true; apply() writes it in the background. No code here ever clears the
	 * flag.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(
				"AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean(cacheNotFoundPrefix + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns the text after the last separator, for example "/music/a/track.mp3" gives
	 * "track.mp3". A backslash is looked for only when there is no forward slash, a string with no
	 * separator comes back unchanged, and null gives an empty string.
	 */
	static String baseName(String s)
	{
		if (s == null) return "";
		int i = s.lastIndexOf('/');
		if (i < 0) i = s.lastIndexOf('\\');
		if (i >= 0) s = s.substring(i + 1);
		return s;
	}

	/**
	 * Number of download requests currently holding the service in the foreground; it never goes
	 * below zero.
	 */
	private int activeDownloadCount;
	private void startForegroundNotification(Notification notification)
	{
		// Publishing the same foreground notification is an update, so we 
		// need to count active downloads ourselves, so we don't exit the
		// foreground state too early
		activeDownloadCount += 1;
		// Every download reuses the same notification id, so a second call updates the existing
		// notification instead of adding another.
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Example: two downloads raise the count to 2. The first to finish lowers it to 1 and the
	 * service stays in the foreground; the second lowers it to 0, triggers a save if anything
	 * changed, and leaves the foreground. Extra calls are clamped to 0.
	 */
	private void stopForegroundOnLastDownload()
	{
		activeDownloadCount -= 1;
		if (activeDownloadCount <= 0)
		{
			activeDownloadCount = 0;
			saveIfChanged();

			// Leaving the foreground state also removes the notification
			stopForeground(true);
		}
	}

	/**
	 * Makes the map registered for the filename current, or creates, registers and starts loading
	 * a new one when none is registered. With force set, the items of the previous map are merged
	 * into the registered one before it takes over. Listeners are attached in both cases, so
	 * status changes and evictions of whichever map is current reach this service.
	 */
	final void setCurrentFilename(String filename, boolean force)
	{
		// Reuse a registered cache for this filename if there is one
		AudioCacheMap c = findCache(filename);
		if (c == null)
		{
			// Start with a fresh cache; the loader fills it from storage
			cache = new AudioCacheMap(
				getDefaultCacheSize(), evictListener);

			// Track status changes of the items, even before the
			// on-disk cache loads
			cache.statusListener = statusListener;

			// Registering before the load starts means findCache returns this map for the name
			// while the load runs, so a repeat call reuses it instead of creating another.
			registerCache(filename, cache);

			// This will asynchronously load up the cache from the on-disk
			// storage.
			startLoad(filename);
		} else
		{
			// If the cache already exists, just make sure we're
			// setting up the correct event listeners
			c.evictListener = evictListener;
			c.statusListener = statusListener;

			// When forced, merge the current cache into the existing one
			if (force && cache != null && c != cache)
			{
				c.merge(cache);
			}
			cache = c;
		}

		currentFilename = filename;
	}

	/**
	 * Handles LOADED, CANCELLED, FILE_NOT_FOUND and ERROR from AudioCacheLoader. The
	 * merge-and-delete extra marks a background merge of another cache, whose outcomes never touch
	 * pendingLoadName; an ordinary outcome is acted on only when its filename matches the current
	 * or the pending name.
	 */
	public class AudioCacheLoaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A LOADED report for a name that is neither current nor marked for merge is ignored.
			if ("com.mivorio.dev230101.app298721.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(
					intentExtraFilename);
				if (filename != null && filename.length() > 0)
				{
					boolean updateOnly = intent.getBooleanExtra(
						intentExtraMergeAndDelete, false);
					if (updateOnly)
					{
						// Merge the loaded cache into the current one and
						// broadcast the change
						if (mergeCache(filename))
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename))
					{
						// The loaded cache belongs to the current filename,
						// so adopt it
						setCurrentFilename(filename, true);
						if (filename.equals(queuedFilename))
						{
							queuedFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// LOADED clears the pending load without checking the name against it,
						// unlike the other three outcomes.
						pendingLoadName = "";
					}
				}
			} else if ("com.mivorio.dev230101.app298721.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(
					intentExtraFilename);
				if (filename != null && filename.equals(pendingLoadName))
				{
					broadcastCancelled(filename);
					pendingLoadName = "";
				}
			} else if ("com.mivorio.dev230101.app298721.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
				.equals(action))
			{
				String filename = intent.getStringExtra(
					intentExtraFilename);
				boolean updateOnly = intent.getBooleanExtra(
					intentExtraMergeAndDelete, false);
				if (updateOnly)
				{
					// Remember that this cache is not on storage
					markNotFound(AudioCacheService.this, filename);
					return;
				} else if (filename != null && filename.equals(pendingLoadName))
				{
					// The error broadcast carries an empty file extra, so listeners learn that a
					// load failed but not which one.
					broadcastError();
					pendingLoadName = "";
				}
			} else if ("com.mivorio.dev230101.app298721.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(
					intentExtraFilename);
				boolean updateOnly = intent.getBooleanExtra(
					intentExtraMergeAndDelete, false);
				if (updateOnly)
				{
					// Errors of a background merge are ignored
					return;
				} else if (filename != null && filename.equals(pendingLoadName))
				{
					broadcastError();
					pendingLoadName = "";
				}
			}
		}
	}

	/**
	 * Built once and reused. Each progress update sets its text and progress on this builder, so
	 * the next build carries the last values; download resets the text to empty. The "audio_cache"
	 * channel is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder =
				new NotificationCompat.Builder(
					getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Both times start at 0. Any item status change sets lastChangeTime. lastSaveTime moves only
	 * when a save of pendingSaveName reports SAVED, to the time that save started.
	 */
	private boolean hasPendingChange()
	{
		// The cache changed after the last completed save
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves under currentFilename; startSaver ignores an empty name, so nothing is saved before
	 * setCurrentFilename has run.
	 */
	private void saveIfChanged()
	{
		if (hasPendingChange())
		{
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * Every outcome for the pending name clears it and starts any queued load, but only SAVED
	 * moves lastSaveTime forward; after CANCELLED or ERROR the changes stay pending, and the next
	 * saveIfChanged tries again.
	 */
	public class AudioCacheSaverReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev230101.app298721.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(
					intentExtraFilename);
				if (filename != null && filename.equals(pendingSaveName))
				{
					// The cache is on storage now; updates made since the
					// save started still count as changed
					lastSaveTime = saveStartTime;
					broadcastSaved(filename);
					pendingSaveName = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.mivorio.dev230101.app298721.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(
					intentExtraFilename);
				if (filename != null && filename.equals(pendingSaveName))
				{
					broadcastCancelled(filename);
					pendingSaveName = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.mivorio.dev230101.app298721.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(
					intentExtraFilename);
				if (filename != null && filename.equals(pendingSaveName))
				{
					broadcastError();
					pendingSaveName = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Reports from FileDownloader. updateCurrent is true when the download was started for the
	 * cache name that is still current; otherwise an event is handled only if the key is also in
	 * the current map, and a DOWNLOADED report is additionally passed to the updater for the other
	 * cache.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String updateFilename = intent.getStringExtra(
				intentExtraAudioCacheFilename);
			// A missing cache name gives false, so such reports are handled only for keys found in
			// the current map.
			boolean updateCurrent = updateFilename != null
				&& updateFilename.equals(currentFilename);
			if ("com.mivorio.dev230101.app298721.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra(
					intentExtraSourceUri);
				if (key != null && key.length() > 0)
				{
					if (updateCurrent || cache.contains(key))
					{
						String path = intent.getStringExtra(
							intentExtraDestPath);
						cache.setStatus(key, CacheItem.Status.DOWNLOADING);
						// Marks the key pending so that the matching DOWNLOADED, CANCELLED or
						// ERROR report treats it as a pending download.
						addPendingKey(key);
						Intent outgoing = new Intent();
						outgoing.setAction(broadcastDownloadingAction);
						outgoing.addCategory(Intent.CATEGORY_DEFAULT);
						outgoing.putExtra(intentExtraSourceUri, key);
						outgoing.putExtra(intentExtraDestPath, path);
						broadcaster.sendBroadcast(outgoing);
					}
				}
			}

			if ("com.mivorio.dev230101.app298721.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra(
					intentExtraSourceUri);
				if (key != null && key.length() > 0)
				{
					if (updateCurrent || cache.contains(key))
					{
						String path = intent.getStringExtra(
							intentExtraDestPath);
						// The flag is set before the status, so code reacting to the DOWNLOADED
						// status change already sees the item as downloaded.
						cache.setDownloaded(key, true);
						cache.setStatus(key, CacheItem.Status.DOWNLOADED);

						// Must be read before the key is removed from pendingKeys below, because
						// isPending is false after the removal.
						boolean wasPending = updateCurrent || isPending(key);

						boolean autoplay = intent.getBooleanExtra(
							intentExtraAutoplay, false);
						if (autoplay)
						{
							PendingIntent autoplayIntent =
								intent.getParcelableExtra(
									intentExtraAutoplayIntent);
							if (autoplayIntent != null)
							{
								try
								{
									// Fires the caller's autoplay intent; a cancelled
									// PendingIntent is ignored and the download still counts as
									// done.
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignore)
								{
								}
							}
						}
						if (pendingKeys != null)
						{
							pendingKeys.remove(key);
							if (pendingKeys.isEmpty())
							{
								pendingKeys = null;
							}
						}
						broadcastDownloaded(key, path);
						if (wasPending)
						{
							stopForegroundOnLastDownload();
						}

					}
					// Runs whether or not the key is in the current map; startUpdater does nothing
					// when updateFilename is null or empty.
					if (!updateCurrent)
					{
						// The download belongs to another cache, so let the
						// updater write it into that cache's storage
						String path = intent.getStringExtra(
							intentExtraDestPath);
						startUpdater(updateFilename, key, path, intent);
					}
				}
			} else if ("com.mivorio.dev230101.app298721.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra(
					intentExtraSourceUri);
				if (key != null && key.length() > 0)
				{
					if (updateCurrent || cache.contains(key))
					{
						long progress = intent.getLongExtra(
							intentExtraProgress, 0);
						long total = intent.getLongExtra(
							intentExtraTotal, 0);
						String destPath = intent.getStringExtra(
							intentExtraDestPath);
						String base = "";
						if (destPath != null)
						{
							base = baseName(destPath);
						}
						Notification n = getNotificationBuilder()
							.setContentText(base)
							.setProgress((int) total, (int) progress, false)
							.build();
						notificationManager.notify(
							R.id.audio_download_notification, n);
					}
				}

			}
			// No broadcast of its own is sent here; listeners learn of the cancel through the
			// STATUS_CHANGE that setStatus produces.
			if ("com.mivorio.dev230101.app298721.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra(
					intentExtraSourceUri);
				if (key != null && key.length() > 0)
				{
					if (updateCurrent || cache.contains(key))
					{
						cache.setStatus(key, CacheItem.Status.CANCELLED);

						boolean wasPending = updateCurrent || isPending(key);
						if (pendingKeys != null)
						{
							pendingKeys.remove(key);
							if (pendingKeys.isEmpty())
							{
								pendingKeys = null;
							}
						}
						if (wasPending) stopForegroundOnLastDownload();
					}
				}

			} else if ("com.mivorio.dev230101.app298721.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra(
					intentExtraSourceUri);
				if (key != null && key.length() > 0)
				{
					if (updateCurrent || cache.contains(key))
					{
						cache.setStatus(key, CacheItem.Status.ERROR);
						String message = intent.getStringExtra(
							intentExtraErrorMessage);
						if (message != null && message.length() > 0)
						{
							broadcastErrorMessage(key, message);
						} else
						{
							broadcastError();
						}

						boolean wasPending = updateCurrent || isPending(key);
						if (pendingKeys != null)
						{
							pendingKeys.remove(key);
							if (pendingKeys.isEmpty())
							{
								pendingKeys = null;
							}
						}
						if (wasPending) stopForegroundOnLastDownload();
					}
				}
			}
		}
	}

	/**
	 * Reports from AudioCacheUpdater about downloads written into another cache. They never change
	 * item status in the current map. SAVED always broadcasts DOWNLOADED, and every outcome
	 * releases the foreground count only for a key still pending here.
	 */
	public class AudioCacheUpdaterReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev230101.app298721.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra(
					intentExtraKey);
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra(
						intentExtraPath);
					boolean autoplay = intent.getBooleanExtra(
						intentExtraAutoplay, false);
					if (autoplay)
					{
						PendingIntent autoplayIntent =
							intent.getParcelableExtra(
								intentExtraAutoplayIntent);
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignore)
							{
							}
						}
					}

					// The updater stored a downloaded file; report it as
					// downloaded and end the pending download if there is one
					if (isPending(key))
					{
						if (pendingKeys != null)
						{
							pendingKeys.remove(key);
							if (pendingKeys.isEmpty())
							{
								pendingKeys = null;
							}
						}
						broadcastDownloaded(key, path);
						stopForegroundOnLastDownload();
					} else
					{
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mivorio.dev230101.app298721.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra(
					intentExtraKey);
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingKeys != null)
						{
							pendingKeys.remove(key);
							if (pendingKeys.isEmpty())
							{
								pendingKeys = null;
							}
						}
						stopForegroundOnLastDownload();
					}
				}
			} else if ("com.mivorio.dev230101.app298721.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra(
					intentExtraKey);
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingKeys != null)
						{
							pendingKeys.remove(key);
							if (pendingKeys.isEmpty())
							{
								pendingKeys = null;
							}
						}
						stopForegroundOnLastDownload();
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder is made for each bind; clients reach the service through it.
		return new LocalBinder<>(this);
	}

	/**
	 * The broadcaster is set first because the receivers and listeners depend on it. On Android O
	 * and later the channel must exist before the first notification is posted. Each receiver is
	 * created and registered only once.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(
			Context.NOTIFICATION_SERVICE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The cache field may hold the shared EMPTY map, which is swapped for a fresh one of its
		// own before the listener is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(
				getDefaultCacheSize(), evictListener);
		}
		// We must set the status listener before we load any cache
		cache.statusListener = statusListener;

		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev230101.app298721.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev230101.app298721.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev230101.app298721.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev230101.app298721.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev230101.app298721.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcaster.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev230101.app298721.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev230101.app298721.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev230101.app298721.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcaster.registerReceiver(saverReceiver, intentFilter);
				// Starts with no save pending; pendingSaveName is null until this runs.
				pendingSaveName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev230101.app298721.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev230101.app298721.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.dev230101.app298721.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev230101.app298721.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcaster.registerReceiver(loaderReceiver, intentFilter);
				pendingLoadName = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev230101.app298721.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev230101.app298721.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev230101.app298721.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcaster.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * The receivers go first, so no worker report arrives during teardown. The final saveIfChanged
	 * still starts a save, but its result is no longer received here. The static registry keeps
	 * the map after the service's reference is cleared.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveName = "";
		}
		if (loaderReceiver != null)
		{
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadName = "";
		}
		if (updaterReceiver != null)
		{
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save any unsaved changes before the service goes away
		saveIfChanged();

		// Clear the callbacks so the cache holds no reference to the service
		if (cache != null)
		{
			cache.statusListener = null;
			cache.evictListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes Android call onRebind when a client binds again later.
		return true;
	}

	/**
	 * This and the setters below do nothing when there is no cache, which is the case after
	 * onDestroy.
	 */
	public final void setItemStatus(String uri, CacheItem.Status status)
	{
		if (cache != null)
		{
			cache.setStatus(uri, status);
		}
	}

	public final void setItemSize(String uri, int length)
	{
		if (cache != null)
		{
			cache.setSize(uri, length);
		}
	}

	public final void setItemSizeAndStatus(String uri, int length, CacheItem.Status status)
	{
		if (cache != null)
		{
			cache.setSizeAndStatus(uri, length, status);
		}
	}

	/**
	 * Sets the item's downloaded flag, which download checks before skipping a fetch.
	 */
	public final void setItemFlag(String uri, boolean flag)
	{
		if (cache != null)
		{
			cache.setDownloaded(uri, flag);
		}
	}

	/**
	 * Downloads without overwriting, without autoplay and without an autoplay intent.
	 */
	public final boolean downloadDefault(String uri)
	{
		return download(uri, false, false, null);
	}

	/**
	 * Creates the set on first use; adding a key that is already there has no effect.
	 */
	private void addPendingKey(String key)
	{
		if (pendingKeys == null)
		{
			pendingKeys = new ArraySet<>();
		}
		pendingKeys.add(key);
	}

	final boolean isPending(String key)
	{
		return pendingKeys != null && key != null && pendingKeys.contains(key);
	}

	/**
	 * Returns true when a download is already pending, when the file is already cached, or when a
	 * fetch was started, and false for a null cache, an empty URI or no connection. The foreground
	 * count is raised up front, and every path that starts no download lowers it again. Example:
	 * with the count at 0, download("a") raises it to 1; calling download("a") again returns true
	 * at once and the count stays at 1.
	 */
	public final boolean download(
		String uri, boolean overwrite, boolean autoplay, PendingIntent intent)
	{
		if (isPending(uri)) return true;
		Notification n = getNotificationBuilder()
			.setContentText("")
			.build();
		// The service enters the foreground before FileDownloader is started, so it already holds
		// that state when the download runs.
		startForegroundNotification(n);

		if (cache != null)
		{
			if (uri != null && uri.length() > 0)
			{
				if (!overwrite)
				{
					// The flag alone is not taken as proof; the file must still exist, otherwise
					// the item is fetched again.
					if (cache.isDownloaded(uri))
					{
						String filename = cache.getPath(uri);
						File file = new File(filename);
						if (file.exists())
						{
							cache.setStatus(uri, CacheItem.Status.READY);
							broadcastAlreadyInCache(uri, filename);
							stopForegroundOnLastDownload();
							return true;
						}
					}
				}
				if (ConnectivityChecker.isConnected())
				{
					cache.setStatus(uri, CacheItem.Status.QUEUED);
					File directory = new File(cache.getDirectory());
					directory.mkdirs();
					// The filename is assigned before getPath is read below, so the destination
					// path reflects the new name.
					cache.setFilename(uri, cache.makeFilename(uri));

					Intent download = new Intent(this, FileDownloader.class);
					download.putExtra(intentExtraSourceUri, uri);
					download.putExtra(intentExtraDestPath, cache.getPath(uri));
					download.putExtra(intentExtraAcceptType, "audio/*");
					download.putExtra(intentExtraAutoplay, autoplay);
					// Lets the DOWNLOADED report be matched to this cache, or sent to the updater
					// if the current cache has changed in the meantime.
					download.putExtra(intentExtraAudioCacheFilename, currentFilename);
					download.putExtra(intentExtraTimestamp, System.currentTimeMillis());
					if (intent != null)
					{
						download.putExtra(intentExtraAutoplayIntent, intent);
					}
					download.putExtra(intentExtraOverwrite, overwrite);

					// HTML responses are not accepted as audio
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					download.putStringArrayListExtra(
						intentExtraUnacceptableMimeTypes, unacceptableMimeTypes);

					startService(download);
					addPendingKey(uri);
					return true;
				}
			}
		}
		// Reached when no fetch was started; this undoes the increment made above.
		stopForegroundOnLastDownload();
		return false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The intent and its action must not be null.
		String action = intent.getAction();
		if (action.equals(intentActionStart))
		{
			// Nothing to do; starting the service is enough
		} else if (action.equals(intentActionSaveCache))
		{
			String filename = intent.getStringExtra(
				intentExtraFilename);
			// Falls back to the current name; when both are empty, the name stays empty and
			// startSaver ignores it.
			if (filename == null || filename.length() == 0)
			{
				if (currentFilename != null && currentFilename.length() > 0)
				{
					filename = currentFilename;
				}
			}
			// A request with the only-if-changed extra saves only when there are unsaved changes;
			// any other request always starts a save, unless that name is already being saved.
			boolean fromTimer = intent.getBooleanExtra(
				intentExtraOnlyIfChanged, false);
			if (!fromTimer || hasPendingChange())
			{
				saveFile(filename);
			}
		} else if (action.equals(intentActionLoadCache))
		{
			String filename = intent.getStringExtra(
				intentExtraFilename);
			if (filename == null || filename.length() == 0)
			{
				if (currentFilename != null && currentFilename.length() > 0)
				{
					filename = currentFilename;
				}
			}
			// startLoad ignores an empty name and a name whose load is already pending.
			startLoad(filename);
		} else if (action.equals(intentActionSetItem))
		{
			// Not handled
		} else if (action.equals(intentActionDownload))
		{
			String uri = intent.getStringExtra(
				intentExtraSourceUri);
			boolean overwrite = intent.getBooleanExtra(
				intentExtraOverwrite, false);
			boolean autoplay = intent.getBooleanExtra(
				intentExtraAutoplay, false);
			PendingIntent pi = intent.getParcelableExtra(intentExtraAutoplayIntent);
			download(uri, overwrite, autoplay, pi);
		} else if (action.equals(intentActionDelete))
		{
			String uri = intent.getStringExtra(
				intentExtraSourceUri);
			deleteCached(uri);
		}

		// Android does not restart the service with a null intent after it is killed.
		return START_NOT_STICKY;
	}

	public final String getCacheDirectory()
	{
		if (cache != null)
		{
			return cache.getDirectory();
		}
		return "";
	}

	public final boolean isDownloaded(String key)
	{
		if (cache != null)
		{
			return cache.isDownloaded(key);
		}
		return false;
	}

	public final boolean hasItem(String key)
	{
		if (cache != null)
		{
			return cache.contains(key);
		}
		return false;
	}

	public final CacheItem getItem(String key)
	{
		if (cache != null)
		{
			return cache.getItem(key);
		}
		// Callers get CacheItem.empty() instead of null when there is no cache.
		return CacheItem.empty();
	}

	public final String getItemPath(String key)
	{
		if (cache != null)
		{
			return cache.getPath(key);
		}
		return "";
	}

	public final String getItemTempPath(String key)
	{
		if (cache != null)
		{
			return cache.getTempPath(key);
		}
		return "";
	}

	/**
	 * Works only when there is a connection and the item is marked downloaded. It returns true as
	 * soon as the delete has started, or when the file is already gone, and even when the path is
	 * empty; the result of the asynchronous delete arrives later in the callback.
	 */
	public final boolean deleteCached(final String key)
	{
		if (cache != null)
		{
			if (key != null && key.length() > 0)
			{
				if (ConnectivityChecker.isConnected())
				{
					if (cache.isDownloaded(key))
					{
						final String path = cache.getPath(key);
						if (path != null && path.length() > 0)
						{
							File f = new File(path);
							if (f.exists())
							{
								// Only mark the item as not downloaded once
								// the file is really deleted
								FileDeleter deleter = new FileDeleter(
									new FileDeleter.FileDeleteCallback()
									{
										@Override
										public final void onDeleted(boolean success)
										{
											if (success)
											{
												cache.setDownloaded(key, false);
												cache.setStatus(key, CacheItem.Status.READY);
												broadcastDeleted(key, path);
											} else
											{
												broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
											}
										}
									});
								// The key and path were captured as finals for the callback, which
								// runs after this method has returned.
								deleter.execute(path);
							} else
							{
								// The file is already gone; just update the item
								cache.setDownloaded(key, false);
								cache.setStatus(key, CacheItem.Status.READY);
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Sends no message and an empty file, so listeners cannot tell which item failed.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.broadcastErrorAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(intentExtraFile, "");
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction(broadcastDownloadedAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(intentExtraSourceUri, key);
		intent.putExtra(intentExtraDestPath, path);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction(broadcastErrorAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(intentExtraErrorMessage, message);
		intent.putExtra(intentExtraFile, key);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.broadcastDeletedAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(intentExtraSourceUri, key);
		intent.putExtra(intentExtraDestPath, path);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.broadcastLoadedAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(intentExtraFilename, filename);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.broadcastCancelledAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(intentExtraFilename, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction(broadcastAlreadyInCacheAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(intentExtraSourceUri, uri);
		intent.putExtra(intentExtraDestPath, path);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Used for background merge loads of another cache name that has been registered. The current
	 * map's items go into the loaded map, which then becomes current and is registered under
	 * currentFilename. The merged cache's file in the app's private files is deleted, the name is
	 * marked not found, and it is dropped from the registry. Returning true makes the receiver
	 * stamp lastChangeTime, so the merged result is saved later.
	 */
	private boolean mergeCache(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (!filename.equals(currentFilename))
			{
				AudioCacheMap c = findCache(filename);
				if (c != null)
				{
					if (c != null)
					{
						c.evictListener = evictListener;
						c.statusListener = statusListener;

						// Merge the current cache into the loaded one and
						// make it current
						if (c != cache && cache != null)
						{
							c.merge(cache);
						}
						cache = c;
						registerCache(currentFilename, cache);
					}
					// Delete the merged cache file from storage
					File file = getFileStreamPath(filename);
					String path = file.getAbsolutePath();

					// The deletion is asynchronous
					if (file.exists())
					{
						FileDeleter deleter = new FileDeleter(
							new FileDeleter.FileDeleteCallback()
							{
								@Override
								public final void onDeleted(boolean success)
								{
								}
							});
						deleter.execute(path);
					}

					// The merged cache is no longer on storage
					markNotFound(this, filename);

					if (filename != null && filename.length() > 0)
					{
						if (cacheRegistry != null)
						{
							// After this, findCache no longer returns a map for the merged name.
							cacheRegistry.remove(filename);
						}
					}

					return true;
				}
			}
		}
		return false;
	}

	final void saveFile(String filename)
	{
		startSaver(filename, cache);
	}

	/**
	 * The parameter shadows the field. The map is registered under the name before the saver
	 * starts, so findCache returns it for that name. A second save for the pending name is
	 * dropped, while one for another name replaces pendingSaveName.
	 */
	private void startSaver(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cache == null) return;
			if (filename.equals(pendingSaveName)) return;
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			intent.putExtra(intentExtraFilename, filename);
			pendingSaveName = filename;
			// Taken before the saver starts, so any change made while it runs counts as newer than
			// the save.
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * A load for another name replaces pendingLoadName, so CANCELLED, FILE_NOT_FOUND and ERROR
	 * reports for the earlier name are then ignored.
	 */
	final void startLoad(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (filename.equals(pendingLoadName)) return;
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(intentExtraFilename, filename);
			pendingLoadName = filename;
			startService(intent);
			if (filename.equals(queuedFilename))
			{
				queuedFilename = "";
			}
		}
	}

	final void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(broadcastSavedAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(intentExtraFilename, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns quietly if the cache name, key or path is empty. All extras of the downloader report
	 * are copied, including the autoplay flag and intent, and then the cache name, key and path
	 * are overwritten so the updater knows which stored cache to mark.
	 */
	private void startUpdater(
		String filename, String key, String path, Intent intent)
	{
		if (filename == null || filename.isEmpty()) return;
		if (key == null || key.isEmpty()) return;
		if (path == null || path.isEmpty()) return;
		Intent updateIntent = new Intent(
			"com.mivorio.dev230101.app298721.AudioCacheUpdater.action.SET_DOWNLOADED", null,
			getApplicationContext(), AudioCacheUpdater.class);

		// Carry over the extras of the downloader broadcast
		if (intent != null)
		{
			updateIntent.putExtras(intent.getExtras());
		}
		updateIntent.putExtra(
			intentExtraAudioCacheFilename,
			filename);
		updateIntent.putExtra(
			intentExtraKey,
			key);
		updateIntent.putExtra(
			intentExtraPath,
			path);

		ContextCompat.startForegroundService(this, updateIntent);
	}
}
