package com.welletec.devocionales.cristianos;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the downloaded file of an episode, its status and the stored
 * playback position.
 */
public class CacheItem {
    public boolean downloaded;
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    /** The stored playback position in ms, -1 when there is none. */
    public int progress = -1;
    /** When the item was last marked downloaded (ms), 0 when it is not downloaded. */
    public long downloadedTime;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        item.downloadedTime = downloadedTime;
        return item;
    }

    public enum CacheStatus {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context c) {
            return c.getString(labelId);
        }
    }
}
