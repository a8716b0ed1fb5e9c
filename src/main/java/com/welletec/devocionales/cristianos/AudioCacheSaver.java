package com.welletec.devocionales.cristianos;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME to the private file of that name, in the
 * foreground, and broadcasts SAVED, CANCELLED (no such map) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.welletec.devocionales.cristianos.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.welletec.devocionales.cristianos.extra.FILENAME";
    private int notificationId;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        startForeground(notificationId, workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.save(this, fileName);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent done = new Intent(BROADCAST_PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /** The small notification the cache services show while in the foreground. */
    static Notification workNotification(Context c) {
        return new NotificationCompat.Builder(c, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(c.getString(R.string.audio_manager_notification_channel))
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
