/*
 * Runs queued download requests on the IntentService worker thread and saves each source URI to a
 * file path, or into a directory. It reports each stage through local broadcasts that carry the
 * requester's own extras. onHandleIntent reads the request. downloadFile holds a Wi-Fi lock while
 * DownloadWorker fetches the data, and ProgressBroadcaster turns the worker's progress callbacks
 * into PROGRESS broadcasts. Cancellation arrives on the main thread through onStartCommand or
 * onDestroy, which set volatile flags that the worker sees at its next progress callback. When the
 * download returns, onHandleIntent sends CANCELLED or DOWNLOADED, or nothing if ERROR was already
 * sent.
 */
package com.mivorio.dev230101.app298721;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main thread
     * to match a CANCEL against the running download; volatile makes each write visible across the
     * two threads.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced for each download in downloadFile and flagged from the main thread, so the running
     * worker can stop before the service's own flag is checked after the download returns.
     */
    volatile ProgressBroadcaster progressListener;

    /**
     * Obtained in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case ACTION_CANCEL:
                        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                        final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                        boolean isMostRecent = true;
                        // A CANCEL counts as stale only when both timestamps are set and it is
                        // older: with a running timestamp of 500, a cancel stamped 400 is ignored,
                        // while one stamped 600 or 0 passes.
                        if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) isMostRecent = false;
                        // A CANCEL without a URI stops whatever is running; one with a URI must
                        // equal the running fromUri, so an empty URI matches nothing.
                        if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && isMostRecent)) {
                            cancelled = true;
                            // This makes onProgress return true, so the worker stops at its next
                            // progress callback and broadcasts CANCELLED once.
                            if (progressListener != null) progressListener.cancelled = true;
                            stopSelf();
                        }
                        break;
                }
            }
        }
        // Every intent, CANCEL included, is still handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Destroying the service mid-download flags both the service and the current listener, so
        // the worker stops at its next progress callback.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    public static final String ACTION_CANCEL = "com.mivorio.dev230101.app298721.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev230101.app298721.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev230101.app298721.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev230101.app298721.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev230101.app298721.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.mivorio.dev230101.app298721.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev230101.app298721.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev230101.app298721.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev230101.app298721.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev230101.app298721.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev230101.app298721.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app298721.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev230101.app298721.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev230101.app298721.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev230101.app298721.extra.TIMESTAMP";

    /**
     * Bridges DownloadWorker callbacks to PROGRESS broadcasts for one download and carries the
     * per-download cancel flag back to the worker.
     */
    final class ProgressBroadcaster implements DownloadWorker.ProgressCallback {
        private long totalBytes;
        private String fromUri;
        private Intent sourceIntent;
        volatile boolean cancelled;

        ProgressBroadcaster(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        // 5% of the total size, but at least 2 MB
        @Override
        final public int getBufferSize() {
            // For example, 100 MB (104,857,600 bytes) gives 5,242,880, while 10 MB gives 524,288,
            // so the 2,097,152 floor is used instead.
            return Math.max((int) (totalBytes * 0.05d), 2048 * 1024);
        }

        // returning true tells the download to stop
        @Override
        final  public boolean onProgress(long progressBytes) {
            // After cancellation, no further PROGRESS broadcasts are sent.
            if (!cancelled) broadcastProgress(fromUri, progressBytes, totalBytes, this.sourceIntent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until the worker calls this, totalBytes is 0 and the buffer size stays at the 2 MB
            // floor.
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Returns one of three things: the target file, the existing file untouched when it exists and
     * overwrite is false, or null when uri or url is null or the download throws IOException.
     */
    private File downloadFile(String uri, String url, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        File toFile = null;
        if (uri != null && url != null) {
            WifiManager.WifiLock wifiLock;

            File toLocation = new File(url);
            // An existing directory gets a file inside it named after the source; any other path is
            // used as the file itself.
            if (toLocation.isDirectory()) {
                // The name is guessed from the URI alone, with no Content-Disposition header or
                // MIME type.
                String suggestedFileName = URLUtil.guessFileName(uri, null, null);
                if (suggestedFileName == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                toFile = new File(toLocation, suggestedFileName);
            } else {
                toFile = toLocation;
            }
            // An existing file is kept unless overwrite is set; in that case no lock is taken and
            // no DOWNLOADING is sent.
            if (overwrite || !toFile.exists()) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the one release in finally frees the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        }
                        catch (UnsupportedOperationException exception) {
                            // A device that refuses the lock is logged and the download proceeds
                            // without it.
                            exception.printStackTrace();
                        }
                    }
                    String toPath = toFile.getAbsolutePath();

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_DOWNLOADING);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(intent);

                    // Published in the field before the download starts so that a CANCEL or
                    // onDestroy on the main thread reaches this listener.
                    progressListener = new ProgressBroadcaster(uri, new Intent(sourceIntent));
                    DownloadWorker.download(uri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                } catch (IOException exception) {
                    // Null tells onHandleIntent that the error has already been reported.
                    toFile = null;
                    exception.printStackTrace();
                    broadcastError(uri, exception.getMessage(), sourceIntent);
                } finally {
                    // Runs after success, IOException or any other exception, so a held lock is
                    // released when the download ends.
                    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
                }
            }
        }
        return toFile;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL is handled in onStartCommand; its queued copy has nothing to download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Stored before downloading so onStartCommand can match a CANCEL against this request.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String url = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || url == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File toFile = downloadFile(fromUri, url, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled download reports CANCELLED instead of
        // DOWNLOADED even when a file was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null file here means downloadFile already broadcast ERROR, so nothing more is sent.
        if (toFile != null) {
            broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Each broadcast helper copies the requester's extras first and then sets its own keys. A
     * receiver can tell requests apart by its original extras, while FROM_URI and the result keys
     * override same-named extras.
     */
    private void broadcastProgress(String uri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String uri, String toUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, toUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String uri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String uri, String message, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }
}
