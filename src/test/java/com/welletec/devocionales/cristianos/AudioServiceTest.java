/*
 * Drives the podcast's player service through the episode list's context menu and buttons, the
 * episode screen's controls and a notification's pending intent. It then checks the service's
 * state getters, the rows' status labels and the local broadcasts the player sends. Each test
 * builds a fresh DeviceHost, which hands started intents to one service instance per class
 * whenever a helper settles. A receiver registered in setUp records the player's broadcasts into
 * sent, which last and states read back. Every helper that acts also settles, so the asserts after
 * it see the service's reply; timed checks rely on idle advancing the looper clock and on the 3000
 * ms duration checked below.
 */
package com.welletec.devocionales.cristianos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The player service driven from the list and episode screens, and from a notification. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix shared by the player's action, broadcast and extra names, e.g. P +
     * "extra.STATE" for the state string of a STATE_CHANGED broadcast.
     */
    private static final String P = "com.welletec.devocionales.cristianos.";
    /**
     * Base uri of the sample episodes on the local podcast host's port 8765; row n plays EP + (n +
     * 1) + ".wav", so row 0 is 1.wav and row 2 is 3.wav.
     */
    private static final String EP = "http://localhost:8765/episodes/";
    private DeviceHost device;
    /**
     * Every recorded broadcast in arrival order; states() empties it, and a test may clear it to
     * look only at what follows.
     */
    private final List<Intent> sent = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };
    private ActivityController<Podcast_1614786984_651549828a> listController;
    private Podcast_1614786984_651549828a list;

    @Before
    public void setUp() throws Exception {
        device = new DeviceHost();
        IntentFilter filter = new IntentFilter();
        // Only these four player broadcasts are recorded; anything else sent locally does not
        // match the filter.
        for (String a : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        // An IntentFilter rejects an intent carrying a category the filter does not list, so
        // broadcasts sent with the default category need it here to be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(recorder, filter);
    }

    /** Closes what a test left open, so no screen or player of it lingers into the next. */
    @After
    public void tearDown() {
        // A test that already destroyed the list, as the playback-outlives-screens and
        // notification tests do, must not have it taken down a second time.
        if (list != null && !list.isDestroyed()) {
            listController.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(device.app).unregisterReceiver(recorder);
        // Destroys every service instance the host created and stops the local podcast host,
        // freeing its port for the next test.
        device.close();
    }

    private AudioService service() {
        // Creates the instance on first use; after device.destroy a call returns a new one, so
        // tests that outlive an instance ask again rather than keep the old reference.
        return device.service(AudioService.class);
    }

    private void openList() {
        // setup runs create, start, postCreate, resume and visible; the settle after it delivers
        // the service intents the list started before any row is read.
        listController = Robolectric.buildActivity(Podcast_1614786984_651549828a.class).setup();
        list = listController.get();
        device.settle();
    }

    private void click(View v) {
        // performClick runs the listener at once; settle then delivers whatever service intents it
        // started.
        v.performClick();
        device.settle();
    }

    private void idle(long ms) {
        // Advances the main looper's clock by ms and runs what falls due, so timed playback moves
        // on that far; the settle then delivers any service intents raised meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        device.settle();
    }

    private void option(int id) {
        // Feeds the options handler a fake item carrying only the id, with no menu inflated.
        list.onOptionsItemSelected(new RoboMenuItem(id));
        device.settle();
    }

    /** Fills the row's context menu as a long press would and picks the entry of group; false when absent. */
    private boolean pick(int row, int group) {
        // The builder plays the part of the menu a long press would create, so the list's own
        // populate code decides which entries exist.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.populateContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by group id alone; the first match is selected and any later one
            // ignored.
            if (item.getGroupId() == group) {
                list.onContextItemSelected(item);
                device.settle();
                return true;
            }
        }
        // False lets a test check that an entry is not offered, e.g. pause once the episode is
        // stopped.
        return false;
    }

    private RecyclerView.ViewHolder row(int index) {
        RecyclerView r = list.findViewById(R.id.recycler);
        // A RecyclerView only creates view holders for laid-out rows; measuring and laying out at
        // 1080 by 1600 binds the visible ones, otherwise findViewHolderForAdapterPosition returns
        // null.
        r.measure(0, 0);
        r.layout(0, 0, 1080, 1600);
        return r.findViewHolderForAdapterPosition(index);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private String status(int index) {
        return text(row(index).itemView.findViewById(R.id.episode_status));
    }

    /** The last broadcast of the given name, or null. */
    private Intent last(String name) {
        // Walks backwards so the newest match wins; null when no broadcast of that name was heard.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().equals(P + "broadcast." + name)) {
                return sent.get(i);
            }
        }
        return null;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent i : sent) {
            // endsWith is enough because only the four registered actions reach sent, and just one
            // of them ends in STATE_CHANGED.
            if (i.getAction().endsWith("STATE_CHANGED")) {
                states.add(i.getStringExtra(P + "extra.STATE"));
            }
        }
        // Clearing makes each call report only the states since the previous call.
        sent.clear();
        return states;
    }

    private static void near(int expected, int actual) {
        // Accepts actual from expected up to but not including expected + 200, since a position
        // read after idling may be a little past the idled time; near(1000, 1120) passes and
        // near(1000, 980) fails.
        assertTrue(expected + " ~ " + actual, actual >= expected && actual < expected + 200);
    }

    private int lastSeek() {
        Intent i = last("POSITION_CHANGED");
        // -1 when the last POSITION_CHANGED has no seek position; throws if none was heard at all.
        return i.getIntExtra(P + "extra.SEEK_POSITION", -1);
    }

    @Test
    public void listStreamsPausesResumesRewindsAndStopsAnEpisode() {
        openList();
        AudioService s = service();
        // The group 14 entry on row 0 starts streaming the first episode; the recorded states show
        // Preparing before Playing.
        assertTrue(pick(0, 14));
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertTrue(s.isPlaying() && s.isStreaming() && !s.isPlayingCached() && s.isPrepared());
        assertEquals(0, s.trackIndex);
        // 3000 ms is read from the WAV header by the media info provider DeviceHost installs.
        assertEquals(3000, s.getDuration());
        assertEquals("Morning Prayer", s.getNowPlayingText());
        assertEquals("Streaming", status(0));
        // Playing runs with a foreground notification; the pause below is expected to leave the
        // foreground.
        assertNotNull(shadowOf(s).getLastForegroundNotification());

        // One second of looper time, so the paused position checked next lies near 1000 ms.
        idle(1000);
        assertTrue(pick(0, 16));
        Intent state = last("STATE_CHANGED");
        assertEquals("Paused", state.getStringExtra(P + "extra.STATE"));
        assertEquals(2, state.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertEquals(EP + "1.wav", ((AudioItem) state.getParcelableExtra(P + "extra.CURRENT_ITEM")).uri);
        assertEquals(EP + "1.wav", last("POSITION_CHANGED").getStringExtra(P + "extra.FILE"));
        int paused = lastSeek();
        near(1000, paused);
        assertEquals("Paused", status(0));
        assertTrue(shadowOf(s).isForegroundStopped());

        // The list's play button resumes from the paused position instead of restarting the track.
        click(list.findViewById(R.id.play));
        assertTrue(s.isPlaying() && s.trackIndex == 0);
        near(paused, s.getCurrentPosition());
        // The group 18 entry seeks back to the start, reported as a seek position of 0.
        assertTrue(pick(0, 18));
        assertEquals(0, lastSeek());
        near(0, s.getCurrentPosition());
        click(list.findViewById(R.id.pause));
        assertTrue(s.isPaused());
        // Group 17 stops; a stopped player reports -1 as its position and the row shows Stopped.
        assertTrue(pick(0, 17));
        assertTrue(s.isStopped());
        assertEquals(-1, s.getCurrentPosition());
        assertEquals("Stopped", status(0));
        assertFalse(pick(0, 16));
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowTheRepeatMode() {
        openList();
        AudioService s = service();
        assertTrue(pick(0, 14));
        // Next moves to row 1 and streams it; the row left behind is labelled Stopped.
        click(list.findViewById(R.id.next));
        assertEquals(1, s.trackIndex);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(s.isPlaying());
        assertEquals("Stopped", status(0));
        assertEquals("Streaming", status(1));
        click(list.findViewById(R.id.prev));
        assertEquals(0, s.trackIndex);

        // Single repeat: 3500 ms of a 3000 ms track ends it and replays track 0 from the start, so
        // the position is near 3500 - 3000 = 500.
        option(R.id.repeat_mode_single);
        idle(3500);
        assertTrue(s.isPlaying() && s.trackIndex == 0);
        near(500, s.getCurrentPosition());

        option(R.id.repeat_mode_all);
        // Two nexts from track 0 reach track 2, the last row; under repeat-all its end wraps to
        // track 0.
        click(list.findViewById(R.id.next));
        click(list.findViewById(R.id.next));
        assertEquals(2, s.trackIndex);
        idle(3500);
        assertTrue(s.isPlaying() && s.trackIndex == 0);

        option(R.id.repeat_mode_off);
        // Back to track 2, since the wrap left the player on 0; clearing sent keeps only what the
        // end of the track broadcasts.
        click(list.findViewById(R.id.next));
        click(list.findViewById(R.id.next));
        sent.clear();
        idle(3500);
        // With repeat off, the end of the last track broadcasts a single Stopped and leaves the
        // index at 2; a further next starts nothing.
        assertEquals(Collections.singletonList("Stopped"), states());
        assertEquals(2, s.trackIndex);
        assertEquals("Stopped", status(2));
        click(list.findViewById(R.id.next));
        assertTrue(s.isStopped());
    }

    @Test
    public void episodeScreenPlaysSeeksPausesRewindsStopsAndPlaybackOutlivesTheScreens() {
        openList();
        AudioService s = service();
        // Tapping a row starts the episode screen; Robolectric only records the intent, so the
        // test builds that activity from it.
        click(row(1).itemView);
        Intent open = shadowOf(list).getNextStartedActivity();
        ActivityController<Podcast_1614786984_651549828a_Episode> c =
                Robolectric.buildActivity(Podcast_1614786984_651549828a_Episode.class, open).setup();
        Podcast_1614786984_651549828a_Episode ep = c.get();
        device.settle();
        View play = ep.findViewById(R.id.play);
        View pause = ep.findViewById(R.id.pause);
        SeekBar bar = ep.findViewById(R.id.seekbar);
        // The cache service keeps each episode's saved position, read back below with getProgress.
        AudioCacheService cache = device.service(AudioCacheService.class);

        click(play);
        assertTrue(s.isPlaying() && s.trackIndex == 1);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals("0:03", text(ep.findViewById(R.id.time_total)));
        assertEquals("Streaming", text(ep.findViewById(R.id.status_text)));
        idle(1000);
        assertEquals("0:01", text(ep.findViewById(R.id.time_current)));

        // A user drag (fromUser true) to 2000 ms; the seek reaches the player and the position is
        // stored in the cache at once.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        device.settle();
        near(2000, s.getCurrentPosition());
        assertEquals(2000, lastSeek());
        assertEquals(2000, cache.getProgress(EP + "2.wav"));

        click(pause);
        assertTrue(s.isPaused());
        // Pausing stores the current position, still near 2000 since the seek.
        near(2000, cache.getProgress(EP + "2.wav"));
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals("Paused", text(ep.findViewById(R.id.status_text)));
        // Rewind from the episode's options moves to 0 and resets the stored position to 0 as
        // well.
        ep.onOptionsItemSelected(new RoboMenuItem(R.id.rewind));
        device.settle();
        near(0, s.getCurrentPosition());
        assertEquals(0, cache.getProgress(EP + "2.wav"));
        assertEquals("0:00", text(ep.findViewById(R.id.time_current)));
        ep.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        device.settle();
        assertTrue(s.isStopped());
        assertEquals(View.VISIBLE, play.getVisibility());

        // Playback starts again after the stop; with the stored position at 0 it begins at the
        // start, which makes the position near 1500 after idle(1500) below.
        click(play);
        assertTrue(s.isPlaying());
        // The binder holds a reference back to the service, the handle a bound screen uses to
        // reach it.
        AudioBinder<?> binder = (AudioBinder<?>) s.onBind(new Intent(device.app, AudioService.class));
        assertSame(s, binder.serviceRef.get());
        // Both screens are destroyed; the player is expected to keep running in the foreground
        // without them.
        c.pause().stop().destroy();
        listController.pause().stop().destroy();
        device.settle();
        idle(1500);
        assertTrue(s.isPlaying());
        near(1500, s.getCurrentPosition());
        assertFalse(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopy() {
        openList();
        AudioService s = service();
        assertTrue(pick(2, 11));
        device.waitFor(() -> s.isPlaying());
        assertEquals(2, s.trackIndex);
        assertTrue(s.isPlayingCached() && !s.isStreaming());
        assertEquals("Playing", status(2));
    }

    @Test
    public void aNotificationPlaysWithNoScreenOpenAfterThePlaylistLoads() throws Exception {
        openList();
        // Kept before the list and service go, to build the notification's intent from it.
        Playlist saved = service().getPlaylist();
        listController.pause().stop().destroy();
        // Ends the service instance; the pending intent has to bring up a new one.
        device.destroy(AudioService.class);
        device.settle();

        // The pending intent the list builds for a notification, here for track 2 of the saved
        // playlist.
        PendingIntent intent = Podcast_1614786984_651549828a.buildPendingPlayIntent(device.app, saved, 2, "Evening Reflection", 77);
        intent.send();
        // service() is called inside the condition because waitFor delivers the intent to a newly
        // created instance, not the destroyed one.
        device.waitFor(() -> service().isPlaying());
        AudioService s = service();
        assertEquals(2, s.trackIndex);
        assertEquals(EP + "3.wav", s.getCurrentItem().uri);
        // The new instance rebuilt the same playlist, as isSameAs checks, with no screen open.
        assertTrue(saved.isSameAs(s.getPlaylist()));

        // An expanded copy of the playlist in reverse order, [1, 2, 3] becoming [3, 2, 1].
        Playlist.Builder b = new Playlist.Builder(device.app);
        b.name = saved.id;
        b.items = new ArrayList<>(s.getPlaylist().items);
        Collections.reverse(b.items);
        // The service follows the playing item, not its old index: 3.wav moves from index 2 to 0
        // and playback goes on.
        AudioService.playlistExpanded(b.build());
        device.settle();
        assertEquals(EP + "3.wav", s.getPlaylist().getItem(0).uri);
        assertEquals(0, s.trackIndex);
        assertEquals(0, s.getPlaylist().getCurrentIndex());
        assertTrue(s.isPlaying());
    }

    @Test
    public void aMissingOrUnplayableEpisodeGivesAnErrorAndStops() {
        openList();
        AudioService s = service();
        // Items appended to the service's playlist list, so the context menus of rows 3 and 4 can
        // reach them.
        List<AudioItem> items = s.getPlaylist().items;
        AudioItem.Builder b = new AudioItem.Builder();
        // No sample episode has this uri, so the player cannot load it.
        b.uri = EP + "404.wav";
        b.title = "Missing";
        b.type = AudioItem.Type.AUDIO_FILE;
        items.add(b.build());
        // A second failing case, with an unknown extension and the type set to UNSUPPORTED.
        b.uri = EP + "4.xyz";
        b.type = AudioItem.Type.UNSUPPORTED;
        items.add(b.build());

        // Rows 3 and 4, the two items just appended.
        for (int index = 3; index < 5; index++) {
            assertTrue(pick(index, 14));
            assertTrue(s.isStopped());
            String message = last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
            // The error message names the failing uri after the "Error: " prefix and replaces the
            // track title on the list.
            assertTrue(message, message.startsWith("Error: ") && message.contains(items.get(index).uri));
            assertEquals(message, text(list.findViewById(R.id.track_title)));
            assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        }
    }
}
