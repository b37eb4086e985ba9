package com.mivorio.dev230101.app298721;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached sounds by key (their URI), oldest first. Past its capacity the oldest items are
 * evicted and their files deleted. The service works on a map on the main thread while a loader or
 * saver reads or writes it on another, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface EvictListener {
        void onEvict(String key, String filename, boolean succeeded);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private final int capacity;
    // Downloads go to the temporary folder, which Android sets to the app's cache folder.
    private final String directory = new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();

    volatile EvictListener evictListener;
    volatile CacheListener.CacheStatusCallback statusListener;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, EvictListener evictListener) {
        this.capacity = capacity;
        this.evictListener = evictListener;
    }

    /**
     * The item for key, added as the newest when there is none.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evictPastCapacity();
        }
        return item;
    }

    private void evictPastCapacity() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            evict(entry.getKey(), entry.getValue().path);
        }
    }

    private void evict(String key, String path) {
        File file = new File(path);
        boolean succeeded = path.length() == 0 || !file.exists() || file.delete();
        EvictListener listener = evictListener;
        if (listener != null) listener.onEvict(key, path, succeeded);
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        CacheListener.CacheStatusCallback listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setState(String key, CacheItem.State state) {
        item(key).state = state;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public void setFilename(String key, String filename) {
        setPath(key, new File(directory, filename).getAbsolutePath());
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public String getTempPath(String key) {
        String path = getPath(key);
        return path.length() > 0 ? path + DownloadWorker.TEMP_SUFFIX : "";
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A file name for the key that differs between URIs of the same last segment, e.g.
     * "1a2b3c4d_bell.ogg" for "http://host/sounds/bell.ogg".
     */
    public String makeFilename(String key) {
        return Integer.toHexString(key.hashCode()) + "_" + AudioCacheService.baseName(Uri.parse(key).getPath());
    }

    /**
     * Takes in every item of other; an item under a key this map already has is replaced.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
            evictPastCapacity();
        }
    }

    /**
     * Reads the items saved under filename in the app's files, one a line:
     * key, path, downloaded, state and size, separated by tabs. A cancel stops it between lines.
     */
    public void load(Context context, String filename, CancellationToken token) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            String line;
            while (!token.isCancelled() && (line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields.length < 5) throw new IOException("Bad line in " + filename + ": " + line);
                CacheItem item = new CacheItem();
                item.path = fields[1];
                item.downloaded = Boolean.parseBoolean(fields[2]);
                item.state = CacheItem.State.valueOf(fields[3]);
                item.size = Integer.parseInt(fields[4]);
                synchronized (this) {
                    items.put(fields[0], item);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad value in " + filename, e);
        }
    }

    /**
     * Writes the items to a temporary file that replaces filename once all are written; a cancel
     * leaves the saved file as it was.
     */
    public void save(Context context, String filename, CancellationToken token) throws IOException {
        Map<String, CacheItem> copy;
        synchronized (this) {
            copy = new LinkedHashMap<>(items);
        }
        String tempName = filename + ".tmp";
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(tempName, Context.MODE_PRIVATE), "UTF-8")) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (token.isCancelled()) break;
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.path + "\t" + item.downloaded + "\t" + item.state + "\t" + item.size + "\n");
            }
        }
        File temp = context.getFileStreamPath(tempName);
        if (token.isCancelled()) {
            temp.delete();
        } else if (!temp.renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to write " + filename);
        }
    }
}
