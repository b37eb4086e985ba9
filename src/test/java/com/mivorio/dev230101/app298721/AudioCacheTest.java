/*
 * Tests the audio cache service, its loader and updater, and the file downloader under
 * Robolectric, against a local HTTP server made fresh for each test. A typical test builds an
 * AudioCacheService tied to a named cache file, asks it for downloads, runs every service it
 * requested through AndroidHost, and compares the recorded local broadcasts, shortened by
 * happened(), with an expected list. The tests share the server, the events list, two latches that
 * hold /slow.ogg halfway through its body, and java.io.tmpdir, which points at the rule's folder
 * during a test and is restored in tearDown.
 */
package com.mivorio.dev230101.app298721;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String BROADCAST = AudioCacheService.broadcastBase;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = AndroidHost.context();
    /**
     * Counted down by the server once the first half of /slow.ogg has been flushed, so a test
     * knows the download is under way.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Lets the server send the second half of /slow.ogg; the handler waits at most 10 seconds for
     * it and then sends it anyway.
     */
    private final CountDownLatch slowReleased = new CountDownLatch(1);
    /**
     * The java.io.tmpdir value from before the test, as returned by setProperty, put back in
     * tearDown.
     */
    private String tmpdir;
    private HttpServer server;
    /**
     * Every broadcast with one of the actions registered in setUp, in order, since the last
     * clear().
     */
    private List<Intent> events;

    /**
     * Serves /sounds/NAME as audio/ogg with NAME as its body, /page.html as text/html, /slow.ogg
     * in two halves with a wait between, and 404 for anything else.
     */
    @Before
    public void setUp() throws Exception {
        // Must come before record(), so the receiver registers with the fresh
        // LocalBroadcastManager and no earlier test's receivers hear these broadcasts.
        AndroidHost.reset();
        tmpdir = System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool rather than the default executor, so a handler blocked on slowReleased does not
        // hold up other exchanges.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            // The body is the path itself, e.g. /sounds/bell.ogg gives 16 bytes.
            byte[] body = path.getBytes("UTF-8");
            // Only the three served forms get 200; e.g. /missing.ogg gets 404, still with a body.
            int code = path.startsWith("/sounds/") || path.equals("/page.html") || path.equals("/slow.ogg") ? 200 : 404;
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/ogg");
            // The body is written twice, so the declared length is double: 32 for
            // /sounds/bell.ogg, which is the 32 progress and total bytes and the doubled file text
            // the first test expects.
            exchange.sendResponseHeaders(code, body.length * 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                // The flush pushes the first half to the client before the handler blocks, so the
                // downloader has started reading when slowRequested fires.
                out.flush();
                if (path.equals("/slow.ogg")) {
                    slowRequested.countDown();
                    slowReleased.await(10, TimeUnit.SECONDS);
                }
                out.write(body);
            } catch (InterruptedException e) {
                // The exchange handler may only throw IOException, so the interruption is wrapped.
                throw new RuntimeException(e);
            }
        });
        server.start();
        // FileDownloader's error and cancel actions are recorded too, so the downloader tests see
        // them in events.
        events = AndroidHost.record(AudioCacheService.broadcastDownloadingAction, AudioCacheService.broadcastDownloadedAction,
                AudioCacheService.broadcastDeletedAction, AudioCacheService.broadcastLoadedAction,
                AudioCacheService.broadcastSavedAction, AudioCacheService.broadcastErrorAction,
                AudioCacheService.broadcastAlreadyInCacheAction, AudioCacheService.broadcastCancelledAction,
                FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
    }

    @After
    public void tearDown() {
        // Delay 0 closes the server without waiting for open exchanges.
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Runs whatever services selecting the cache asked for, then clears events so each test sees
     * only the broadcasts of its own steps.
     */
    private AudioCacheService service(String cacheName) throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrentFilename(cacheName, false);
        AndroidHost.startRequestedServices();
        events.clear();
        return service;
    }

    /**
     * Each address must be accepted; the requested services then run, including any that those
     * services start in turn.
     */
    private void download(AudioCacheService service, String... uris) throws Exception {
        for (String uri : uris) assertTrue(service.downloadDefault(uri));
        AndroidHost.startRequestedServices();
    }

    private List<String> happened() {
        List<String> happened = new ArrayList<>();
        for (Intent event : events) {
            String uri = event.getStringExtra(AudioCacheService.intentExtraSourceUri);
            String action = event.getAction().replace("com.mivorio.dev230101.app298721.", "");
            happened.add(uri == null ? action : action + " " + uri.substring(uri.lastIndexOf('/') + 1));
        }
        return happened;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    @Test
    public void downloadFetchesSoundsIntoTheCacheAndSavesIt() throws Exception {
        AudioCacheService service = service("downloads.cache");
        // These lists are registered after service() and so hold only this test's status and
        // progress broadcasts.
        List<Intent> statuses = AndroidHost.record(AudioCacheService.broadcastStatusAction);
        List<Intent> progress = AndroidHost.record(FileDownloader.BROADCAST_PROGRESS);
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // Started directly, so the download is only queued; the service must not have left the
        // foreground while it waits.
        service.onStartCommand(new Intent(AudioCacheService.intentActionDownload)
                .putExtra(AudioCacheService.intentExtraSourceUri, url("/sounds/bell.ogg"))
                .putExtra(AudioCacheService.intentExtraAutoplay, true)
                .putExtra(AudioCacheService.intentExtraAutoplayIntent, autoplay), 0, 1);
        assertFalse(shadowOf(service).isForegroundStopped());
        download(service, url("/sounds/horn.ogg"));

        // Both sounds are fetched in the order asked, each bracketed by DOWNLOADING and
        // DOWNLOADED, and a single SAVED follows.
        assertEquals(Arrays.asList("AudioCache.broadcast.DOWNLOADING bell.ogg", "AudioCache.broadcast.DOWNLOADED bell.ogg",
                "AudioCache.broadcast.DOWNLOADING horn.ogg", "AudioCache.broadcast.DOWNLOADED horn.ogg",
                "AudioCache.broadcast.SAVED"), happened());
        // The cached file holds the body twice, exactly as served.
        assertEquals("/sounds/bell.ogg/sounds/bell.ogg", read(service.getItemPath(url("/sounds/bell.ogg"))));
        assertEquals("DOWNLOADED", statuses.get(statuses.size() - 1).getStringExtra(AudioCacheService.intentExtraStatus));
        assertEquals(32, progress.get(0).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(32, progress.get(0).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals("autoplay", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The cache is saved under its own name in the app's private files.
        assertTrue(context.getFileStreamPath("downloads.cache").exists());

        events.clear();
        assertTrue(service.downloadDefault(url("/sounds/bell.ogg")));
        // Only the main looper is run: an item already in the cache is reported without starting
        // any service.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("AudioCache.broadcast.ALREADY_IN_CACHE bell.ogg"), happened());
        assertTrue(shadowOf(service).isForegroundStopped());
        // An empty address is refused.
        assertFalse(service.downloadDefault(""));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Overwriting fetches the sound again
        events.clear();
        assertTrue(service.download(url("/sounds/bell.ogg"), true, false, null));
        AndroidHost.startRequestedServices();
        assertTrue(happened().contains("AudioCache.broadcast.DOWNLOADING bell.ogg"));
    }

    @Test
    public void aFailedDownloadIsReportedWithItsMessage() throws Exception {
        AudioCacheService service = service("failed.cache");
        List<Intent> errors = AndroidHost.record(AudioCacheService.broadcastErrorAction);
        download(service, url("/missing.ogg"));
        Intent error = errors.get(0);
        // The message starts with the HTTP status and the file extra carries the full address; the
        // item stays in the cache marked ERROR.
        assertTrue(error.getStringExtra(AudioCacheService.intentExtraErrorMessage).startsWith("HTTP 404"));
        assertEquals(url("/missing.ogg"), error.getStringExtra(AudioCacheService.intentExtraFile));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("/missing.ogg")).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = service("delete.cache");
        download(service, url("/sounds/bell.ogg"));
        String path = service.getItemPath(url("/sounds/bell.ogg"));
        events.clear();
        service.onStartCommand(new Intent(AudioCacheService.intentActionDelete)
                .putExtra(AudioCacheService.intentExtraSourceUri, url("/sounds/bell.ogg")), 0, 1);
        // The delete is done on the main thread; no other service has to run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("AudioCache.broadcast.DELETED bell.ogg"), happened());
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url("/sounds/bell.ogg")));
        // A second delete of the same item reports false.
        assertFalse(service.deleteCached(url("/sounds/bell.ogg")));
    }

    @Test
    public void saveOnlyIfChangedAndLoadTheSavedCacheBack() throws Exception {
        AudioCacheService first = service("saved.cache");
        Intent saveIfChanged = new Intent(AudioCacheService.intentActionSaveCache)
                .putExtra(AudioCacheService.intentExtraOnlyIfChanged, true);
        first.onStartCommand(saveIfChanged, 0, 1);
        // Nothing has changed since the cache was set, so a save-if-changed starts no service.
        assertEquals(0, AndroidHost.startRequestedServices());
        download(first, url("/sounds/bell.ogg"), url("/sounds/horn.ogg"));
        // Pauses 2 ms so the change below does not share a clock millisecond with the steps before
        // it.
        Thread.sleep(2);
        first.setItemSizeAndStatus(url("/sounds/horn.ogg"), 34, CacheItem.Status.READY);
        first.onStartCommand(saveIfChanged, 0, 1);
        // A change made while that save is under way is still to be saved once it has ended
        Thread.sleep(2);
        first.setItemSizeAndStatus(url("/sounds/bell.ogg"), 32, CacheItem.Status.READY);
        assertEquals(1, AndroidHost.startRequestedServices());
        first.onStartCommand(saveIfChanged, 0, 1);
        // The bell change made after that save was asked for still counts as unsaved, so a second
        // save-if-changed starts one more service.
        assertEquals(1, AndroidHost.startRequestedServices());

        String horn = first.getItemPath(url("/sounds/horn.ogg"));
        // A new process: nothing registered, the cache comes from its file
        first.onDestroy();
        AudioCacheService.registerCache("saved.cache", null);
        events.clear();
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.setCurrentFilename("saved.cache", false);
        // Before the loader runs, the new service knows none of the items.
        assertFalse(second.hasItem(url("/sounds/bell.ogg")));
        AndroidHost.startRequestedServices();
        assertEquals(Arrays.asList("AudioCache.broadcast.LOADED"), happened());
        assertTrue(second.isDownloaded(url("/sounds/bell.ogg")));
        assertEquals(horn, second.getItemPath(url("/sounds/horn.ogg")));
        // The size set by hand survives the save and the reload.
        assertEquals(34, second.getItem(url("/sounds/horn.ogg")).size);

        events.clear();
        second.onStartCommand(new Intent(AudioCacheService.intentActionLoadCache)
                .putExtra(AudioCacheService.intentExtraFilename, "missing.cache"), 0, 1);
        AndroidHost.startRequestedServices();
        // Loading a file that does not exist is reported as an error.
        assertEquals(Arrays.asList("AudioCache.broadcast.ERROR"), happened());
    }

    @Test
    public void aLoadWithMergeAndDeleteJoinsTheCurrentCache() throws Exception {
        AudioCacheService other = service("other.cache");
        other.setItemFlag("http://host/old.ogg", true);
        other.saveFile("other.cache");
        AndroidHost.startRequestedServices();
        // Unregistered, so the loader below has to read other.cache from its file.
        AudioCacheService.registerCache("other.cache", null);

        AudioCacheService service = service("current.cache");
        service.setItemFlag("http://host/new.ogg", true);
        events.clear();
        AndroidHost.start(AudioCacheLoader.class, new Intent(context, AudioCacheLoader.class)
                .putExtra(AudioCacheService.intentExtraFilename, "other.cache")
                .putExtra(AudioCacheService.intentExtraMergeAndDelete, true));
        assertEquals(Arrays.asList("AudioCache.broadcast.LOADED"), happened());
        assertTrue(service.isDownloaded("http://host/old.ogg"));
        assertTrue(service.isDownloaded("http://host/new.ogg"));
        // The merged file is deleted and is then reported as not found.
        assertFalse(context.getFileStreamPath("other.cache").exists());
        assertTrue(AudioCacheService.isNotFound(context, "other.cache"));
    }

    @Test
    public void pastItsCapacityTheOldestSoundIsEvicted() throws Exception {
        // Registered before service() selects the name, so the service uses this one-item map
        // instead of loading a file.
        AudioCacheService.registerCache("small.cache", new AudioCacheMap(1, null));
        AudioCacheService service = service("small.cache");
        download(service, url("/sounds/bell.ogg"));
        String bell = service.getItemPath(url("/sounds/bell.ogg"));
        events.clear();
        assertTrue(service.downloadDefault(url("/sounds/horn.ogg")));
        shadowOf(Looper.getMainLooper()).idle();
        // The bell is deleted before anything else happens, and only the main looper has been run.
        assertEquals("AudioCache.broadcast.DELETED bell.ogg", happened().get(0));
        assertFalse(new File(bell).exists());
        assertFalse(service.hasItem(url("/sounds/bell.ogg")));
    }

    @Test
    public void aDownloadForAnotherCacheIsWrittenByTheUpdater() throws Exception {
        AudioCacheService service = service("first.cache");
        assertTrue(service.downloadDefault(url("/sounds/bell.ogg")));
        // The cache is switched after the download is asked for but before any requested service
        // runs.
        service.setCurrentFilename("second.cache", false);
        AndroidHost.startRequestedServices();
        assertTrue(happened().contains("AudioCache.broadcast.DOWNLOADED bell.ogg"));
        // The finished download goes into first.cache's file and not into the cache now in use.
        assertFalse(service.hasItem(url("/sounds/bell.ogg")));
        assertTrue(shadowOf(service).isForegroundStopped());
        AudioCacheMap first = new AudioCacheMap();
        // A new map reads first.cache straight from its file to check what was written there.
        first.load(context, "first.cache", new DefaultCancellationToken());
        assertTrue(first.isDownloaded(url("/sounds/bell.ogg")));
        assertEquals(CacheItem.State.DOWNLOADED, first.getItem(url("/sounds/bell.ogg")).state);

        events.clear();
        List<Intent> errors = AndroidHost.record("com.mivorio.dev230101.app298721.AudioCacheUpdater.broadcast.ERROR");
        // An update for a key first.cache lacks, sent with no path, must give exactly one updater
        // error.
        AndroidHost.start(AudioCacheUpdater.class, new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED)
                .putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, "first.cache")
                .putExtra(AudioCacheUpdater.EXTRA_KEY, url("/sounds/horn.ogg")));
        assertEquals(1, errors.size());
    }

    @Test
    public void anUpdaterCancelledWhileSavingReportsCancelledAndWritesNothing() throws Exception {
        // Counted down when the save reaches its first file write.
        final CountDownLatch saving = new CountDownLatch(1);
        // Counted down by the test after it has cancelled and destroyed the updater, which lets
        // the write go on.
        final CountDownLatch cancelled = new CountDownLatch(1);
        // Counted down when onHandleIntent ends, even when it throws, so the test knows the worker
        // has finished.
        final CountDownLatch handled = new CountDownLatch(1);
        String updaterBroadcast = "com.mivorio.dev230101.app298721.AudioCacheUpdater.broadcast.";
        List<Intent> results = AndroidHost.record(updaterBroadcast + "CANCELLED", updaterBroadcast + "SAVED");
        // Its save waits at its first write until the test has cancelled it and destroyed it.
        AudioCacheUpdater updater = new AudioCacheUpdater() {
            @Override
            public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
                saving.countDown();
                try {
                    cancelled.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return super.openFileOutput(name, mode);
            }

            @Override
            protected void onHandleIntent(Intent intent) {
                try {
                    super.onHandleIntent(intent);
                } finally {
                    handled.countDown();
                }
            }
        };
        // The work runs on the updater's own worker thread, so the test can block until the save
        // has reached its write.
        ServiceController<AudioCacheUpdater> controller = ServiceController.of(updater, new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED)
                .putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, "cancelled.cache")
                .putExtra(AudioCacheUpdater.EXTRA_KEY, url("/sounds/bell.ogg"))
                .putExtra(AudioCacheUpdater.EXTRA_PATH, folder.getRoot() + "/bell.ogg")).create().startCommand(0, 1);
        assertTrue(saving.await(10, TimeUnit.SECONDS));
        // The cancel arrives and the updater is destroyed while its save is still held at the
        // write.
        controller.withIntent(new Intent(AudioCacheUpdater.ACTION_CANCEL)).startCommand(0, 2).destroy();
        cancelled.countDown();
        assertTrue(handled.await(10, TimeUnit.SECONDS));
        // Delivers the local broadcasts that the worker sent.
        shadowOf(Looper.getMainLooper()).idle();
        // Only CANCELLED is sent, with no SAVED, and no cache file is written.
        assertEquals(Arrays.asList("CANCELLED"), AndroidHost.actions(results));
        assertFalse(context.getFileStreamPath("cancelled.cache").exists());
    }

    @Test
    public void fileDownloaderReportsErrors() throws Exception {
        // Four addresses but five messages: the fifth start carries no extras at all, and both it
        // and the null address expect "Invalid parameters".
        String[] uris = {url("/missing.ogg"), url("/page.html"), "file:///sounds/bell.ogg", null};
        String[] messages = {"HTTP 404", "Unacceptable MIME type text/html", "Not an HTTP address", "Invalid parameters", "Invalid parameters"};
        for (int i = 0; i < messages.length; i++) {
            events.clear();
            // The last start carries no extras at all.
            Intent intent = i == uris.length ? new Intent(context, FileDownloader.class) : new Intent(context, FileDownloader.class)
                    .putExtra(FileDownloader.EXTRA_FROM_URI, uris[i])
                    .putExtra(FileDownloader.EXTRA_TO_PATH, uris[i] == null ? null : folder.newFile().getPath())
                    .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
            AndroidHost.start(FileDownloader.class, intent);
            // Each bad start gives exactly one broadcast, and it is an error.
            assertEquals(1, events.size());
            assertEquals(FileDownloader.BROADCAST_ERROR, events.get(0).getAction());
            assertTrue(events.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).startsWith(messages[i]));
        }
    }

    @Test
    public void fileDownloaderNamesAFileInAFolderAfterItsSource() throws Exception {
        // A separate list, since events does not record FileDownloader's DOWNLOADED action.
        List<Intent> downloaded = AndroidHost.record(FileDownloader.BROADCAST_DOWNLOADED);
        AndroidHost.start(FileDownloader.class, new Intent(context, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url("/sounds/bell.ogg"))
                .putExtra(FileDownloader.EXTRA_TO_PATH, folder.getRoot().getPath()));
        File bell = new File(folder.getRoot(), "bell.ogg");
        assertEquals(bell.getPath(), downloaded.get(0).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals("/sounds/bell.ogg/sounds/bell.ogg", read(bell.getPath()));
    }

    /**
     * Starts a download of /slow.ogg into target, stamped with the timestamp, and waits until its
     * first half has been served.
     */
    private ServiceController<FileDownloader> startSlowDownload(File target, long timestamp) throws Exception {
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class,
                new Intent(context, FileDownloader.class)
                        .putExtra(FileDownloader.EXTRA_FROM_URI, url("/slow.ogg"))
                        .putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath())
                        .putExtra(FileDownloader.EXTRA_TIMESTAMP, timestamp)).create().startCommand(0, 1);
        // Returns only once the server has sent the first half, so any cancel sent next reaches a
        // running download.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        return controller;
    }

    /**
     * Serves the rest of /slow.ogg, lets the download end and checks that it was cancelled and
     * left no file behind.
     */
    private void assertSlowDownloadCancelled(ServiceController<FileDownloader> controller, File target) throws Exception {
        slowReleased.countDown();
        // Runs the worker looper and then the main looper until the download has ended and its
        // broadcasts are delivered.
        AndroidHost.finish(controller.get());
        assertFalse(events.isEmpty());
        // There must be at least one event, and each must be a cancel.
        for (Intent event : events) assertEquals(FileDownloader.BROADCAST_CANCELLED, event.getAction());
        assertFalse(target.exists());
        // Neither the target nor its temporary file may remain.
        assertFalse(new File(target.getPath() + DownloadWorker.TEMP_SUFFIX).exists());
    }

    @Test
    public void fileDownloaderCancelFollowsTheTimestampRule() throws Exception {
        File target = new File(folder.getRoot(), "slow.ogg");
        ServiceController<FileDownloader> controller = startSlowDownload(target, 200L);
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, url("/slow.ogg"));
        // A cancel stamped 150 does not stop a download stamped 200: nothing is broadcast.
        controller.withIntent(new Intent(cancel).putExtra(FileDownloader.EXTRA_TIMESTAMP, 150L)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
        // A cancel stamped 250, later than the download's 200, stops it.
        controller.withIntent(new Intent(cancel).putExtra(FileDownloader.EXTRA_TIMESTAMP, 250L)).startCommand(0, 3);
        assertSlowDownloadCancelled(controller, target);
    }

    @Test
    public void fileDownloaderCancelWithNoUriStopsTheRunningDownload() throws Exception {
        File target = new File(folder.getRoot(), "slow.ogg");
        ServiceController<FileDownloader> controller = startSlowDownload(target, 0L);
        // This cancel has no address, only the downloader's class, and still stops the running
        // download.
        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL, null, context, FileDownloader.class)).startCommand(0, 2);
        assertSlowDownloadCancelled(controller, target);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientsQueryAndSetItems() throws Exception {
        AudioCacheService started = service("bound.cache");
        download(started, url("/sounds/bell.ogg"));
        // A bound client gets the same service object through the LocalBinder.
        AudioCacheService service = ((LocalBinder<AudioCacheService>) started.onBind(new Intent())).getService();

        String bell = url("/sounds/bell.ogg");
        assertTrue(service.hasItem(bell));
        // The temporary path is the item path with ".tmp" added, and the cache directory is the
        // item file's parent.
        assertEquals(service.getItemPath(bell) + ".tmp", service.getItemTempPath(bell));
        assertEquals(new File(service.getItemPath(bell)).getParent(), service.getCacheDirectory());
        List<Intent> statuses = AndroidHost.record(AudioCacheService.broadcastStatusAction);
        // Four updates follow, but only two status broadcasts are expected for them.
        service.setItemSizeAndStatus(bell, 7, CacheItem.Status.ERROR);
        service.setItemSize(bell, 8);
        service.setItemFlag(bell, false);
        service.setItemStatus(bell, CacheItem.Status.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();
        CacheItem item = service.getItem(bell);
        // The later setItemSize replaces the 7, QUEUED replaces ERROR, and the false flag leaves
        // the item not downloaded.
        assertEquals(8, item.size);
        assertEquals(CacheItem.Status.QUEUED, item.status);
        assertFalse(service.isDownloaded(bell));
        assertEquals(2, statuses.size());
    }
}
