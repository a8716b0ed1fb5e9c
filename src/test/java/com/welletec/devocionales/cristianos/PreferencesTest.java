/*
 * Drives the list screen's options menu into PodcastPreferences, changes the player type there by
 * tapping its row and then its second entry, and checks that the new value reaches the list screen
 * once it restarts and reaches an episode screen opened from its first row. Each screen's private
 * playerType field is read by reflection, so renaming that field breaks the test. The steps only
 * work in the order written, because each step builds on the intent or state the one before it
 * left behind.
 */
package com.welletec.devocionales.cristianos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen both menus open, and the player type the screens read in onStart. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private DeviceHost device;

    @Before
    public void setUp() throws Exception {
        device = new DeviceHost();
    }

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void choosingDownloadReachesBothScreensOnTheirNextStart() {
        ActivityController<Podcast_1614786984_651549828a> list =
                Robolectric.buildActivity(Podcast_1614786984_651549828a.class).setup();
        device.settle();
        // With nothing chosen yet, the list screen starts out with STREAM.
        assertEquals(PlayerType.STREAM, ReflectionHelpers.getField(list.get(), "playerType"));

        list.get().onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        // The started intent is passed to buildActivity below, so the settings screen gets the
        // same extras the menu put on it.
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class, next).setup().get();
        ListPreference playerType = (ListPreference) settings.findPreference("player_type");
        assertEquals("Stream", playerType.getSummary().toString());

        // the user taps the setting and picks the second entry
        shadowOf(settings.getListView()).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // the dismiss it posts stays unrun here
        // Idling the main looper runs the work that the click queued, and the summary and stored
        // value checked below depend on it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download, then play", playerType.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayerType(settings));

        // The screens read the player type only in onStart, so without this restart cycle the
        // field would still hold STREAM.
        list.pause().stop().restart().start().resume();
        assertEquals(PlayerType.DOWNLOAD, ReflectionHelpers.getField(list.get(), "playerType"));

        RecyclerView rows = list.get().findViewById(R.id.recycler);
        // A RecyclerView creates view holders only after measure and layout, so without these two
        // calls findViewHolderForAdapterPosition(0) returns null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1600);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity episode = Robolectric.buildActivity(Podcast_1614786984_651549828a_Episode.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        assertEquals(PlayerType.DOWNLOAD, ReflectionHelpers.getField(episode, "playerType"));
        // The episode screen's menu must open the same settings screen as the list screen's menu.
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        device.settle();
    }
}
