/*
 * Reads a stored cache file into a new AudioCacheMap on the IntentService worker thread and, on
 * success, registers that map with AudioCacheService under the same file name. It always ends with
 * one local broadcast whose action suffix gives the outcome and which echoes the file name and the
 * merge-and-delete flag.
 */
package com.welletec.devocionales.cristianos;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the private file FILENAME into a new cache map, registers it with AudioCacheService and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.welletec.devocionales.cristianos.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.welletec.devocionales.cristianos.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.welletec.devocionales.cristianos.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Stays LOADED unless load throws. The FileNotFoundException catch must come before the
        // IOException one because it is a subclass. On either failure the map is not registered.
        String result = "LOADED";
        try {
            // The map gets no deletion listener.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.load(this, fileName);
            AudioCacheService.registerCacheMap(fileName, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent done = new Intent(BROADCAST_PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, fileName);
        done.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
