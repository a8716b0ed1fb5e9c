package com.welletec.devocionales.cristianos;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded (file PATH) in the cache file AUDIO_CACHE_FILENAME, which need not be the
 * cache in use, in the foreground, and broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.welletec.devocionales.cristianos.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.welletec.devocionales.cristianos.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.welletec.devocionales.cristianos.extra.";
    private int notificationId;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationId = NotificationIds.next();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every start enters the foreground; the
        // notification goes when the queue is done and the service ends.
        startForeground(notificationId, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
            String result = "SAVED";
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    try {
                        map.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        // A cache file that does not exist yet starts empty.
                    }
                }
                map.setFileName(key, new File(intent.getStringExtra(EXTRA_PREFIX + "PATH")).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(this, fileName);
            } catch (IOException e) {
                result = "ERROR";
            }
            Intent done = new Intent(BROADCAST_PREFIX + result);
            done.addCategory(Intent.CATEGORY_DEFAULT);
            done.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        }
    }
}
