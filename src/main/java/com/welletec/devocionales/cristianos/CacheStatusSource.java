package com.welletec.devocionales.cristianos;

/**
 * Something that knows the cache status and the stored playback position of each uri.
 */
public interface CacheStatusSource {
    CacheItem.CacheStatus getStatus(String key);

    /** The stored playback position in ms, -1 when there is none. */
    int getProgress(String key);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
