/*
 * Keeps the map of cached audio items (keyed by URI) for the active cache file, and drives
 * downloads, saves and loads by starting helper services and listening for their local broadcasts.
 * Screens either bind through AudioBinder and call the public methods, or send action intents to
 * onStartCommand. download marks an item QUEUED, goes foreground and starts FileDownloader;
 * FileDownloaderReceiver then moves the item through DOWNLOADING to DOWNLOADED, CANCELLED or
 * ERROR, and releases one foreground count per finished download. State shared across these paths
 * is cacheMap with currentFileName, the static cacheMaps registry, pendingDownloads with
 * foregroundCount, and the lastChangeTime/lastSaveTime pair that decides whether a save is due.
 * onCreate must run before any broadcast is sent, because it creates localBroadcastManager and
 * registers the four receivers that onDestroy later unregisters.
 */
package com.welletec.devocionales.cristianos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheStatusSource by delegating getStatus and getProgress to the map in use, and
 * reports every status change of that map through statusListener.
 */
public class AudioCacheService extends Service implements CacheStatusSource {
    /**
     * Actions accepted by onStartCommand; each one selects one branch there, and an unrecognised
     * action does no work and still returns START_NOT_STICKY.
     */
    private static final String ACTION_START = "com.welletec.devocionales.cristianos.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.welletec.devocionales.cristianos.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.welletec.devocionales.cristianos.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.welletec.devocionales.cristianos.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.welletec.devocionales.cristianos.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.welletec.devocionales.cristianos.AudioCache.action.DELETE";

    /**
     * Actions of the local broadcasts this service sends to screens; each is built from this
     * prefix and sent with CATEGORY_DEFAULT.
     */
    private static final String ACTION_BROADCAST_PREFIX = "com.welletec.devocionales.cristianos.AudioCache.broadcast.";
    private static final String ACTION_BROADCAST_DOWNLOADING = ACTION_BROADCAST_PREFIX + "DOWNLOADING";
    private static final String ACTION_BROADCAST_DOWNLOADED = ACTION_BROADCAST_PREFIX + "DOWNLOADED";
    private static final String ACTION_BROADCAST_SAVED = ACTION_BROADCAST_PREFIX + "SAVED";
    private static final String ACTION_BROADCAST_LOADED = ACTION_BROADCAST_PREFIX + "LOADED";
    private static final String ACTION_BROADCAST_ALREADY_IN_CACHE = ACTION_BROADCAST_PREFIX + "ALREADY_IN_CACHE";
    private static final String ACTION_BROADCAST_DELETED = ACTION_BROADCAST_PREFIX + "DELETED";
    private static final String ACTION_BROADCAST_CANCELLED = ACTION_BROADCAST_PREFIX + "CANCELLED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_BROADCAST_STATUS_CHANGE =
            ACTION_BROADCAST_PREFIX + "STATUS_CHANGE";
    /**
     * Extra keys shared with the helper services. Several call sites spell the same prefixed keys
     * as string literals (for example the AUTOPLAY and TO_PATH extras), so both spellings must
     * stay equal.
     */
    private static final String EXTRA_PREFIX = "com.welletec.devocionales.cristianos.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = EXTRA_PREFIX + "MERGE_AND_DELETE";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";

    /**
     * Prefix of the SharedPreferences flag that markNotFound sets and mergeCache reads; a cache
     * file name carrying the flag is not merged again.
     */
    private static final String KEY_NOTFOUND_PREFIX = "notfound_";

    /**
     * Size in megabytes handed to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE_MB = 1024;

    /**
     * Name of the cache file whose map is in cacheMap; empty until a cache is selected. It is
     * stamped on download and cancel intents so replies can be matched against the cache in use
     * when they arrive.
     */
    private String currentFileName = "";
    /**
     * Milliseconds from System.currentTimeMillis. lastSaveTime is set only when a SAVED reply is
     * accepted, and lastChangeTime on every status change and every completed load, so
     * hasChangedSinceSave can compare them.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Name a save is in flight for; startSaver drops a second request for the same name, and
     * AudioCacheSaverReceiver ignores replies for any other name. Reset to empty by each accepted
     * reply and in onCreate and onDestroy.
     */
    private String savingFileName;
    /**
     * Name a load is in flight for; loadCache drops a repeat request for it, and the loader
     * receiver uses it to accept CANCELLED, FILE_NOT_FOUND and ERROR replies.
     */
    private String loadingFileName;
    /**
     * Cache file to load once the running save ends; each accepted saver reply starts loadCache
     * for it when it is non-empty and then clears it.
     */
    private String pendingFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of showForeground calls not yet matched by a finished, cancelled or failed download;
     * when it drops to zero the service saves if needed and leaves the foreground.
     */
    private int foregroundCount;
    /**
     * URIs with a download awaiting a reply. Held as null rather than an empty set when there are
     * none, which is what stopIfIdle tests.
     */
    private Set<String> pendingDownloads;
    /**
     * Static registry of maps by cache file name, shared by all instances and read through
     * getCacheMap. It stays null until the first registerCacheMap with a non-empty name, and as a
     * ConcurrentHashMap it can be read and written from several threads without extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set on each map this service adopts; turns the map's deletion result into a DELETED
     * broadcast, or into an ERROR broadcast carrying the localized message with the path.
     */
    private AudioCacheMap.FileDeletionListener deleteListener =
            new AudioCacheMap.FileDeletionListener() {
                @Override
                public final void onFileDeleted(String key, String path,
                        boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(key, path);
                    }
                    else {
                        broadcastErrorMessage(key,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
    /**
     * Created with the instance so calls made before any cache is selected still have a map;
     * onCreate replaces it when it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE_MB, deleteListener);
    /**
     * Set on the map in use: it stamps lastChangeTime so the next saveIfChanged writes the map,
     * broadcasts STATUS_CHANGE, and then forwards to externalStatusListener when one is set.
     */
    private CacheStatusSource.StatusListener statusListener =
            new CacheStatusSource.StatusListener() {
                @Override
                public final void onStatusChanged(String key, CacheItem
                        .CacheStatus newStatus) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatus(key, newStatus);
                    if (externalStatusListener != null) {
                        externalStatusListener.onStatusChanged(key, newStatus);
                    }
                }
            };
    /**
     * Optional; when null only the STATUS_CHANGE broadcast is sent.
     */
    private StatusListener externalStatusListener;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Created in onCreate; every broadcast and every receiver registration goes through it, so
     * none of the broadcast methods may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Lets other classes use the same size the service gives its own maps.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE_MB;
    }

    /**
     * Counts one more foreground request and posts the notification. Every call uses the same
     * notification id, so the visible notification is replaced rather than added.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live service it saves directly. Otherwise it sends SAVE_CACHE with ONLY_IF_CHANGED,
     * which starts the service if needed; a freshly created instance has an empty currentFileName,
     * so onStartCommand then returns without saving.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent saveCacheIntent = new Intent(
                    AudioCacheService.ACTION_SAVE_CACHE, null,
                    context.getApplicationContext(), AudioCacheService.class);
            saveCacheIntent.putExtra(
                    "com.welletec.devocionales.cristianos.extra.ONLY_IF_CHANGED",
                    true);
            context.startService(saveCacheIntent);
        }
    }

    /**
     * Called by a screen in onStop: saves what changed, then stops the started service unless a
     * download is still pending. The service ends once its clients have unbound.
     */
    static void stopIfIdle(Context context, AudioCacheService service) {
        requestSave(context, service);
        // pendingDownloads is set back to null when its last URI is removed, so null here means no
        // download awaits a reply. A null service is never stopped here.
        if (service != null && service.pendingDownloads == null) {
            service.stopSelf();
        }
    }

    /**
     * Registers cm under fileName, or removes that entry when cm is null; a null or empty name is
     * ignored and does not create the registry.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cm) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cm != null) {
            cacheMaps.put(fileName, cm);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Flags fileName in the service's private preferences so mergeCache skips it from then on; a
     * null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        // apply() writes to disk asynchronously.
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(KEY_NOTFOUND_PREFIX + fileName, true);
        editor.apply();
    }

    /**
     * Starts AudioCacheSaver as a foreground service for fileName_. The map is registered under
     * that name before the intent is sent, since the intent carries only the name. A request for a
     * name already being saved is dropped until its SAVED, CANCELLED or ERROR reply clears
     * savingFileName.
     */
    private void startSaver(String fileName_, AudioCacheMap cm) {
        if (fileName_ == null || fileName_.length() <= 0 || cm == null) {
            return;
        }
        if (fileName_.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(fileName_, cm);
        intent.putExtra(EXTRA_FILENAME, fileName_);
        savingFileName = fileName_;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes fileName_ the current cache and attaches this service's listeners to its map, so the
     * map's status changes and deletions reach this service's broadcasts.
     */
    private void selectCache(String fileName_, boolean load) {
        AudioCacheMap cm = getCacheMap(fileName_);
        // With no registered map, the map in use (with load true) or else a fresh empty one is used
        // at once and filled asynchronously. The LOADED broadcast later calls this method again with
        // load true, and the map in use is then merged into the loaded one.
        if (cm == null) {
            // With load false (a switch to a new name) a fresh map is used, so items of the cache
            // just left do not appear under the new name; with load true the map in use is kept.
            if (!load || cacheMap == null) {
                cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE_MB, deleteListener);
            }
            cacheMap.statusListener = statusListener;
            registerCacheMap(fileName_, cacheMap);
            loadCache(fileName_);
        }
        else {
            // A registered map is adopted as it is; only the listeners are moved to it.
            cm.deletionListener = deleteListener;
            cm.statusListener = statusListener;
            if (load && cacheMap != null && cm != cacheMap) {
                cm.merge(cacheMap);
            }
            cacheMap = cm;
        }
        currentFileName = fileName_;
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(fileName);
    }

    /**
     * Saves the current map only when a status change or load was stamped after the last confirmed
     * save; with an empty currentFileName, startSaver returns at once.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Sent by download in place of a transfer when the file is already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.welletec.devocionales.cristianos.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName_) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName_);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns -1 when no map is in use, for example after onDestroy has cleared cacheMap.
     */
    @Override
    public final int getProgress(String key) {
        return cacheMap != null ? cacheMap.getProgress(key) : -1;
    }

    /**
     * This and the setters below forward to the map in use; a call made after onDestroy, when
     * cacheMap is null, is ignored.
     */
    public final void setProgress(String key, int downloadProgress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, downloadProgress);
        }
    }

    public final void setProgress(String key, int
            downloadProgress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, downloadProgress, status);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Shorthand for a download with no overwrite and no completion intent.
     */
    public final boolean download(String uri, boolean autoPlay) {
        return download(uri, false, autoPlay, null);
    }

    /**
     * Returns true when the URI is already pending, is already on disk, or a download was started;
     * false for a missing map, a null or empty URI, or no network. The pending check comes first
     * so a repeated request does not start a second transfer, and the cache check comes before the
     * network check so cached files are reported even offline.
     */
    public final boolean download(String uri, boolean overwrite,
                                  boolean autoPlay, PendingIntent onCompletion) {
        if (isPending(uri)) {
            return true;
        }
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // Unless overwriting, an entry whose file still exists is set READY and reported
        // ALREADY_IN_CACHE with no transfer; an entry whose file is gone from disk falls through
        // and is downloaded again.
        if (!overwrite) {
            if (cacheMap.hasFile(uri)) {
                String path = cacheMap.getFilePath(uri);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
        }
        if (!NetworkUtils.isAvailable()) {
            return false;
        }
        // Goes foreground before the downloader starts. Each call adds one to foregroundCount, and
        // one DOWNLOADED, CANCELLED or ERROR reply for the current cache or a pending URI takes it
        // back.
        showForeground(getNotificationBuilder().setContentText("").build());
        cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
        // Makes sure the target folder exists, because the downloader is only given a full path
        // inside it.
        File folder = new File(cacheMap.getFolder());
        folder.mkdirs();
        // The generated name is stored in the map before getFilePath is read, so the path sent to
        // the downloader is built from that name.
        String fileName = cacheMap.createFileName(uri);
        cacheMap.setFileName(uri, fileName);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, uri);
        /* The path the file must be downloaded to. */
        String path = cacheMap.getFilePath(uri);
        intent.putExtra("com.welletec.devocionales.cristianos.extra.TO_PATH", path);
        /* We only want audio files. */
        intent.putExtra(
                "com.welletec.devocionales.cristianos.extra.ACCEPT_HEADER",
                "audio/*");
        intent.putExtra(
                "com.welletec.devocionales.cristianos.extra.AUTOPLAY",
                autoPlay);
        // The cache file name lets FileDownloaderReceiver tell replies for the current cache from
        // replies for a cache switched away from meanwhile.
        intent.putExtra(
                "com.welletec.devocionales.cristianos.extra.AUDIO_CACHE_FILENAME",
                currentFileName);
        /* Current time. */
        intent.putExtra(
                "com.welletec.devocionales.cristianos.extra.TIMESTAMP",
                System.currentTimeMillis());
        if (onCompletion != null) {
            intent.putExtra("com.welletec.devocionales.cristianos.extra.AUTOPLAY_INTENT", onCompletion);
        }
        intent.putExtra("com.welletec.devocionales.cristianos.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.welletec.devocionales.cristianos.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        // The URI is marked pending only once the start was requested, so any early return above
        // leaves nothing pending.
        addPending(uri);
        return true;
    }

    public final void setDownloaded(String key, boolean on) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key,  on);
        }
    }

    /**
     * Empty string when no map is in use.
     */
    public final String getFolder() {
        return cacheMap != null
                ? cacheMap.getFolder()
                : "";
    }

    /**
     * NONE when no map is in use.
     */
    @Override
    public final CacheItem.CacheStatus getStatus(String key) {
        if (cacheMap != null) {
            return cacheMap.getStatus(key);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE; AudioCacheLoaderReceiver
     * then merges the map in use into the loaded one, adopts it and deletes the file. The current
     * cache and names flagged by markNotFound are skipped, so a file already merged or known to be
     * missing is not read again. fileName must not be null.
     */
    public final void mergeCache(String fileName) {
        if (fileName.length() > 0) {
            boolean isNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences settings =
                        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (settings != null) {
                    isNotFound = settings.getBoolean(KEY_NOTFOUND_PREFIX + fileName, false);
                }
            }
            if (!isNotFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Makes fileName the current cache. The first switch (currentFileName empty) keeps the map in
     * use and loads into it; a later switch registers and saves the old map under its own name,
     * then selects the new one. For example, moving from "a" to "b" saves "a"'s map under "a",
     * then uses the map registered under "b" or, if none, a new empty map while "b" loads.
     * fileName must not be null; an empty name is ignored.
     */
    public final void switchCache(String fileName) {
        if (fileName.length() > 0) {
            // Only change the cache if the filename has actually changed.
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(fileName, true);
                    return;
                }
                // Registering before saving keeps the old map reachable by name once cacheMap is
                // replaced below.
                registerCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            selectCache(fileName, false);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL intent. The status change and the pending and
     * foreground cleanup happen later, when the CANCELLED broadcast reaches
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap == null) {
            return;
        }
        if (uri != null && uri.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(uri);
            boolean cancel =
                    status == CacheItem.CacheStatus.QUEUED
                            || status == CacheItem.CacheStatus.DOWNLOADING;
            if (cancel) {
                // Ask the downloader to cancel the transfer.
                Intent intent = new Intent(
                        "com.welletec.devocionales.cristianos.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(
                        "com.welletec.devocionales.cristianos.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra(
                        "com.welletec.devocionales.cristianos.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false only for a missing map, a null or empty URI, or a URI with no file in the map;
     * otherwise true, even though the deletion itself runs later on a FileDeleteTask and a failure
     * is reported only by an ERROR broadcast. An empty path also returns true with nothing done.
     */
    public final boolean delete(String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }
        boolean exists = cacheMap.hasFile(uri);
        if (!exists) {
            return false;
        }
        final String fullFn = cacheMap.getFilePath(uri);
        final String key = uri;
        // The map is kept for the callback, which may run after onDestroy has cleared cacheMap.
        final AudioCacheMap map = cacheMap;
        // When the file is already gone, the entry is reset to not downloaded and READY at once,
        // with no DELETED broadcast.
        if (fullFn != null && fullFn.length() > 0) {
            File file = new File(fullFn);
            if (!file.exists()) {
                cacheMap.setDownloaded(uri, false);
                cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                return true;
            }
            // On success the callback resets the entry on the saved map and broadcasts DELETED; on
            // failure it sends ERROR with the localized message naming the path.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean deleted) {
                    if (deleted) {
                        map.setDownloaded(key, false);
                        map.setStatus(key, CacheItem.CacheStatus.READY);
                        broadcastDeleted(key, fullFn);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fullFn));
                    }
                }
            }).execute(fullFn);
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is in use.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean hasCachedFile(String key) {
        if (cacheMap != null) {
            return cacheMap.hasFile(key);
        }
        return false;
    }
    /**
     * This and getTempPath return an empty string when no map is in use.
     */
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    public final String getTempPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(key);
        }
        return "";
    }

    /**
     * For example, a change at 1000 ms and a save confirmed at 1200 ms give false; a further
     * change at 1300 ms gives true again. A change stamped in the same millisecond as the save
     * counts as saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The status travels as the enum constant's name, so receivers get a String rather than the
     * enum.
     */
    private void broadcastStatus(String key, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.welletec.devocionales.cristianos.extra.STATUS",
                status.name()
        );
        intent.putExtra("com.welletec.devocionales.cristianos.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused, so progress updates change only the text and the bar. Its channel id
     * must match the channel created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    private void saveCache(String fileName_) {
        startSaver(fileName_, cacheMap);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.welletec.devocionales.cristianos.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The set is created on first use; ArraySet holds each URI once, so adding one that download
     * already added changes nothing.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.welletec.devocionales.cristianos.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no item or text is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welletec.devocionales.cristianos.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welletec.devocionales.cristianos.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.welletec.devocionales.cristianos.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for fileName_ unless a load for that name is already running; its
     * LOADED, CANCELLED, FILE_NOT_FOUND or ERROR reply is handled by AudioCacheLoaderReceiver.
     */
    final void loadCache(String fileName_) {
        if (fileName_ == null || fileName_.length() <= 0) {
            return ;
        }
        if (fileName_.equals(loadingFileName)) {
            return ;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName_);
        loadingFileName = fileName_;
        startService(intent);
        // A deferred load of this name is now under way, so it is no longer pending.
        if (fileName_.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    final void broadcastLoaded(String fileName_) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName_);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new AudioBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The broadcast manager is created first because every registration below uses it. Each
     * receiver is registered only while its field is null, and onDestroy unregisters it and sets
     * the field back to null.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; this one is low importance, hidden on
        // the lock screen, and without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing or EMPTY map so the status listener is always set on a real map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE_MB, deleteListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.welletec.devocionales.cristianos.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction(
                    "com.welletec.devocionales.cristianos.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction(
                    "com.welletec.devocionales.cristianos.FileDownloader.broadcast.PROGRESS");
            filter.addAction(
                    "com.welletec.devocionales.cristianos.FileDownloader.broadcast.CANCELLED");
            filter.addAction(
                    "com.welletec.devocionales.cristianos.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        downloaderReceiver, filter);
            }
        }
        // savingFileName and loadingFileName are reset here so a new instance does not treat a
        // save or load as already in flight.
        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                    "com.welletec.devocionales.cristianos.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.welletec.devocionales.cristianos.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.welletec.devocionales.cristianos.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                        saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.welletec.devocionales.cristianos.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.welletec.devocionales.cristianos.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.welletec.devocionales.cristianos.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.welletec.devocionales.cristianos.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.welletec.devocionales.cristianos.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.welletec.devocionales.cristianos.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.welletec.devocionales.cristianos.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                        updaterReceiver, filter);
            }
        }
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it unless a new start arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Starting the service is all this action does.
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing name falls back to currentFileName; with neither, nothing is saved.
            String fileName_ =
                    intent.getStringExtra(EXTRA_FILENAME);
            boolean onlyIfChanged = false;
            if (fileName_ == null || fileName_.length() == 0) {
                if (currentFileName == null || currentFileName.length() <= 0) {
                    return START_NOT_STICKY;
                }
                fileName_ = currentFileName;
            }
            // With ONLY_IF_CHANGED, as requestSave sends it, an unchanged map is not saved.
            if (intent.getBooleanExtra("com.welletec.devocionales.cristianos.extra.ONLY_IF_CHANGED", onlyIfChanged)) {
                if (!hasChangedSinceSave()) {
                    return START_NOT_STICKY;
                }
            }
            saveCache(fileName_);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName_ =
                    intent.getStringExtra(EXTRA_FILENAME);
            if (fileName_ == null || fileName_.length() == 0) {
                if (currentFileName == null || currentFileName.length() <= 0) {
                    return START_NOT_STICKY;
                }
                fileName_ = currentFileName;
            }
            loadCache(fileName_);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // Not handled here.
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // Takes the same arguments as the public download method from the extras; the boolean
            // result is not used.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            boolean overwrite = intent.getBooleanExtra("com.welletec.devocionales.cristianos.extra.OVERWRITE", false);
            PendingIntent onCompletion = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(uri, overwrite, autoPlay, onCompletion);
        }
        else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            delete(uri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Receivers are unregistered before saveIfChanged, so this instance never sees that save's
     * reply. The listeners are then detached so a map still held in cacheMaps no longer calls into
     * this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deletionListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Handles the downloader's replies. A reply changes the map in use only when it names the
     * current cache file or its URI is in that map; otherwise it is ignored, except DOWNLOADED,
     * which is also passed to AudioCacheUpdater for the cache named in the reply.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(
                    "com.welletec.devocionales.cristianos.extra.AUDIO_CACHE_FILENAME");
            // False for replies to downloads started under a cache that has since been switched
            // away from, since currentFileName has changed.
            boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);
            if ("com.welletec.devocionales.cristianos.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!isCurrentFile && !cacheMap.contains(fromUri)) {
                    // Don't update the download/cache status for items that are not being shown.
                    return;
                }
                String toPath = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                // Adds the URI to the pending set; if download already added it, the set is
                // unchanged.
                addPending(fromUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(ACTION_BROADCAST_DOWNLOADING);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadingIntent.putExtra("com.welletec.devocionales.cristianos.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }
            if ("com.welletec.devocionales.cristianos.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // Marks the entry downloaded and DOWNLOADED, fires the completion intent when
                // autoplay was asked for, then releases one foreground count when the URI was
                // counted.
                if (isCurrentFile || cacheMap.contains(fromUri)) {
                    // Don't update the download/cache status for items that are not being shown.
                    String toPath = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.TO_PATH");
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent onCompletion = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (onCompletion != null) {
                            try {
                                // A cancelled PendingIntent is ignored; the download still counts
                                // as done.
                                onCompletion.send();
                            } catch (final PendingIntent.CanceledException pie) {
                            }
                        }
                    }
                    // Read before the URI is removed below, since afterwards isPending would
                    // always be false.
                    boolean wasPending = isCurrentFile || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (wasPending) {
                        foregroundCount--;
                        // Clamped at zero so later counting starts from zero even if more replies
                        // than requests arrived.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // For a cache other than the current one, the completion is handed to
                // AudioCacheUpdater with all of the reply's extras plus the cache name, key and
                // path; its SAVED, CANCELLED or ERROR broadcast is handled by
                // AudioCacheUpdaterReceiver. A missing name, URI or path skips this. When the URI
                // is also in the map in use, both this and the block above run.
                if (!isCurrentFile) {
                    String toPath = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.TO_PATH");
                    if (fileName == null || fileName.isEmpty()) {
                        return;
                    }
                    if (fromUri == null || fromUri.isEmpty()) {
                        return;
                    }
                    if (toPath == null || toPath.isEmpty()) {
                        return;
                    }

                    Intent updateIntent = new Intent("com.welletec.devocionales.cristianos.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        updateIntent.putExtras(intent.getExtras());
                    }
                    updateIntent.putExtra("com.welletec.devocionales.cristianos.extra.AUDIO_CACHE_FILENAME", fileName);
                    updateIntent.putExtra("com.welletec.devocionales.cristianos.extra.KEY", fromUri);
                    updateIntent.putExtra("com.welletec.devocionales.cristianos.extra.PATH", toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                }
            }
            // Progress only updates the notification; the map's progress is not touched.
            if ("com.welletec.devocionales.cristianos.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!isCurrentFile && !cacheMap.contains(fromUri)) {
                    // Don't update the download/cache status for items that are not being shown.
                    return;
                }
                // The byte counts are cast to int for setProgress, and missing extras give 0 of 0.
                long progressBytes = intent.getLongExtra("com.welletec.devocionales.cristianos.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.welletec.devocionales.cristianos.extra.TOTAL_BYTES", 0);
                String filePath = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.TO_PATH");
                String notificationTitle = "";
                if (filePath != null) {
                    // The title is the text after the last slash, or after the last backslash when
                    // there is no slash. For example, a path ending in /audio/day1.mp3 shows
                    // day1.mp3, and a path with neither separator is shown whole.
                    int index = filePath.lastIndexOf('/');
                    if (index < 0) {
                        index = filePath.lastIndexOf('\\');
                    }
                    notificationTitle = filePath;
                    if (index >= 0) {
                        notificationTitle = filePath.substring(index + 1);
                    }
                }
                Notification notification = getNotificationBuilder()
                        .setContentText(notificationTitle)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            // Sets CANCELLED and, for the current cache or a pending URI, removes it from the
            // pending set and releases one foreground count; the last release saves if needed and
            // removes the notification.
            if ("com.welletec.devocionales.cristianos.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!isCurrentFile && !cacheMap.contains(fromUri)) {
                    // Don't update the download/cache status for items that are not being shown.
                    return;
                }
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                if (isCurrentFile || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            // Sets ERROR, then releases the URI's foreground count just as CANCELLED does.
            if ("com.welletec.devocionales.cristianos.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!isCurrentFile && !cacheMap.contains(fromUri)) {
                    // Don't update the download/cache status for items that are not being shown.
                    return;
                }
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                String message =
                        intent.getStringExtra("com.welletec.devocionales.cristianos.extra.ERROR_MESSAGE");
                // Without a message from the downloader, the generic error with an empty FILE
                // extra is sent instead of one naming the URI.
                if (message == null || message.length() <= 0) {
                    broadcastError();
                } else {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(ACTION_BROADCAST_ERROR);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.welletec.devocionales.cristianos.extra.ERROR_MESSAGE", message);
                    errorIntent.putExtra("com.welletec.devocionales.cristianos.extra.FILE", fromUri);
                    localBroadcastManager.sendBroadcast(errorIntent);
                }
                if (isCurrentFile || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Accepts each reply only for the name in savingFileName, so replies for any other save are
     * dropped. Only SAVED stamps lastSaveTime; after CANCELLED or ERROR the map still counts as
     * changed and the next saveIfChanged tries again. Every accepted reply clears savingFileName
     * and then starts a deferred load if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welletec.devocionales.cristianos.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName_ = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName_ == null ||
                        !fileName_.equals(savingFileName)) {
                    return;
                }
                // Stamped on arrival of the reply, so changes made while the save was running,
                // which are stamped earlier, count as saved.
                lastSaveTime = System.currentTimeMillis();
                Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_BROADCAST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, fileName_);
                localBroadcastManager.sendBroadcast(savedIntent);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
            else if ("com.welletec.devocionales.cristianos.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName_ = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName_ == null ||
                        !fileName_.equals(savingFileName)) {
                    return;
                }
                broadcastCancelled(fileName_);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
            else if ("com.welletec.devocionales.cristianos.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName_ = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName_ == null ||
                        !fileName_.equals(savingFileName)) {
                    return;
                }
                broadcastError();
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the loader's replies. Loads started by mergeCache carry MERGE_AND_DELETE and are
     * handled apart from normal loads, and they leave loadingFileName unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welletec.devocionales.cristianos.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName_ = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName_ != null && fileName_.length() > 0) {
                    // The map loaded for the other name becomes the current one after the map in
                    // use is merged into it. It is then registered under currentFileName, and the
                    // other file is deleted, flagged as not found and removed from the registry,
                    // so it is not merged twice.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean canMerge = true;
                        if (fileName_.length() <= 0 || fileName_.equals(currentFileName)) {
                            canMerge = false;
                        }
                        if (!canMerge) {
                            return;
                        }

                        // The loaded map is found by name in the registry; when none is
                        // registered, nothing is merged.
                        AudioCacheMap cm = getCacheMap(fileName_);
                        if (cm == null) {
                            return;
                        }
                        cm.deletionListener = deleteListener;
                        cm.statusListener = statusListener;
                        if (cm != cacheMap && cacheMap != null) {
                            cm.merge(cacheMap);
                        }
                        cacheMap = cm;
                        registerCacheMap(
                                currentFileName,
                                cacheMap
                        );

                        // The merged file is no longer needed.
                        File f = getFileStreamPath(fileName_);
                        final String fp = f.getAbsolutePath();
                        if (f.exists()) {
                            // The delete result is ignored; the flag set next stops mergeCache
                            // from reading this name again even if the file remains.
                            new FileDeleteTask(new FileDeleteTask
                                    .DeleteCallback() {
                                @Override
                                public void onDeleted(boolean deleted) {}
                            }).execute(fp);
                        }
                        markNotFound(AudioCacheService.this, fileName_);
                        if (fileName_.length() > 0 && cacheMaps != null) {
                            cacheMaps.remove(fileName_);
                        }
                        // Stamping a change makes the next saveIfChanged write the merged map
                        // under the current name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName_);

                        return;
                    }

                    // A normal load is applied only while it is still the current cache; a reply
                    // for a name switched away from is dropped.
                    if (!fileName_.equals(currentFileName)) {
                        return;
                    }
                    selectCache(fileName_, true);
                    if (fileName_.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName_);
                    loadingFileName = "";
                }
            }
            else if ("com.welletec.devocionales.cristianos.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName_ = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName_ == null ||
                        !fileName_.equals(loadingFileName)) {
                    return;
                }
                broadcastCancelled(fileName_);
                loadingFileName = "";
            }
            else if ("com.welletec.devocionales.cristianos.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName_ = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge, a missing file is flagged so mergeCache stops asking for it, and no
                // error is broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName_);
                    return;
                }
                if (fileName_ == null || !fileName_.equals(loadingFileName)) {
                    return;
                }
                broadcastError();
                loadingFileName = "";
            }
            else if ("com.welletec.devocionales.cristianos.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName_ = intent.getStringExtra(EXTRA_FILENAME);
                // A failed merge is silent and not flagged, so mergeCache may ask for that name
                // again.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    return;
                }
                if (fileName_ == null || !fileName_.equals(loadingFileName)) {
                    return;
                }
                broadcastError();
                loadingFileName = "";
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads that finished under a cache other than
     * the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED fires the completion intent when autoplay was set and broadcasts DOWNLOADED
            // whether or not the key is pending; only a pending key also releases its foreground
            // count.
            if ("com.welletec.devocionales.cristianos.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.PATH");
                boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if (autoPlay) {
                    PendingIntent onCompletion = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (onCompletion != null) {
                        try {
                            onCompletion.send();
                        } catch (final PendingIntent.CanceledException pie) {
                        }
                    }
                }
                // The count is released only for a pending key, so a reply for a download started
                // by an earlier instance does not lower this instance's count.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.welletec.devocionales.cristianos.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel releases a pending key's foreground count and sends no broadcast; a key
                // that is not pending is ignored.
                final String key = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.KEY");
                if (key == null || key.length() <= 0 || !isPending(key)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.welletec.devocionales.cristianos.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Handled the same way as CANCELLED: no status change and no broadcast, only the
                // pending cleanup.
                final String key = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.KEY");
                if (key == null || key.length() <= 0 || !isPending(key)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * False when nothing is pending or the key is null.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null
                && pendingDownloads.contains(key);
    }

}
