/*
 * Tracks, per episode uri, the downloaded file's name, whether it is complete, and its playback
 * status and progress, and persists all of this as private JSON. Every access to the item map
 * takes this map's monitor. Listener callbacks for status changes and file deletions run after the
 * lock is released, so a listener can call back into the map. setDownloaded is the only public
 * path that deletes files: it runs trim, which evicts the oldest other downloads until the bytes
 * on disk fit maxBytes, and reports each eviction once the lock is gone.
 */
package com.welletec.devocionales.cristianos;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A thread-safe map from episode uri to CacheItem. Downloaded files are kept within sizeMb MB
 * (the oldest downloads are deleted first). The map is stored as JSON in a private file:
 * {"items":[{"key","fileName","downloaded","status","progress","downloadedTime"}, ...]}.
 */
public class AudioCacheMap {
    /**
     * A shared map of size 0: marking a download on it evicts every other downloaded entry,
     * because any non-empty total exceeds 0 bytes.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are read once into a local before each call, so a concurrent reassignment
     * can't null one between the check and the call.
     */
    public volatile CacheStatusSource.StatusListener statusListener;
    public volatile FileDeletionListener deletionListener;
    private final long maxBytes;
    /**
     * Guarded by this. The items are mutable, so getItem and merge hand out or take copies.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public interface FileDeletionListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public AudioCacheMap(int sizeMb, FileDeletionListener l) {
        // The product is computed in long, so large sizes don't overflow int: 4096 MB gives
        // 4294967296 bytes.
        maxBytes = sizeMb * 1024L * 1024L;
        deletionListener = l;
    }

    /** Adds the other map's entries this one lacks; a downloaded entry wins over one that is not. */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock before this map's lock is taken, so the two
        // monitors are never held together.
        Map<String, CacheItem> theirs = new HashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                theirs.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                // Example: if theirs is downloaded and mine is not, theirs replaces mine. If both
                // are downloaded, mine is kept even if theirs is newer.
                if (mine == null || (e.getValue().downloaded && !mine.downloaded)) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        // -1 marks an unknown key, distinct from a stored progress of 0.
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        // obtain creates a missing entry, so setting progress on an unknown key adds it.
        obtain(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        // The progress and the status are set under two separate lock holds, so another thread can
        // see the new progress before the new status.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            // An unchanged status returns early, so listeners hear only real changes.
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * Marking a file downloaded may delete the oldest other downloads to keep within the size.
     */
    public void setDownloaded(String key, boolean on) {
        // Evictions are collected under the lock and reported after it, so no listener runs while
        // the map is held.
        List<Eviction> evicted = new ArrayList<Eviction>();
        synchronized (this) {
            CacheItem item = obtain(key);
            item.downloaded = on;
            item.downloadedTime = on ? System.currentTimeMillis() : 0;
            if (on) {
                // Only turning a download on can trim. Passing key as keep protects the file just
                // marked.
                trim(key, evicted);
            }
        }
        for (Eviction e : evicted) {
            if (e.statusChanged) {
                notifyStatus(e.key, CacheItem.CacheStatus.NONE);
            }
            FileDeletionListener l = deletionListener;
            if (l != null) {
                l.onFileDeleted(e.key, e.path, e.deleted);
            }
        }
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        // Unlike contains, this also requires a non-empty file name.
        return item != null && item.downloaded && item.fileName != null && item.fileName.length() > 0;
    }

    /** True when the item has a downloaded file. */
    public synchronized boolean contains(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /** A copy of the item, CacheItem.empty() when absent. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? pathOf(getFolder(), item) : "";
    }

    public String getTempPath(String key) {
        String path = getFilePath(key);
        // The .part file sits beside the final file. A key with no path gets an empty result.
        return path.length() > 0 ? path + ".part" : "";
    }

    /** The app's external podcasts folder. */
    public String getFolder() {
        Context app = NetworkUtils.appContext();
        // getExternalFilesDir returns null when external storage is unavailable. In that case, or
        // with no app context, the public podcasts directory is used.
        File dir = app != null ? app.getExternalFilesDir(Environment.DIRECTORY_PODCASTS) : null;
        if (dir == null) {
            dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PODCASTS);
        }
        return dir.getPath();
    }

    /** A stable, file-system-safe name: the SHA-1 of the uri plus the uri's extension. */
    public String createFileName(String uri) {
        // The query and fragment are stripped, then only the last path segment is searched for an
        // extension.
        String name = uri.replaceFirst("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 ? name.substring(dot).toLowerCase(Locale.US) : "";
        // Example: ".../ep1.MP3?x=1" gives ".mp3". A segment like "ep.mp3-final", or an extension
        // longer than five characters, gives none.
        if (!ext.matches("\\.[a-z0-9]{1,5}")) {
            ext = "";
        }
        try {
            // The digest covers the full uri including its query, so the same path with different
            // queries gets different names.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8));
            // BigInteger with signum 1 stays positive whatever the first byte is, and %040x pads
            // the 160-bit value to 40 hex digits.
            return String.format("%040x", new BigInteger(1, digest)) + ext;
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public synchronized void setFileName(String key, String name) {
        obtain(key).fileName = name;
    }

    /** Writes the map as JSON to the private file fileName. */
    public void save(Context c, String fileName) throws IOException {
        JSONObject json = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            // Only building the JSON holds the lock. The file write below runs after release, so
            // other threads don't wait on I/O.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    list.put(new JSONObject().put("key", e.getKey()).put("fileName", item.fileName)
                            .put("downloaded", item.downloaded).put("status", item.status.name())
                            .put("progress", item.progress).put("downloadedTime", item.downloadedTime));
                }
            }
            json.put("items", list);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces the whole file on each save.
        OutputStream out = c.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /** Adds the entries of the private file fileName; FileNotFoundException when it is missing. */
    public void load(Context c, String fileName) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = c.openFileInput(fileName);
        try {
            byte[] b = new byte[8192];
            // The whole file is read into memory before it is parsed.
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
        } finally {
            in.close();
        }
        try {
            // Entries are parsed outside the lock into a separate map. If any entry is bad,
            // nothing at all is added.
            JSONArray list = new JSONObject(buf.toString("UTF-8")).getJSONArray("items");
            Map<String, CacheItem> loaded = new HashMap<String, CacheItem>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = o.optString("fileName", "");
                item.downloaded = o.optBoolean("downloaded");
                // A missing status becomes NONE. An unknown name throws IllegalArgumentException,
                // which is rethrown below as IOException.
                item.status = CacheItem.CacheStatus.valueOf(o.optString("status", "NONE"));
                item.progress = o.optInt("progress", -1);
                item.downloadedTime = o.optLong("downloadedTime");
                // key is required (getString throws without it). If a key appears twice in the
                // file, the later entry wins.
                loaded.put(o.getString("key"), item);
            }
            synchronized (this) {
                // Loaded entries overwrite existing ones with the same key, and all other existing
                // entries are kept.
                items.putAll(loaded);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Callers must hold this map's lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static String pathOf(String folder, CacheItem item) {
        return item.fileName == null || item.fileName.length() <= 0
                ? "" : new File(folder, item.fileName).getPath();
    }

    private void notifyStatus(String key, CacheItem.CacheStatus status) {
        CacheStatusSource.StatusListener l = statusListener;
        if (l != null) {
            l.onStatusChanged(key, status);
        }
    }

    /** Deletes the oldest downloads other than keep until the downloaded files fit. */
    private void trim(String keep, List<Eviction> out) {
        // Runs under setDownloaded's lock. Sizes come from disk, so a downloaded entry whose file
        // is gone, or that has no file name, counts as 0 bytes.
        String folder = getFolder();
        long total = 0;
        for (CacheItem item : items.values()) {
            if (item.downloaded) {
                total += new File(pathOf(folder, item)).length();
            }
        }
        // Each pass scans every entry for the oldest downloaded one other than keep.
        while (total > maxBytes) {
            String oldestKey = null;
            CacheItem oldest = null;
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                if (item.downloaded && !e.getKey().equals(keep)
                        && (oldest == null || item.downloadedTime < oldest.downloadedTime)) {
                    oldestKey = e.getKey();
                    oldest = item;
                }
            }
            // When only keep is left, trimming stops even if still over the limit, so a single
            // file larger than maxBytes is kept.
            if (oldest == null) {
                return;
            }
            Eviction ev = new Eviction();
            ev.key = oldestKey;
            ev.path = pathOf(folder, oldest);
            File file = new File(ev.path);
            // The size is subtracted before deleting, because a deleted file reports length 0.
            total -= file.length();
            // A file that is already gone counts as deleted.
            ev.deleted = file.delete() || !file.exists();
            // Records whether listeners need a NONE notification for this entry.
            ev.statusChanged = oldest.status != CacheItem.CacheStatus.NONE;
            oldest.downloaded = false;
            oldest.downloadedTime = 0;
            oldest.status = CacheItem.CacheStatus.NONE;
            out.add(ev);
        }
    }

    /**
     * A snapshot of one eviction, which setDownloaded reports after releasing the lock.
     */
    private static final class Eviction {
        String key, path;
        boolean deleted, statusChanged;
    }
}
