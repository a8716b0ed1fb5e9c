/*
 * Robolectric tests that drive the podcast episode list screen and its playlist manager service
 * the way a user would, checking the rows, menus, player bar, and the manager's saved file and
 * status. Each test builds a fresh DeviceHost in setUp, and a local broadcast receiver turns every
 * manager broadcast into a short string in events, so tests can compare call order with plain
 * lists. Screens are opened through open(), which remembers each controller so that close(null) in
 * tearDown can destroy any still alive. Tests reset manager state with setCurrentPlaylist(null)
 * and by destroying the service.
 */
package com.welletec.devocionales.cristianos;

import static com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a_PlaylistManager.isLoadingOrExpanding;
import static com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a_PlaylistManager.isSavingOrExpanding;
import static com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a_PlaylistManager.readStatus;
import static com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a_PlaylistManager.setCurrentPlaylist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The episode list screen and the playlist manager behind it, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest {
    /**
     * Manager class, used both as the explicit target of action intents and to fetch or destroy
     * the running service through the device host.
     */
    private static final Class<Podcast_1614786984_651549828a_PlaylistManager> SERVICE = Podcast_1614786984_651549828a_PlaylistManager.class;
    /**
     * Shared prefix of the manager's intent actions: commands are this plus "action.NAME" and
     * broadcasts are this plus "broadcast.NAME".
     */
    private static final String MANAGER = "com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a.PlaylistManager.";
    /**
     * Prefix of the manager's extras; the recorder reads the status under this plus "STATUS".
     */
    private static final String EXTRA = "com.welletec.devocionales.cristianos.PlaylistManager.extra.";
    /**
     * Name of the saved playlist in the app's files directory, which the first test deletes,
     * rewrites with a stale timestamp and truncates.
     */
    private static final String JSON = "Podcast_1614786984_651549828a_playlist.json";
    /**
     * URL of the first row's episode, the key the cache service tracks its status under.
     */
    private static final String EPISODE_1 = "http://localhost:8765/episodes/1.wav";

    /**
     * Built fresh in setUp and closed last in tearDown, after every screen is gone.
     */
    private DeviceHost device;
    /**
     * Every screen controller opened by the test, kept so close can find a screen by its activity
     * or destroy all still-live ones.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** The manager's broadcasts as "NAME" or "NAME STATUS". */
    private final List<String> events = new ArrayList<>();
    /**
     * Strips the broadcast prefix and appends the status if present, so MANAGER +
     * "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED
     * NOT_FOUND".
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            events.add(intent.getAction().substring((MANAGER + "broadcast.").length()) + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void setUp() throws Exception {
        device = new DeviceHost();
        // Listens for ERROR plus the four PLAYLIST_ broadcasts; other manager broadcasts are not
        // recorded, so event lists compare only these.
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.ERROR");
        for (String name : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(MANAGER + "broadcast.PLAYLIST_" + name);
        }
        // Adds the default category so broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any screen opens, so the broadcasts from the very first open are
        // captured.
        LocalBroadcastManager.getInstance(device.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Destroys every screen still open and lets their work settle before the receiver goes and
        // the device closes.
        close(null);
        LocalBroadcastManager.getInstance(device.app).unregisterReceiver(recorder);
        device.close();
    }

    @Test
    public void openingExpandsAndSavesOnceThenLoadsTheFileUntilItIsStaleOrBroken() throws Exception {
        // With no saved file, the first open fails to load with NOT_FOUND, then expands and saves
        // the list.
        Activity list = open();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals("[Morning Prayer|, Daily Psalm|, Evening Reflection|]", rows(list).toString());
        File json = new File(device.app.getFilesDir(), JSON);
        assertTrue(json.delete());
        // Deleting the file first proves that destroying the screen writes it again rather than
        // leaving the earlier copy.
        close(list); // leaving the screen saves the list again
        assertTrue(json.exists());
        assertEquals(PlaylistStatus.SAVED, readStatus(device.app));

        // a new process opening the screen within a day reads that file
        setCurrentPlaylist(null);
        // Clearing the current playlist and destroying the service stands in for a fresh process,
        // so the next open must read the file.
        device.destroy(SERVICE);
        events.clear();
        list = open();
        assertEquals("PLAYLIST_LOADED", events.get(0));
        assertFalse(events.contains("PLAYLIST_EXPANDED"));
        assertEquals("[Morning Prayer|, Daily Psalm|, Evening Reflection|]", rows(list).toString());
        close(list);

        // Backdates the saved timestamp by two days (2 × 86400000 = 172800000 ms), past the
        // one-day window the test name relies on.
        String stale = new JSONObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8))
                .put("timestamp", System.currentTimeMillis() - 2 * 86400000L).toString();
        // Each case pairs file contents with the expected failure status: the backdated file gives
        // STALE and a truncated JSON array gives ERROR_LOADING.
        for (String[] c : new String[][] {{stale, "STALE"}, {"{\"items\": [", "ERROR_LOADING"}}) {
            Files.write(json.toPath(), c[0].getBytes(StandardCharsets.UTF_8));
            events.clear();
            close(open());
            // Only the first three events are compared because closing the screen can add more
            // broadcasts after the save.
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED " + c[1], "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events.subList(0, 3));
        }
    }

    @Test
    public void refreshShowsProgressUntilExpandedOrFailed() {
        Activity list = open();
        Toolbar toolbar = list.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        // The refresh item's expanded action view is the progress indicator, shown as soon as the
        // refresh is chosen.
        assertTrue(toolbar.hasExpandedActionView());
        device.settle();
        assertFalse(toolbar.hasExpandedActionView());
        assertTrue(events.contains("PLAYLIST_EXPANDED"));

        // an expansion that fails also ends the progress
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(toolbar.hasExpandedActionView());
        // Clearing the current playlist before the queued expansion runs makes it fail, showing
        // that an error also collapses the progress view.
        setCurrentPlaylist(null);
        device.settle();
        assertTrue(events.contains("ERROR ERROR_EXPANDING"));
        assertFalse(toolbar.hasExpandedActionView());
    }

    @Test
    public void aRefreshEndingAfterTheListIsLeftReachesThePlayer() {
        Activity list = open();
        AudioService player = device.service(AudioService.class);
        list.findViewById(R.id.play).performClick();
        device.waitFor(player::isPlaying);
        // Remembers when the player's list was built so the later check can prove the refresh
        // replaced it.
        long built = player.getPlaylist().lastUpdated;
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // The screen is destroyed right after starting the refresh, so the expanded list must
        // reach the player with no screen listening.
        close(list);
        assertTrue(events.contains("PLAYLIST_EXPANDED"));
        assertTrue(player.getPlaylist().lastUpdated > built);
        assertEquals(3, player.getPlaylist().size());
    }

    @Test
    public void managerKeepsItsStatusReportsErrorsAndCancels() throws Exception {
        // With no saved file and no current playlist, each of the three commands fails and reports
        // its own error.
        device.app.startService(manager("LOAD"));
        device.app.startService(manager("EXPAND"));
        device.app.startService(manager("SAVE"));
        device.settle();
        assertEquals(Arrays.asList("ERROR ERROR_LOADING", "ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), events);
        // The stored status follows the last command handled, here the failed save.
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(device.app));

        // a load stuck on a slow file is LOADING until a CANCEL arrives; queued work is cancelled too
        File slow = new File(device.app.getFilesDir(), "slow.json");
        // A named pipe blocks whoever opens it for reading until a writer opens it, so the load
        // stalls on this file; the test needs the host's mkfifo to exit with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
        events.clear();
        device.app.startService(manager("LOAD").putExtra(EXTRA + "FILENAME", "slow.json"));
        // once its file state is RUNNING the worker goes on to open the file, whatever comes next
        device.waitFor(() -> {
            // Polls the service's private file field until its state is RUNNING, the point from
            // which the worker goes on to open the pipe.
            Playlist.PlaylistFile file = ReflectionHelpers.getField(device.service(SERVICE), "playlistFile");
            return file != null && file.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING;
        });
        // While stuck, the manager must count as loading but not as saving.
        assertTrue(isLoadingOrExpanding(device.app) && !isSavingOrExpanding(device.app));
        // A named current playlist lets the queued EXPAND have a list to work on, so its
        // cancellation is the only reason it would not run.
        Playlist.Builder template = new Playlist.Builder(device.app);
        template.name = "Podcast/list";
        setCurrentPlaylist(template.build());
        device.app.startService(manager("EXPAND"));
        // The expansion and the cancel are queued behind the blocked load.
        device.app.startService(manager("CANCEL"));
        device.settle();
        // Writing to the pipe unblocks the stalled reader; the load then notices the cancel and
        // reports it.
        Files.write(slow.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        device.settle();
        // (a cancelled expansion that never began also reports ERROR_EXPANDING after it)
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), events.subList(0, 2));
        // Neither the cancelled load nor the cancelled expansion may report success.
        assertFalse(events.contains("PLAYLIST_LOADED") || events.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void rowsShowStatusTapOpensEpisodeLongPressFollowsState() {
        Activity list = open();
        AudioCacheService cache = device.service(AudioCacheService.class);
        // Setting the first episode's cache status is enough for the row text and the long-press
        // menu to follow it.
        cache.setStatus(EPISODE_1, CacheItem.CacheStatus.DOWNLOADING);
        device.settle();
        assertEquals("Morning Prayer|Downloading", rows(list).get(0));
        assertEquals("[Cancel download, Share]", longPress(list, 0).toString());
        cache.setStatus(EPISODE_1, CacheItem.CacheStatus.NONE);
        assertEquals("[Download and play, Download, Stream, Share]", longPress(list, 0).toString());

        // downloading from the menu makes the episode playable from the cache and deletable
        choose(list, 0, "Download");
        // The download runs in the background, so the test waits until the cache holds the episode
        // before reading the menu again.
        device.waitFor(() -> cache.isCached(EPISODE_1));
        device.settle();
        assertEquals("[Play, Delete download, Share]", longPress(list, 0).toString());

        // streaming a remote episode offers pause, stop and (once it has moved on) rewind
        choose(list, 1, "Stream");
        AudioService player = device.service(AudioService.class);
        device.waitFor(player::isPlaying);
        // Half a second of playback moves the position off zero, which is what adds Rewind to the
        // menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("[Download, Pause, Stop, Rewind, Share]", longPress(list, 1).toString());
        choose(list, 1, "Pause");
        device.settle();
        assertEquals(AudioService.State.Paused, player.getState());

        // A plain tap on the third row must open the episode screen for index 2.
        item(list, 2).performClick();
        assertEpisodeOpened(list, 2);
    }

    @Test
    public void optionsMenu() {
        Activity list = open();
        // With nothing playing, sharing falls back to the podcast's name.
        assertEquals("Listening to Devotional Podcast", sharedText(list));
        choose(list, 1, "Share");
        assertEquals("Listening to Daily Psalm http://localhost:8765/episodes/2.wav", shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        // Going to the current track while nothing plays starts no activity and only shows a
        // toast.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        AudioService player = device.service(AudioService.class);
        String[] modes = {"OFF", "ONE_TRACK", "ALL_TRACKS"};
        int[] items = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
        for (int i = 0; i < modes.length; i++) {
            shadowOf(list).clickMenuItem(items[i]);
            // Each repeat choice is stored in preferences under REPEAT_MODE and also applied to
            // the player's list.
            assertEquals(modes[i], list.getSharedPreferences("com.welletec.devocionales.cristianos.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
            assertEquals(modes[i], player.getPlaylist().repeatMode.name());
        }

        choose(list, 2, "Stream");
        device.waitFor(player::isPlaying);
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        assertEpisodeOpened(list, 2);
        // Once an episode plays, both "go to current track" and share use that episode.
        assertEquals("Listening to Evening Reflection http://localhost:8765/episodes/3.wav", sharedText(list));
        shadowOf(list).clickMenuItem(R.id.stop);
        device.settle();
        assertTrue(player.isStopped());
    }

    @Test
    public void playerBarMovesThePlaylistOrDrivesThePlayer() {
        Activity list = open();
        AudioService player = device.service(AudioService.class);
        // while the player holds another list, next and previous move this list's current episode
        Playlist.Builder other = new Playlist.Builder(list);
        other.name = "Other/podcast";
        player.setPlaylist(other.build());
        for (int id : new int[] {R.id.next, R.id.next, R.id.next, R.id.prev}) {
            list.findViewById(id).performClick();
        }
        assertTrue(item(list, 1).isSelected());
        assertEquals("Other/podcast", player.getPlaylist().id);

        // play starts that episode; then the buttons drive the player
        list.findViewById(R.id.play).performClick();
        device.waitFor(() -> player.trackIndex == 1 && player.isPlaying());
        list.findViewById(R.id.next).performClick();
        device.waitFor(() -> player.trackIndex == 2 && player.isPlaying());
        list.findViewById(R.id.prev).performClick();
        device.waitFor(() -> player.trackIndex == 1 && player.isPlaying());
        list.findViewById(R.id.pause).performClick();
        device.waitFor(player::isPaused);
        list.findViewById(R.id.stop).performClick();
        device.waitFor(player::isStopped);

        // repeat goes round: the current track, all tracks, off
        for (String said : new String[] {"Repeating the current track", "Repeating all tracks", "Repeat is off"}) {
            list.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(said, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
    }

    @Test
    public void leavingTheListWhileItsCacheRefreshRunsLetsTheRefreshFinish() {
        Podcast_1614786984_651549828a list = (Podcast_1614786984_651549828a) open();
        // The refresh reads the screen's private playlist field, which is swapped for a wrapper
        // around a copy of the shown list.
        Playlist shown = ReflectionHelpers.getField(list, "playlist");
        // the user leaves the screen while the refresh is at the second episode
        ReflectionHelpers.setField(list, "playlist", new Playlist(new Playlist.PlaylistFile(shown), list, (byte) 0) {
            @Override
            public AudioItem getItem(int i) {
                // Destroying the screen when the second episode is read mimics the user leaving
                // mid-refresh; the guard keeps it to one close.
                if (i == 1 && !list.isDestroyed()) {
                    close(list);
                }
                return super.getItem(i);
            }
        });
        // Runs the background step directly on the test thread; the test passes if it returns
        // without throwing after the screen is gone.
        list.new CacheRefreshTask().doInBackground(new Object[0]);
        assertTrue(list.isDestroyed());
    }

    @Test
    public void playerBarTimeFollowsThePlayingEpisode() {
        Activity list = open();
        AudioService player = device.service(AudioService.class);
        SeekBar bar = list.findViewById(R.id.seekbar);
        TextView time = list.findViewById(R.id.time_current), title = list.findViewById(R.id.track_title);
        list.findViewById(R.id.play).performClick();
        device.waitFor(player::isPlaying);
        // The seek bar's maximum is read from the playing episode, 3000 here.
        assertEquals(3000, bar.getMax());
        for (int second = 1; second <= 2; second++) {
            // After each second of main-looper time, the clock reads 0:01, then 0:02, and the
            // bar's progress divided by 1000 matches.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals("0:0" + second, time.getText().toString());
            assertEquals(second, bar.getProgress() / 1000);
        }
        assertEquals("", title.getText().toString());
        for (int button : new int[] {R.id.pause, R.id.stop}) {
            // Captures the position just before pause, then stop, to check the bar freezes at it.
            int reported = player.getCurrentPosition();
            list.findViewById(button).performClick();
            device.settle();
            // A further 1.5 s must not move the bar or the clock once playback is paused or
            // stopped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertEquals(reported, bar.getProgress());
            assertEquals("0:02", time.getText().toString());
        }
    }

    private Intent manager(String action) {
        // Explicit intent so the command reaches the manager service even though the action string
        // is custom.
        return new Intent(MANAGER + "action." + action, null, device.app, SERVICE);
    }

    private Activity open() {
        // setup() takes the activity through create, start, resume and visible before the pending
        // work settles.
        ActivityController<?> screen = Robolectric.buildActivity(Podcast_1614786984_651549828a.class).setup();
        screens.add(screen);
        device.settle();
        return screen.get();
    }

    /** Leaves the screen (null: every open one). */
    private void close(Activity list) {
        for (ActivityController<?> screen : screens) {
            // Skips screens already destroyed, so calling close twice on one screen is harmless.
            if ((list == null || screen.get() == list) && !screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        device.settle();
    }

    private View item(Activity list, int index) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // Measures and lays out the list at 720 by 1000 pixels so the view holders exist; without
        // layout the lookup below finds none.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 1000);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Each row as "title|status". */
    private List<String> rows(Activity list) {
        List<String> rows = new ArrayList<>();
        // Reads the adapter's count on each pass, so rows follow the current list size.
        for (int i = 0; i < ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            View row = item(list, i);
            rows.add(((TextView) row.findViewById(R.id.episode_title)).getText() + "|" + ((TextView) row.findViewById(R.id.episode_status)).getText());
        }
        return rows;
    }

    /** Long-presses a row and lists the entries of the context menu it shows. */
    private List<String> longPress(Activity list, int index) {
        // The long press must be handled, or no context dialog would be shown to read.
        assertTrue(item(list, index).performLongClick());
        List<String> titles = new ArrayList<>();
        // Reads the entries from the most recent dialog's list, in display order.
        for (int i = 0; i < menu().getAdapter().getCount(); i++) {
            titles.add(String.valueOf(menu().getAdapter().getItem(i)));
        }
        return titles;
    }

    private static ListView menu() {
        // The latest shown dialog is assumed to be the context menu just opened by longPress.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private void choose(Activity list, int index, String entry) {
        List<String> titles = longPress(list, index);
        assertTrue(titles.contains(entry));
        // Clicks the entry by its position in the same menu that was just listed.
        shadowOf(menu()).performItemClick(titles.indexOf(entry));
    }

    private static void assertEpisodeOpened(Activity list, int index) {
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast_1614786984_651549828a_Episode.class.getName(), episode.getComponent().getClassName());
        // A missing TRACK_INDEX extra yields -1, which can never equal a row index.
        assertEquals(index, episode.getIntExtra("TRACK_INDEX", -1));
    }

    private String sharedText(Activity list) {
        shadowOf(list).clickMenuItem(R.id.share);
        // Share must start an ACTION_SEND activity; the shared text is its EXTRA_TEXT.
        Intent send = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
