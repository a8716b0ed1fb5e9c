/*
 * Drives the episode screen under Robolectric as a user would, starting from the list activity.
 * setUp builds the list alongside a DeviceHost, and each test taps a row to get the intent the
 * list started, then builds the episode activity from that intent with the list paused and stopped
 * around it. The audio and cache services are read through device.service. device.settle,
 * device.waitFor and idle move the main looper and background work forward before assertions read
 * texts, visibilities and toolbar menu items. Some tests swap the HTTP host's handler to slow down
 * or fail the episode downloads.
 */
package com.welletec.devocionales.cristianos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The episode screen, reached by tapping a row of the list, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    /**
     * Episode 1's address as the cache keys it; row 0 of the list points to it, as the share text
     * and the cache checks after open(0) show.
     */
    private static final String URI1 = "http://localhost:8765/episodes/1.wav";
    /**
     * Shared by every helper for service access and for settle/waitFor; closed in tearDown.
     */
    private DeviceHost device;
    /**
     * Lives for the whole test; it is recreated only when a test simulates a process restart.
     */
    private ActivityController<Podcast_1614786984_651549828a> list;
    /**
     * Replaced by each call to show, so it always refers to the most recently opened episode
     * screen.
     */
    private ActivityController<Podcast_1614786984_651549828a_Episode> episode;

    @Before
    public void setUp() throws Exception {
        // Made before the list is built, and settle afterwards lets the list's startup work finish
        // before a test taps a row.
        device = new DeviceHost();
        list = Robolectric.buildActivity(Podcast_1614786984_651549828a.class).setup();
        device.settle();
    }

    @After
    public void tearDown() {
        // Runs after failing tests too, so the host and the services never leak into the next
        // test.
        device.close();
    }

    /** Taps a row of the list and returns the intent it started. */
    private Intent tap(int row) {
        // RecyclerView creates view holders only during layout, so without measure and layout
        // findViewHolderForAdapterPosition would return null.
        RecyclerView rv = list.get().findViewById(R.id.recycler);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1600);
        rv.findViewHolderForAdapterPosition(row).itemView.performClick();
        device.settle();
        // The shadow only records the intent; nothing is launched, so the caller must build the
        // episode activity from it, as show does.
        return shadowOf(list.get()).getNextStartedActivity();
    }

    private Podcast_1614786984_651549828a_Episode show(Intent intent) {
        // The order follows Android's: the list pauses, the episode screen is created and resumed,
        // and only then does the list stop. returnToList does the same in reverse.
        list.pause();
        episode = Robolectric.buildActivity(Podcast_1614786984_651549828a_Episode.class, intent).setup();
        list.stop();
        device.settle();
        return episode.get();
    }

    private Podcast_1614786984_651549828a_Episode open(int row) {
        return show(tap(row));
    }

    /** Back on the list after the episode screen finished. */
    private void returnToList() {
        // Precondition: the screen has already called finish, through Up, back or a menu item.
        assertTrue(episode.get().isFinishing());
        episode.pause();
        // The list restarts and resumes before the episode screen is destroyed, matching what
        // Android does when a finishing activity is on top.
        list.restart().resume();
        episode.stop().destroy();
        device.settle();
    }

    private AudioService audio() {
        return device.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return device.service(AudioCacheService.class);
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a TextView.
     */
    private static String text(Podcast_1614786984_651549828a_Episode e, int id) {
        return ((TextView) e.findViewById(id)).getText().toString();
    }

    private static int visibility(Podcast_1614786984_651549828a_Episode e, int id) {
        return e.findViewById(id).getVisibility();
    }

    /**
     * Reads the toolbar menu, so it reflects only what the screen has set on its items; a missing
     * item id gives a NullPointerException.
     */
    private static boolean shown(Podcast_1614786984_651549828a_Episode e, int itemId) {
        return ((Toolbar) e.findViewById(R.id.toolbar)).getMenu().findItem(itemId).isVisible();
    }

    private void click(Podcast_1614786984_651549828a_Episode e, int viewId) {
        // settle afterwards lets work posted by the click run before the caller asserts anything.
        e.findViewById(viewId).performClick();
        device.settle();
    }

    private void menu(Podcast_1614786984_651549828a_Episode e, int itemId) {
        shadowOf(e).clickMenuItem(itemId);
        device.settle();
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward, running every delayed post due within that
        // time, such as position updates and the blinking of the time label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Long-presses a control and returns the ids of its context menu. */
    private static List<Integer> contextMenu(View control) {
        // performLongClick is true only if a listener consumed it; the screen then shows its
        // context menu as an AlertDialog, whose list adapter holds the MenuItems.
        assertTrue(control.performLongClick());
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            // For example, the play button of a fresh screen gives [11, 12, 14].
            ids.add(((MenuItem) items.getItem(i)).getItemId());
        }
        return ids;
    }

    private void pick(View control, int itemId) {
        // Opens the menu afresh, so the latest dialog is the one clicked; the click uses the list
        // position, not the item id.
        int at = contextMenu(control).indexOf(itemId);
        assertTrue("no context item " + itemId, at >= 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(at);
        device.settle();
    }

    private static void drag(SeekBar bar, int ms) {
        // setProgress alone reports fromUser as false, so the listener is called again with true
        // to make the screen treat the change as the user's drag.
        bar.setProgress(ms);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
    }

    /** The host sends the episodes slowly, 4 KB every 100 ms, without a length unless sized. */
    private void slowHost(final boolean sized) {
        // Reads the private server field by reflection; replacing the "/" context changes the
        // handler for every later request on the same port.
        HttpServer server = ReflectionHelpers.getField(device.podcastHost, "server");
        server.removeContext("/");
        server.createContext("/", exchange -> {
            byte[] body = PodcastHost.wav(440);
            // With the JDK HttpServer, a length of 0 means chunked transfer with no Content-Length
            // header, so the client cannot know the size.
            exchange.sendResponseHeaders(200, sized ? body.length : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // A body of 48044 bytes goes out as 11 chunks of 4096 plus one of 2988, so a
                // download takes about 1.2 s and can be seen and cancelled midway.
                for (int i = 0; i < body.length; i += 4096) {
                    out.write(body, i, Math.min(4096, body.length - i));
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (Exception cancelled) {
                // the downloader hung up
            }
            // Reached after a cancelled transfer as well, because the catch swallows the write or
            // sleep failure.
            exchange.close();
        });
    }

    @Test
    public void tappingARowShowsTheEpisodeAndUpOrBackReturnToTheList() {
        // The playlist item is changed after the tap but before show, so the new screen reads the
        // changed fields.
        Intent intent = tap(0);
        assertEquals(0, intent.getIntExtra("TRACK_INDEX", -1));
        AudioItem item = Podcast_1614786984_651549828a_PlaylistManager.getCurrentPlaylist().getItem(0);
        // Three days and one hour in the past; the extra hour keeps the age safely beyond three
        // whole days, which gives "3 days ago".
        item.date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                .format(new Date(System.currentTimeMillis() - (3 * 24 + 1) * 3600_000L));
        // Seconds: 125 s gives "2:05" and a seek bar maximum of 125000 ms.
        item.duration = 125;
        item.description = null;
        Podcast_1614786984_651549828a_Episode e = show(intent);

        assertEquals("Morning Prayer", text(e, R.id.title_text));
        // Index 0 is shown 1-based, out of the playlist's three items.
        assertEquals("1 of 3", text(e, R.id.track_text));
        assertEquals("3 days ago", text(e, R.id.date_text));
        assertEquals("No description", text(e, R.id.description_text));
        assertEquals("2:05", text(e, R.id.time_total));
        assertEquals(125000, ((SeekBar) e.findViewById(R.id.seekbar)).getMax());
        // the ViewStub gave way to episode_controls
        assertTrue(e.findViewById(R.id.music_controls) instanceof LinearLayout);
        // Nothing is playing or cached yet, so play and download are offered while pause, delete
        // and the progress bar stay hidden.
        assertEquals(View.VISIBLE, visibility(e, R.id.play));
        assertEquals(View.GONE, visibility(e, R.id.pause));
        assertEquals(View.GONE, visibility(e, R.id.download_progress));
        assertTrue(shown(e, R.id.download));
        assertFalse(shown(e, R.id.delete));
        assertFalse(shown(e, R.id.goto_current_track));

        // Up, the toolbar's navigation button
        Toolbar toolbar = e.findViewById(R.id.toolbar);
        // Clicks each ImageButton child of the toolbar; the Up navigation button is one of them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(e.isFinishing());

        // The list must be resumed again before the next tap can start an activity.
        returnToList();
        e = open(1);
        assertEquals("Daily Psalm", text(e, R.id.title_text));
        assertEquals("2 of 3", text(e, R.id.track_text));
        // Row 1's date label is hidden instead of left empty.
        assertEquals(View.GONE, visibility(e, R.id.date_text));
        assertEquals("A reading from the Psalms.", text(e, R.id.description_text));
        e.onBackPressed();
        assertTrue(e.isFinishing());
    }

    @Test
    public void playStreamsPauseAndTheSeekBarFollowTheDraggedPosition() {
        Intent intent = tap(1);
        // A 3 s duration gives a seek bar maximum of 3000 ms.
        Podcast_1614786984_651549828a_PlaylistManager.getCurrentPlaylist().getItem(1).duration = 3;
        Podcast_1614786984_651549828a_Episode e = show(intent);
        String uri = "http://localhost:8765/episodes/2.wav";
        SeekBar bar = e.findViewById(R.id.seekbar);
        // dragged before playing: kept as the place to start from
        drag(bar, 1000);
        assertEquals("0:01", text(e, R.id.time_current));
        // A drag made before playback is still stored in the cache as this episode's progress.
        assertEquals(1000, cache().getProgress(uri));

        click(e, R.id.play);
        device.waitFor(() -> audio().isPlaying());
        assertTrue(audio().isStreaming());
        assertEquals("Streaming", text(e, R.id.status_text));
        assertEquals(View.GONE, visibility(e, R.id.play));
        assertEquals(View.VISIBLE, visibility(e, R.id.pause));
        assertEquals(3000, bar.getMax());
        assertEquals("0:03", text(e, R.id.time_total));
        idle(1100);
        // Playback started at the dragged 1000 ms, so after 1100 ms more the position is at least
        // 2000, shown as "0:02" because seconds are truncated.
        assertTrue(audio().getCurrentPosition() >= 2000);
        assertTrue(bar.getProgress() >= 2000);
        assertEquals("0:02", text(e, R.id.time_current));

        // A drag during playback seeks the player: the position falls under 1000 and the stored
        // progress becomes 500.
        drag(bar, 500);
        device.settle();
        assertTrue(audio().getCurrentPosition() < 1000);
        assertEquals(500, cache().getProgress(uri));

        click(e, R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals("Paused", text(e, R.id.status_text));
        assertEquals(View.VISIBLE, visibility(e, R.id.play));
        assertEquals(View.GONE, visibility(e, R.id.pause));
        // Sampled once and compared after 1100 ms; a blinking label would have flipped in between.
        int paused = visibility(e, R.id.time_current);
        idle(1100);
        assertEquals("no blinking while paused", paused, visibility(e, R.id.time_current));

        // stopped: the time label blinks
        menu(e, R.id.stop);
        assertTrue(audio().isStopped());
        // Stop resets the label to the start of the episode.
        assertEquals("0:00", text(e, R.id.time_current));
        List<Integer> seen = new ArrayList<>();
        // Three samples 500 ms apart over 1.5 s must include both VISIBLE and INVISIBLE.
        for (int i = 0; i < 3; i++) {
            idle(500);
            seen.add(visibility(e, R.id.time_current));
        }
        assertTrue(seen.toString(), seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
    }

    @Test
    public void aStoredPositionStaysWholeWhenTheEpisodeIsOpenedAgainAndAfterARestart() {
        Podcast_1614786984_651549828a_Episode e = open(1);
        click(e, R.id.play);
        device.waitFor(() -> audio().isPlaying());
        // 2500 ms of playback gives a stored progress of at least 2000 once paused.
        idle(2500);
        click(e, R.id.pause);
        int stored = cache().getProgress("http://localhost:8765/episodes/2.wav");
        assertTrue(stored >= 2000);
        e.onBackPressed();
        returnToList();
        // the list's bar streams episode 1 and stops it: the player is no longer on episode 2
        list.get().findViewById(R.id.prev).performClick();
        device.waitFor(() -> audio().trackIndex == 0 && audio().isPlaying());
        list.get().findViewById(R.id.stop).performClick();
        // Run 0 reopens the episode in the same process; run 1 does so after a simulated restart.
        for (int run = 0; run < 2; run++) {
            if (run == 1) {
                // the app, its services and its process end; the cache and the playlist are read anew
                e.onBackPressed();
                returnToList();
                list.pause().stop().destroy();
                device.destroy(AudioCacheService.class);
                device.destroy(AudioService.class);
                device.settle();
                AudioCacheService.registerCacheMap("Podcast_1614786984_651549828a_cache.dat", null);
                Podcast_1614786984_651549828a_PlaylistManager.setCurrentPlaylist(null);
                list = Robolectric.buildActivity(Podcast_1614786984_651549828a.class).setup();
                device.settle();
            }
            e = open(1);
            SeekBar bar = e.findViewById(R.id.seekbar);
            assertEquals(3000, bar.getMax());
            // The bar shows the stored position while nothing plays on this episode.
            assertEquals(stored, bar.getProgress());
        }
        click(e, R.id.play);
        device.waitFor(() -> audio().isPlaying());
        // Playback resumes within 200 ms of the stored position instead of from zero.
        assertTrue(Math.abs(audio().getCurrentPosition() - stored) < 200);
    }

    @Test
    public void inDownloadModePlayDownloadsFirstAndThenPlaysTheCachedCopy() {
        // commit writes synchronously, so the screen opened next reads DOWNLOAD mode.
        PreferenceManager.getDefaultSharedPreferences(list.get()).edit().putString("player_type", "DOWNLOAD").commit();
        Podcast_1614786984_651549828a_Episode e = open(2);
        String uri = "http://localhost:8765/episodes/3.wav";
        click(e, R.id.play);
        // In download mode the first play only fetches the file and nothing streams.
        device.waitFor(() -> cache().isCached(uri));
        assertFalse(audio().isStreaming());

        // The second play finds the cached copy and plays it, on row 2's track.
        click(e, R.id.play);
        device.waitFor(() -> audio().isPlaying());
        assertTrue(audio().isPlayingCached());
        assertEquals(2, audio().trackIndex);
        assertEquals("Playing", text(e, R.id.status_text));
    }

    @Test
    public void optionsMenuSharesDownloadsRewindsStopsAndDeletes() {
        Podcast_1614786984_651549828a_Episode e = open(0);
        // Called without settle, which is enough to read the recorded intent.
        shadowOf(e).clickMenuItem(R.id.share);
        Intent share = shadowOf(e).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to", then the title, then the episode address.
        assertEquals("Listening to Morning Prayer " + URI1, share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(e).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(e).getNextStartedActivity().getComponent().getClassName());

        // Once downloaded, the download item gives way to delete.
        menu(e, R.id.download);
        device.waitFor(() -> "Downloaded".equals(text(e, R.id.status_text)));
        assertTrue(cache().isCached(URI1));
        assertFalse(shown(e, R.id.download));
        assertTrue(shown(e, R.id.delete));

        click(e, R.id.play);
        device.waitFor(() -> audio().isPlaying());
        assertTrue(audio().isPlayingCached());
        // After 1500 ms of playback, rewind puts the position under 500 ms and the stored progress
        // and the seek bar back at 0.
        idle(1500);
        menu(e, R.id.rewind);
        assertTrue(audio().getCurrentPosition() < 500);
        assertEquals(0, cache().getProgress(URI1));
        assertEquals(0, ((SeekBar) e.findViewById(R.id.seekbar)).getProgress());
        menu(e, R.id.stop);
        assertTrue(audio().isStopped());

        // After deleting, the download item is offered again and delete is hidden.
        menu(e, R.id.delete);
        device.waitFor(() -> "Deleted".equals(text(e, R.id.status_text)));
        assertFalse(cache().isCached(URI1));
        assertTrue(shown(e, R.id.download));
        assertFalse(shown(e, R.id.delete));
    }

    @Test
    public void contextMenuOfTheControlsStreamsPausesStopsDownloadsPlaysRewindsAndDeletes() {
        Podcast_1614786984_651549828a_Episode e = open(0);
        View play = e.findViewById(R.id.play);
        View buttons = e.findViewById(R.id.buttons);
        // Before anything plays or is cached, play's menu holds 11, 12 and 14; picking 14 streams.
        assertEquals(Arrays.asList(11, 12, 14), contextMenu(play));
        pick(play, 14);
        device.waitFor(() -> audio().isPlaying());
        assertTrue(audio().isStreaming());
        idle(600);
        // On the controls' menu, 16 pauses, 17 stops and 18, offered while paused, rewinds.
        pick(buttons, 16);
        assertTrue(audio().isPaused());
        assertTrue(contextMenu(buttons).contains(18));
        pick(buttons, 17);
        assertTrue(audio().isStopped());

        // 12 downloads; once cached, 15 plays the cached copy and 19 deletes it.
        pick(buttons, 12);
        device.waitFor(() -> cache().isCached(URI1));
        assertTrue(contextMenu(buttons).containsAll(Arrays.asList(15, 19)));
        pick(buttons, 15);
        device.waitFor(() -> audio().isPlaying());
        assertTrue(audio().isPlayingCached());
        idle(600);
        pick(buttons, 18);
        assertTrue(audio().getCurrentPosition() < 500);
        pick(buttons, 17);
        pick(buttons, 19);
        device.waitFor(() -> !cache().isCached(URI1));

        // download and play
        pick(buttons, 11);
        device.waitFor(() -> audio().isPlaying());
        assertTrue(cache().isCached(URI1));
        assertTrue(audio().isPlayingCached());
        assertEquals(0, audio().trackIndex);
    }

    @Test
    public void aDownloadShowsItsProgressAndItsEnd() {
        // With the size known, the status reads "Downloading x of y", with y taken from the
        // 48044-byte body.
        slowHost(true);
        Podcast_1614786984_651549828a_Episode e = open(0);
        menu(e, R.id.download);
        // Polls until the progress bar shows, meaning the download is underway.
        device.waitFor(() -> visibility(e, R.id.download_progress) == View.VISIBLE);
        String status = text(e, R.id.status_text);
        assertTrue(status, status.startsWith("Downloading ")
                && status.endsWith(" of " + Formatter.formatShortFileSize(e, 48044)));
        // While a download runs, cancel takes the place of download in the options menu.
        assertTrue(shown(e, R.id.cancel_download));
        assertFalse(shown(e, R.id.download));
        device.waitFor(() -> "Downloaded".equals(text(e, R.id.status_text)));
        assertEquals(View.GONE, visibility(e, R.id.download_progress));
        assertFalse(shown(e, R.id.cancel_download));
        assertTrue(shown(e, R.id.delete));

        // the cancel item of the options menu and of the controls' context menu
        menu(e, R.id.delete);
        device.waitFor(() -> !cache().isCached(URI1));
        menu(e, R.id.download);
        // The download starts asynchronously, so the test waits for cancel to be offered before
        // using it.
        device.waitFor(() -> shown(e, R.id.cancel_download));
        menu(e, R.id.cancel_download);
        device.waitFor(() -> "Cancelled".equals(text(e, R.id.status_text)));
        assertEquals(View.GONE, visibility(e, R.id.download_progress));
        assertTrue(shown(e, R.id.download));
        assertFalse(shown(e, R.id.cancel_download));
        menu(e, R.id.download);
        device.waitFor(() -> shown(e, R.id.cancel_download));
        // 13 is the cancel item of the controls' context menu.
        pick(e.findViewById(R.id.buttons), 13);
        device.waitFor(() -> "Cancelled".equals(text(e, R.id.status_text)));
        assertFalse(cache().isCached(URI1));

        // a size the host does not tell
        slowHost(false);
        menu(e, R.id.download);
        device.waitFor(() -> text(e, R.id.status_text).startsWith("Downloading "));
        // Without a Content-Length the status shows only the bytes received, with no total.
        assertFalse(text(e, R.id.status_text).contains(" of "));
        device.waitFor(() -> cache().isCached(URI1));

        // reopened, the episode shows its cache status
        e.onBackPressed();
        returnToList();
        // A newly opened screen reads its status from the cache.
        assertEquals("Downloaded", text(open(0), R.id.status_text));
    }

    @Test
    public void aDownloadEndingWhileAnotherEpisodePlaysKeepsThisEpisodesPlace() {
        Podcast_1614786984_651549828a_Episode e = open(1);
        click(e, R.id.play);
        device.waitFor(() -> audio().isPlaying());
        // Track index 1 keeps playing after its screen is closed.
        idle(1500);
        e.onBackPressed();
        returnToList();
        Podcast_1614786984_651549828a_Episode first = open(0);
        // This episode's stored place is 1000 ms before its download starts.
        drag(first.findViewById(R.id.seekbar), 1000);
        menu(first, R.id.download);
        device.waitFor(() -> "Downloaded".equals(text(first, R.id.status_text)));
        // The download does not move the player to this track, and this episode's stored place
        // stays 1000.
        assertTrue(audio().isPlaying() && audio().trackIndex != 0);
        assertEquals(1000, cache().getProgress(URI1));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache().getStatus(URI1));
    }

    @Test
    public void aFailedDownloadShowsTheError() {
        HttpServer server = ReflectionHelpers.getField(device.podcastHost, "server");
        server.removeContext("/");
        server.createContext("/", exchange -> {
            // A length of -1 tells the JDK HttpServer that no body follows.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        Podcast_1614786984_651549828a_Episode e = open(0);
        menu(e, R.id.download);
        // the downloader's message, then the cache's ERROR status
        device.waitFor(() -> "Error".equals(text(e, R.id.status_text)));
        // After the error, download is offered again and delete stays hidden.
        assertEquals(View.GONE, visibility(e, R.id.download_progress));
        assertTrue(shown(e, R.id.download));
        assertFalse(shown(e, R.id.delete));
    }

    @Test
    public void theScreenFollowsThePlayersTrackAndGoesToTheCurrentTrack() {
        Podcast_1614786984_651549828a_Episode e = open(0);
        click(e, R.id.play);
        device.waitFor(() -> audio().isPlaying());
        // at the end of the episode the player goes on to the next one: TRACK_CHANGED
        idle(3500);
        // The screen follows the player to index 1 rather than staying on the episode it opened.
        device.waitFor(() -> audio().trackIndex == 1);
        assertEquals("Daily Psalm", text(e, R.id.title_text));
        assertEquals("2 of 3", text(e, R.id.track_text));

        e.onBackPressed();
        returnToList();
        Podcast_1614786984_651549828a_Episode third = open(2);
        assertEquals("Evening Reflection", text(third, R.id.title_text));
        // The player is on track 1 while this screen shows track 2, so the item is offered.
        assertTrue(shown(third, R.id.goto_current_track));
        menu(third, R.id.goto_current_track);
        // The screen switches to the player's track and the item is hidden again.
        assertEquals("Daily Psalm", text(third, R.id.title_text));
        assertEquals("2 of 3", text(third, R.id.track_text));
        assertNotNull(third.findViewById(R.id.seekbar));
        assertFalse(shown(third, R.id.goto_current_track));
    }
}
