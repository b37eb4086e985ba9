package com.mivorio.dev230101.app298721;

/**
 * Implemented by what holds an AudioCacheMap and follows its items.
 */
public interface CacheListener {
    interface CacheStatusCallback {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
