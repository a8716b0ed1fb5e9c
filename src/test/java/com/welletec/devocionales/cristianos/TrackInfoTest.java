/*
 * Checks the list screen's track info action. Selecting a context item with group 6 and the row
 * index as its id shows progress dialog 3 while a loader gathers the track's details, then removes
 * it and shows info dialog 2, whose sections stay hidden when they have no text. Tags come from
 * ShadowMediaMetadataRetriever entries keyed by data source, and live stream status comes from a
 * local HTTP server. StreamLoader and TrackUrlLoader are also run directly, to check that they
 * return empty results on failure.
 */
package com.welletec.devocionales.cristianos;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The list screen's track info: context item group 6, progress dialog 3, info dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private DeviceHost device;
    /**
     * Created only by the live stream test, which is why tearDown checks for null before stopping
     * it.
     */
    private HttpServer server;
    private Podcast_1614786984_651549828a activity;

    @Before
    public void setUp() throws Exception {
        device = new DeviceHost();
        activity = Robolectric.buildActivity(Podcast_1614786984_651549828a.class).setup().get();
        // the playlist manager expands the episodes on its own thread, which may outlast a settle
        device.waitFor(() -> {
            RecyclerView.Adapter<?> rows = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
            // Three rows means the playlist holds its three episodes, so row indexes 0 to 2 are
            // valid, and an item appended later becomes index 3.
            return rows != null && rows.getItemCount() == 3;
        });
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        device.close();
    }

    /**
     * Group 6 marks the track info action and the item id picks the row. The assertion requires
     * the screen to report the item as handled.
     */
    private void selectTrackInfo(int index) {
        RoboMenuItem item = new RoboMenuItem();
        item.setGroupId(6);
        item.setItemId(index);
        assertTrue(activity.onContextItemSelected(item));
    }

    /**
     * The progress dialog is shown first and is also the latest dialog, so the wait skips it and
     * returns only a non-progress dialog that is showing.
     */
    private Dialog waitForInfoDialog() {
        device.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns null for a hidden section and requires its text view to be GONE as well, otherwise
     * it returns the text shown.
     */
    private static String section(Dialog dialog, int headingId, int textId) {
        if (dialog.findViewById(headingId).getVisibility() != View.VISIBLE) {
            assertEquals(View.GONE, dialog.findViewById(textId).getVisibility());
            return null;
        }
        return ((TextView) dialog.findViewById(textId)).getText().toString();
    }

    @Test
    public void remoteEpisodeShowsItsTagsAndOnlySectionsWithText() {
        // the device's decoder knows these tags of episode 2 (no year)
        DataSource source = DataSource.toDataSource("http://localhost:8765/episodes/2.wav", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Pastor Juan");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Salmos");

        // Index 1 is the second row, the one playing episode 2.
        selectTrackInfo(1);
        // Dialog 3 is already there right after selection, before the loader has finished.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        Dialog info = waitForInfoDialog();

        assertNull(shadowOf(activity).getDialogById(3)); // removed (Robolectric's removeDialog does not dismiss)
        assertEquals("Daily Psalm", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Pastor Juan", section(info, R.id.artist_heading, R.id.artist_text));
        assertEquals("Salmos", section(info, R.id.album_heading, R.id.album_text));
        // No year tag was added, so the year section stays hidden, and a non-live track shows no
        // status section.
        assertNull(section(info, R.id.year_heading, R.id.year_text));
        assertNull(section(info, R.id.shoutcast_heading, R.id.shoutcast_text));
        assertEquals("A reading from the Psalms.", section(info, R.id.description_heading, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoader() {
        List<Runnable> held = new ArrayList<>();
        // Queued tasks are held here instead of run, so the dialog is cancelled before the
        // loader's background work starts.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            selectTrackInfo(0);
            TrackInfoTask<?, ?> task = ReflectionHelpers.getField(activity, "trackInfoTask");
            ShadowDialog.getLatestDialog().cancel();
            // Idling runs the cancel callbacks on the main thread, and the task must be cancelled
            // by then.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(task.isCancelled());
            // Running the held work now lets the cancelled task finish. The finally block then
            // restores the default executor for later tests.
            for (Runnable r : held) {
                r.run();
            }
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        device.settle();
        // The progress dialog is removed and no info dialog is ever created.
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void liveStreamShowsItsServerStatusOrNothingWhenItHasNone() throws Exception {
        // A one-element array lets the handler read a page the test changes later. From the
        // assertions below, the fields map to 12 listeners, 1 shown as Online, 40 peak, 100 max, 9
        // unique and 128 kbps, and the rest after the sixth comma, "Hymn, live", becomes the song
        // title.
        String[] page = {"<html><body>12,1,40,100,9,128,Hymn, live</body></html>"};
        // Port 0 binds any free loopback port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The stream uri's path is /live, yet only /7.html is served, so the status must be
        // fetched from /7.html on the stream's host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        AudioItem.Builder live = new AudioItem.Builder();
        live.uri = uri;
        live.title = "Radio";
        live.type = AudioItem.Type.LIVE_STREAM;
        ((Playlist) ReflectionHelpers.getField(activity, "playlist")).items.add(live.build());
        selectTrackInfo(3);
        Dialog info = waitForInfoDialog();

        String nl = System.lineSeparator();
        assertEquals("Radio" + nl + nl + "Hymn, live", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", section(info, R.id.shoutcast_heading, R.id.shoutcast_text));

        // a malformed status page, a server without one (404) and a dead port give empty()
        page[0] = "<html><body>12,1,x</body></html>";
        ShoutcastInfo[] result = new ShoutcastInfo[1];
        // The same server now returns the malformed page, PodcastHost returns 404 for /7.html, and
        // nothing listens on port 1.
        for (String stream : new String[]{uri, "http://localhost:8765/live", "http://127.0.0.1:1/live"}) {
            // Resetting the result keeps the wait from passing on the previous stream's result.
            result[0] = null;
            new StreamLoader(found -> result[0] = found).execute(stream);
            device.waitFor(() -> result[0] != null);
            // assertSame requires empty() to return one shared instance, and the stream is the
            // failure message.
            assertSame(stream, ShoutcastInfo.empty(), result[0]);
        }
    }

    @Test
    public void urlLoaderGivesEmptyStringsWhenTheSourceCantBeRead() {
        String broken = "http://localhost:8765/episodes/broken.wav";
        // With this exception set, the retriever fails for the broken URL, and the loader still
        // reports empty album, artist and year, which join to "||".
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        List<String> results = new ArrayList<>();
        new TrackUrlLoader((album, artist, year) -> results.add(album + "|" + artist + "|" + year)).execute(broken);
        device.waitFor(() -> results.size() == 1);
        assertEquals("||", results.get(0));
    }
}
