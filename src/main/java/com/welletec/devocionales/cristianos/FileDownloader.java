/*
 * Downloads files in an IntentService and keeps a uri-keyed map of pending requests that is shared
 * by the main thread and the worker. onStartCommand records each request or cancel on the main
 * thread before the intent reaches the worker queue, and onHandleIntent runs a request only if its
 * entry is still in the map. download streams the response into a temporary file, checks the
 * status, content type and length, then renames the file into place. Every outcome is a broadcast
 * built by result, so receivers can match it to the request they sent.
 */
package com.welletec.devocionales.cristianos;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH one request at a time, writing TO_PATH.part and renaming it when
 * whole. Reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR as local broadcasts that
 * carry the request's uri, path, cache file name and autoplay extras back.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.welletec.devocionales.cristianos.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.welletec.devocionales.cristianos.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.welletec.devocionales.cristianos.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    private static final int PROGRESS_BYTES_STEP = 64 * 1024;
    private static final long PROGRESS_MS_STEP = 250;

    /** Requests waiting for the worker, by uri. */
    private final Map<String, Intent> queued = new HashMap<String, Intent>();
    /** The uri the worker is downloading (null between requests), and whether it was cancelled. */
    private String running;
    /**
     * volatile because the worker reads the flag on every chunk without holding the lock, while
     * onStartCommand sets it on the main thread.
     */
    private volatile boolean cancelRunning;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a CANCEL also reaches a request still queued behind a
        // running one: that request ends here at once and the worker skips it. The CANCEL intent
        // itself passes through the queue as a no-op.
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        Intent cancelled = null;
        // The map and running are touched by both threads, so every read and write of them happens
        // under this lock.
        synchronized (queued) {
            if (!ACTION_CANCEL.equals(intent.getAction())) {
                // A second request for the same uri replaces the map entry, but the worker still
                // receives both intents; the first pass removes the entry and downloads with its
                // own intent's extras, and the second pass finds nothing and returns.
                queued.put(uri, intent);
            } else if (uri != null && uri.equals(running)) {
                cancelRunning = true;
            } else {
                cancelled = queued.remove(uri);
            }
        }
        if (cancelled != null) {
            send(cancelled, "CANCELLED");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        synchronized (queued) {
            // No entry means this request was cancelled while waiting, or another intent for the
            // same uri already took it.
            if (queued.remove(uri) == null) {
                return;
            }
            running = uri;
            // Clears any flag left by an earlier cancel so it cannot stop this download.
            cancelRunning = false;
        }
        try {
            download(intent);
        } finally {
            synchronized (queued) {
                // Cleared in finally so a later CANCEL for this uri no longer sets the flag; it
                // goes to the map branch instead, finds nothing and sends no broadcast.
                running = null;
            }
        }
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA_FROM_URI);
        send(request, "DOWNLOADING");
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        File target = new File(toPath);
        // Without the OVERWRITE extra, an existing target file counts as a completed download and
        // no connection is made.
        if (!request.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && target.exists()) {
            send(request, "DOWNLOADED");
            return;
        }
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(true);
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                sendError(request, "HTTP " + code);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String refused : unacceptable) {
                    // Matching is by prefix on the lower-cased type, so a refused entry "text/"
                    // rejects "text/html; charset=utf-8".
                    if (type.toLowerCase(Locale.US).startsWith(refused)) {
                        sendError(request, "Unacceptable content type " + type);
                        return;
                    }
                }
            }
            // -1 when the server sends no length; the final length check is then skipped.
            long total = connection.getContentLengthLong();
            part.getParentFile().mkdirs();
            long bytes = 0;
            long sentBytes = 0;
            long sentTime = System.currentTimeMillis();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // The flag is checked once per chunk read, so a cancel takes effect at the
                    // next read, and one that arrives after the last read no longer stops the
                    // download.
                    if (cancelRunning) {
                        out.close();
                        part.delete();
                        send(request, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    // A progress broadcast goes out after 64 KiB more or 250 ms since the last
                    // one; with 8192-byte reads on a fast link that is every 8 chunks.
                    if (bytes - sentBytes >= PROGRESS_BYTES_STEP || now - sentTime >= PROGRESS_MS_STEP) {
                        sendProgress(request, bytes, total);
                        sentBytes = bytes;
                        sentTime = now;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Always sends the final count, since the throttle may have held back the last chunks.
            sendProgress(request, bytes, total);
            // A body cut short, say 600000 of 1000000 bytes, becomes an IOException, so the part
            // file is deleted and ERROR is sent.
            if (total >= 0 && bytes != total) {
                throw new IOException("Connection closed after " + bytes + " of " + total + " bytes");
            }
            // The existing target is deleted first because File.renameTo onto an existing file is
            // platform-dependent.
            if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                throw new IOException("Unable to rename " + part + " to " + target);
            }
            send(request, "DOWNLOADED");
        } catch (IOException e) {
            part.delete();
            sendError(request, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(Intent request, long bytes, long total) {
        Intent intent = result(request, "PROGRESS");
        intent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", bytes);
        intent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = result(request, "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void send(Intent request, String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, what));
    }

    /**
     * Copies the identifying extras of the request onto every broadcast, and adds the autoplay
     * PendingIntent only when the request carried one.
     */
    private static Intent result(Intent request, String what) {
        Intent intent = new Intent(BROADCAST_PREFIX + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoPlayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoPlayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        }
        return intent;
    }
}
