/*
 * Tests the download cache service: downloading, queuing, cancelling, deleting, error handling,
 * restoring its saved map after a restart and keeping within a size limit. Tests drive it from the
 * list's context menu, the episode screen's options and direct calls. Each test builds a fresh
 * DeviceHost, whose local podcast host serves the episodes unless serve takes its port with a
 * faulty host. The receiver registered in setUp records downloader, cache and updater broadcasts
 * in heard, which actions and heard(action, uri) read. Unlike the player test, pick here does not
 * settle, so tests wait with device.waitFor on the cache's state before asserting.
 */
package com.welletec.devocionales.cristianos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The download cache's jobs, tried from the list's context menu and the episode screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * EP2 and EP3 replace the only '1' in EP1's uri, giving episodes/2.wav and 3.wav; CACHE is the
     * file the list's cache map is saved to.
     */
    private static final String EP1 = "http://localhost:8765/episodes/1.wav", EP2 = EP1.replace('1', '2'),
            EP3 = EP1.replace('1', '3'), CACHE = "Podcast_1614786984_651549828a_cache.dat";
    /**
     * FD prefixes the downloader's broadcasts and X every extra name.
     */
    private static final String P = "com.welletec.devocionales.cristianos.", FD = P + "FileDownloader.broadcast.",
            X = P + "extra.";
    /**
     * Size each served episode is expected to have; the faulty host also declares it as
     * Content-Length.
     */
    private static final int WAV_BYTES = 48044;
    private DeviceHost device;
    private ActivityController<Podcast_1614786984_651549828a> screen;
    private Podcast_1614786984_651549828a list;
    private AudioCacheService cache;
    /**
     * The faulty host's socket, closed in tearDown or between modes.
     */
    private ServerSocket server;
    /**
     * Accept header of the last request, written by the faulty host's thread and read by the test,
     * hence volatile.
     */
    private volatile String accept;
    private final List<Intent> heard = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        device = new DeviceHost();
        // The cache's DELETED, every downloader broadcast and the updater's SAVED are recorded.
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.DELETED");
        for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(FD + a);
        }
        filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
        // Without the default category here, a broadcast carrying it would not match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(device.app).unregisterReceiver(recorder);
        // Null unless the test called serve.
        if (server != null) {
            server.close();
        }
        device.close();
    }

    @Test
    public void downloadFromListFollowsRowAndForeground() {
        open();
        // Group 12 on row 0 queues a download of episode 1; its status is QUEUED before any
        // service intent is delivered.
        assertTrue(pick(0, 12));
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getStatus(EP1));
        // Only the looper idles here: settle would also deliver started service intents and could
        // let the download move past Queued before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Queued", rowLabel(0));
        // Downloading keeps the cache service in the foreground until the job ends.
        assertFalse(shadowOf(cache).isForegroundStopped());
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        device.waitFor(() -> cache.getStatus(EP1) == CacheItem.CacheStatus.DOWNLOADED);
        device.settle();
        // Repeated progress broadcasts fold into one, so the order reads start, progress, end.
        assertEquals("[DOWNLOADING, PROGRESS, DOWNLOADED]", actions(EP1).toString());
        Intent progress = heard(FD + "PROGRESS", EP1);
        // The last progress reports the whole file, so progress and total bytes both equal
        // WAV_BYTES.
        assertEquals(WAV_BYTES, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(WAV_BYTES, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        String path = cache.getFilePath(EP1);
        assertEquals(path, heard(FD + "DOWNLOADED", EP1).getStringExtra(X + "TO_PATH"));
        assertEquals(WAV_BYTES, new File(path).length());
        // No part file is left beside the finished one.
        assertFalse(new File(path + ".part").exists());
        assertTrue(cache.isCached(EP1));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals("Downloaded", rowLabel(0));
        // A downloaded row offers no group 12 entry.
        assertFalse(pick(0, 12));

        // the episode screen shows it too, and its menu downloads another episode
        assertEquals("Downloaded", statusText(episode(0)));
        Podcast_1614786984_651549828a_Episode episode = episode(1);
        // The episode screen's own download action, on the second episode.
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        device.waitFor(() -> cache.isCached(EP2));
        device.settle();
        assertEquals("Downloaded", statusText(episode));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        open();
        assertTrue(pick(1, 11));
        device.waitFor(() -> device.service(AudioService.class).isPlaying());
        AudioService player = device.service(AudioService.class);
        assertNotNull(heard(FD + "DOWNLOADED", EP2).getParcelableExtra(X + "AUTOPLAY_INTENT"));
        assertEquals(EP2, player.getCurrentItem().uri);
        assertTrue(cache.isCached(EP2));
        assertTrue(player.isPlayingCached());
    }

    @Test
    public void cancelRunningAndQueuedDownloads() throws Exception {
        // With the slow host, 49 chunks at 500 ms each take about 24.5 s, beyond waitFor's 20 s
        // limit, so the download is still running when it is cancelled.
        serve("slow");
        open();
        assertTrue(pick(0, 12));
        String part = cache.getTempPath(EP1);
        // the first PROGRESS comes after 64 KB or 250 ms: wait for it, or the cancel may come first
        device.waitFor(() -> cache.getStatus(EP1) == CacheItem.CacheStatus.DOWNLOADING && new File(part).length() > 0
                && actions(EP1).contains("PROGRESS"));
        // The downloader asks for audio only.
        assertEquals("audio/*", accept);

        // queued behind it: cancelled from the episode screen before the downloader takes it
        Podcast_1614786984_651549828a_Episode episode = episode(1);
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        // The downloader is busy with episode 1, so episode 2 waits in the queue.
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getStatus(EP2));
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.cancel_download));
        device.waitFor(() -> cache.getStatus(EP2) == CacheItem.CacheStatus.CANCELLED);
        assertEquals("Cancelled", statusText(episode));

        // running: cancelled from the list
        assertTrue(pick(0, 13));
        device.waitFor(() -> cache.getStatus(EP1) == CacheItem.CacheStatus.CANCELLED);
        device.settle();
        // The running download broadcasts its start and progress before CANCELLED; the queued one
        // broadcasts only CANCELLED.
        assertEquals("[DOWNLOADING, PROGRESS, CANCELLED]", actions(EP1).toString());
        assertEquals("[CANCELLED]", actions(EP2).toString());
        // Neither a part file nor a finished file is left for either episode.
        for (String uri : new String[] {EP1, EP2}) {
            assertFalse(new File(cache.getTempPath(uri)).exists() || new File(cache.getFilePath(uri)).exists());
            assertFalse(cache.isCached(uri));
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadErrorsAndNoNetwork() throws Exception {
        // Each faulty mode gets a fresh list screen and host: nothing found, a web page instead of
        // audio, and a transfer cut off after 25000 of the 48044 declared bytes.
        for (String mode : new String[] {"404", "html", "broken"}) {
            serve(mode);
            open();
            // Resets episode 1's status from the previous mode's ERROR, so each mode starts from
            // NONE.
            cache.setStatus(EP1, CacheItem.CacheStatus.NONE);
            assertTrue(pick(0, 12));
            device.waitFor(() -> cache.getStatus(EP1) == CacheItem.CacheStatus.ERROR);
            String message = heard(FD + "ERROR", EP1).getStringExtra(X + "ERROR_MESSAGE");
            assertTrue(mode + ": " + message, message != null && !message.isEmpty());
            // The same message is shown as a toast.
            assertEquals(mode, message, ShadowToast.getTextOfLatestToast());
            assertFalse(mode, new File(cache.getTempPath(EP1)).exists() || new File(cache.getFilePath(EP1)).exists());
            assertFalse(mode, cache.isCached(EP1));
            // The screen and faulty host end before the next mode opens its own.
            screen.pause().stop().destroy();
            server.close();
        }
        open();
        // With no active network, download refuses at once and returns false, and the menu entry
        // leaves the status at NONE and broadcasts nothing.
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        heard.clear();
        assertFalse(cache.download(EP2, false));
        assertTrue(pick(1, 12));
        device.settle();
        assertEquals(CacheItem.CacheStatus.NONE, cache.getStatus(EP2));
        assertTrue(heard.isEmpty());
        // No job started, so the service stays out of the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteFromListAndEpisodeScreen() {
        open();
        // Both downloads go to the same queue; the wait below covers both.
        pick(0, 12);
        pick(1, 12);
        device.waitFor(() -> cache.isCached(EP1) && cache.isCached(EP2));
        String path1 = cache.getFilePath(EP1), path2 = cache.getFilePath(EP2);
        // Group 19 deletes; the DELETED broadcast carries the removed file's path.
        assertTrue(pick(0, 19));
        device.waitFor(() -> !cache.isCached(EP1));
        assertFalse(new File(path1).exists());
        assertEquals(path1, heard(P + "AudioCache.broadcast.DELETED", EP1).getStringExtra(X + "TO_PATH"));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        Podcast_1614786984_651549828a_Episode episode = episode(1);
        // a downloaded file is deleted with no network too
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        device.waitFor(() -> !cache.isCached(EP2));
        assertFalse(new File(path2).exists());
        assertEquals("Deleted", statusText(episode));
        // Both rows offer the download entry again.
        assertTrue(pick(0, 12) && pick(1, 12));
    }

    @Test
    public void cacheSurvivesRestartWithMergedSharedCacheAndPositions() throws Exception {
        // an older version's shared cache holds episode 3, downloaded and played up to 1.2 s
        AudioCacheMap shared = new AudioCacheMap(1, null);
        // A real WAV file in the shared map's folder, under the name the map creates for EP3.
        File file3 = new File(shared.getFolder(), shared.createFileName(EP3));
        file3.getParentFile().mkdirs();
        Files.write(file3.toPath(), PodcastHost.wav(440));
        shared.setFileName(EP3, file3.getName());
        shared.setDownloaded(EP3, true);
        shared.setProgress(EP3, 1200);
        shared.save(device.app, "audio_cache.dat");
        // Opening the list merges the shared cache: episode 3 becomes cached, episode 1 has no
        // stored position (-1), the shared file is gone and a preference flags it as not found.
        open();
        assertTrue(cache.isCached(EP3));
        assertEquals(-1, cache.getProgress(EP1));
        assertFalse(device.app.getFileStreamPath("audio_cache.dat").exists());
        assertTrue(device.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_audio_cache.dat", false));
        // play resumes from the stored position, from the file; rewind clears it
        assertTrue(pick(2, 15));
        device.waitFor(() -> device.service(AudioService.class).isPlaying());
        AudioService player = device.service(AudioService.class);
        assertTrue(player.isPlayingCached());
        assertTrue(player.getCurrentPosition() >= 1200);
        // Rewinding clears the stored position to 0; the stop and a download of episode 1 follow,
        // so both episodes are cached before the restart.
        assertTrue(pick(2, 18));
        assertEquals(0, cache.getProgress(EP3));
        pick(2, 17);
        pick(0, 12);
        device.waitFor(() -> cache.isCached(EP1));

        // the app and its services end, the process with them
        screen.pause().stop().destroy();
        device.destroy(AudioCacheService.class);
        device.destroy(AudioService.class);
        device.settle();
        AudioCacheService.registerCacheMap(CACHE, null);
        // Kept to prove the reopened list gets a new service instance.
        AudioCacheService before = cache;
        open();
        assertNotSame(before, cache);
        // Both downloads and the cleared position survive the restart, and episode 1 then plays
        // from its file.
        assertTrue(cache.isCached(EP1) && cache.isCached(EP3));
        assertEquals(0, cache.getProgress(EP3));
        assertEquals("Downloaded", rowLabel(0));
        assertTrue(pick(0, 15));
        device.waitFor(() -> device.service(AudioService.class).isPlaying());
        assertTrue(device.service(AudioService.class).isPlayingCached());
        assertEquals(EP1, device.service(AudioService.class).getCurrentItem().uri);
    }

    @Test
    public void downloadEndingAfterCacheSwitchIsRecordedInItsOwnFile() throws Exception {
        open();
        // true means the download was accepted; the switch then makes another file the current
        // cache while it runs.
        assertTrue(cache.download(EP2, false));
        cache.switchCache("other_cache.dat");
        // Waits until the newest broadcast is the updater's SAVED, the record of the finished
        // download.
        device.waitFor(() -> !heard.isEmpty() && heard.get(heard.size() - 1).getAction().endsWith("Updater.broadcast.SAVED"));
        Intent saved = heard.get(heard.size() - 1);
        assertEquals(EP2, saved.getStringExtra(X + "KEY"));
        assertEquals(EP2, saved.getStringExtra(X + "FROM_URI"));
        // The download is recorded in the cache file it started under, not the one switched to, so
        // the current map lacks it.
        assertEquals(CACHE, saved.getStringExtra(X + "AUDIO_CACHE_FILENAME"));
        assertFalse(cache.isCached(EP2));
        // A second map loaded from CACHE shows what was written to that file.
        AudioCacheMap own = new AudioCacheMap(1, null);
        own.load(device.app, CACHE);
        assertTrue(own.contains(EP2));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, own.getStatus(EP2));
        assertEquals(saved.getStringExtra(X + "PATH"), own.getFilePath(EP2));
        device.settle();
        assertTrue(shadowOf(cache).isForegroundStopped());
        // a shared cache file that is missing is flagged and not asked for again
        cache.mergeCache("absent.dat");
        device.settle();
        assertTrue(device.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_absent.dat", false));
    }

    @Test
    public void aDownloadAskedForBeforeTheListOpensIsKept() {
        // A DOWNLOAD intent started with no screen open; waitFor hands it to a newly created cache
        // service.
        device.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, device.app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", EP1));
        device.waitFor(() -> device.service(AudioCacheService.class).isCached(EP1));
        open();
        assertTrue(cache.isCached(EP1));
        assertEquals("Downloaded", rowLabel(0));
    }

    @Test
    public void stopIfIdleSavesAndStopsOnlyWithoutPendingDownloads() {
        open();
        // Deleting the saved map file shows whether stopping the screen writes it again.
        File saved = device.app.getFileStreamPath(CACHE);
        pick(0, 12);
        saved.delete();
        // Stopping the screen with a download pending saves the map but leaves the service
        // running.
        screen.pause().stop();
        device.settle();
        assertTrue(saved.exists());
        assertFalse(shadowOf(cache).isStoppedBySelf());
        // Once the download is done, stopping the screen lets the service stop itself.
        screen.restart().resume();
        device.waitFor(() -> cache.isCached(EP1));
        screen.pause().stop();
        device.settle();
        assertTrue(shadowOf(cache).isStoppedBySelf());
    }

    @Test
    public void cacheKeepsWithinItsSizeDeletingTheOldest() throws Exception {
        List<String> told = new ArrayList<>();
        // The listener records each removal as its key and the deleted flag.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, deleted) -> told.add(key + " " + deleted));
        for (String key : new String[] {"a", "b", "c"}) {
            File f = new File(map.getFolder(), map.createFileName(key));
            f.getParentFile().mkdirs();
            // Three files of 400 KB each; with this map's limit the third pushes out the oldest.
            Files.write(f.toPath(), new byte[400 * 1024]);
            map.setFileName(key, f.getName());
            // Spins until the millisecond clock ticks, so each key gets a distinct download time
            // and the oldest is unambiguous.
            for (long t = System.currentTimeMillis(); t == System.currentTimeMillis(); ) {
                // distinct download times
            }
            map.setDownloaded(key, true);
        }
        // Only a is removed and its file deleted; b and c remain.
        assertEquals("[a true]", told.toString());
        assertFalse(map.contains("a") || new File(map.getFilePath("a")).exists());
        assertTrue(map.contains("b") && map.contains("c"));
    }

    /** Opens the list as a user does and lets its services, playlist and cache settle. */
    private void open() {
        // setup runs the list's lifecycle up to visible; settle then delivers the service intents
        // it started.
        screen = Robolectric.buildActivity(Podcast_1614786984_651549828a.class).setup();
        list = screen.get();
        device.settle();
        // Looked up after settle, so it is the instance that received the list's intents.
        cache = device.service(AudioCacheService.class);
    }

    private Podcast_1614786984_651549828a_Episode episode(int row) {
        // Taps the row; the episode screen is built from the intent the list recorded, since
        // Robolectric starts no activity itself.
        rows().findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        Podcast_1614786984_651549828a_Episode e =
                Robolectric.buildActivity(Podcast_1614786984_651549828a_Episode.class, next).setup().get();
        device.settle();
        return e;
    }

    private static String statusText(Podcast_1614786984_651549828a_Episode e) {
        return ((TextView) e.findViewById(R.id.status_text)).getText().toString();
    }

    /** Builds row index's context menu with the list's own code and picks its entry of group. */
    private boolean pick(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.populateContextMenu(menu, index);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Returns whether the list handled the item, with no settle, so callers wait for
                // the outcome themselves.
                return list.onContextItemSelected(item);
            }
        }
        return false;
    }

    private RecyclerView rows() {
        RecyclerView rows = list.findViewById(R.id.recycler);
        // Laid out at a fixed size so view holders exist for the rows read by position.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1600);
        return rows;
    }

    private String rowLabel(int index) {
        View row = rows().findViewHolderForAdapterPosition(index).itemView;
        return ((TextView) row.findViewById(R.id.episode_status)).getText().toString();
    }

    /** The FileDownloader broadcasts heard for uri, in order, repeats folded. */
    private List<String> actions(String uri) {
        List<String> out = new ArrayList<>();
        for (Intent i : heard) {
            // The action's last segment, e.g. PROGRESS from FD + "PROGRESS".
            String a = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
            // Only downloader broadcasts for this uri count, and a repeat of the previous action
            // is folded, so PROGRESS, PROGRESS, PROGRESS counts once.
            if (i.getAction().startsWith(FD) && uri.equals(i.getStringExtra(X + "FROM_URI"))
                    && (out.isEmpty() || !out.get(out.size() - 1).equals(a))) {
                out.add(a);
            }
        }
        return out;
    }

    /** The last broadcast of action heard for uri. */
    private Intent heard(String action, String uri) {
        Intent found = null;
        for (Intent i : heard) {
            if (action.equals(i.getAction()) && uri.equals(i.getStringExtra(X + "FROM_URI"))) {
                found = i;
            }
        }
        // Fails naming the action when none was heard for uri; of several, the last one wins.
        assertNotNull(action, found);
        return found;
    }

    /**
     * Takes the stand-in host's port with a faulty host: "slow" trickles the audio, "html" sends a
     * web page, "404" finds nothing, "broken" drops the connection halfway.
     */
    private void serve(String mode) throws Exception {
        // The local podcast host gives up the port so the faulty host can bind it on the loopback
        // address.
        device.podcastHost.stop();
        // Retries every 100 ms until the port can be bound.
        for (server = null; server == null; ) {
            try {
                server = new ServerSocket(8765, 50, InetAddress.getLoopbackAddress());
            } catch (BindException e) {
                Thread.sleep(100); // another run holds the port for now
            }
        }
        // A local copy for the thread, since server is a field that later calls reassign.
        ServerSocket socket = server;
        new Thread(() -> {
            // Serves one connection after another until tearDown or the next mode closes the
            // socket, which makes accept throw and ends the loop.
            while (!socket.isClosed()) {
                try (Socket s = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reads the request headers up to the blank line, keeping the Accept value; if
                    // the client closes first, readLine gives null and the exception that follows
                    // ends this connection.
                    for (String line; !(line = in.readLine()).isEmpty(); ) {
                        if (line.toLowerCase().startsWith("accept:")) {
                            accept = line.substring(7).trim();
                        }
                    }
                    // 404 sends an empty body; every other mode declares WAV_BYTES, and html
                    // labels it text/html.
                    boolean found = !mode.equals("404");
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.1 " + (found ? "200 OK" : "404 Not Found") + "\r\nContent-Type: "
                            + (mode.equals("html") ? "text/html" : "audio/wav") + "\r\nContent-Length: "
                            + (found ? WAV_BYTES : 0) + "\r\nConnection: close\r\n\r\n").getBytes());
                    // Zero bytes in chunks of 1000, the last one 44; broken stops once 25000 bytes
                    // are out, and slow sleeps 500 ms after each chunk.
                    for (int sent = 0; found && sent < (mode.equals("broken") ? WAV_BYTES / 2 : WAV_BYTES); sent += 1000) {
                        out.write(new byte[Math.min(1000, WAV_BYTES - sent)]);
                        out.flush();
                        Thread.sleep(mode.equals("slow") ? 500 : 0);
                    }
                } catch (Exception e) {
                    // closed, or the client went away
                }
            }
        }).start();
    }
}
