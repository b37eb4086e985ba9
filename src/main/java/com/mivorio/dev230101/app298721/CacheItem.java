package com.mivorio.dev230101.app298721;

/**
 * One entry of an AudioCacheMap: the file a URI is downloaded to and what is known about it.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    // The stored state of the file, kept across saves; Status is the state of the current request.
    public enum State {
        NONE, DOWNLOADED
    }

    public String path = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public State state = State.NONE;
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
