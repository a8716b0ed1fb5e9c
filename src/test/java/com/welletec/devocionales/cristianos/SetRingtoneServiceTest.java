/*
 * Starts SetRingtoneService with an audio item, a folder and a ringtone type, and reads the result
 * from the local broadcast it sends back, either RINGTONE_SET or ERROR. MediaStoreStandIn is
 * registered under the "media" authority, so the service's media store inserts land in its rows
 * list. The test then checks three things: the downloaded copy, the inserted row, and which of
 * RingtoneManager's default sounds now point at that row.
 */
package com.welletec.devocionales.cristianos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SetRingtoneService as setTrackAs starts it (no menu offers it today). */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * One prefix serves as both the extra keys and the broadcast actions, and setAs removes it
     * from the action it returns.
     */
    private static final String P = "com.welletec.devocionales.cristianos.SetRingtoneService.";
    private DeviceHost device;
    /**
     * The receiver fills this list and setAs clears it, so each call sees only its own broadcast.
     */
    private final List<Intent> results = new ArrayList<>();
    private MediaStoreStandIn mediaStore;

    /** The device's media store: takes the new entry and knows its type. */
    public static class MediaStoreStandIn extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Each id is the row count after the add, so the first insert returns the uri with /1
            // appended, which the notification test expects as the last path segment.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        device = new DeviceHost();
        // "media" is the MediaStore authority, so content resolver calls on MediaStore uris reach
        // this provider.
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT); // as the list screen registers it
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * Builds an AUDIO_FILE item titled "Daily Psalm" for the uri and starts the service. It waits
     * for a broadcast and returns the action without P, so P + "RINGTONE_SET" becomes
     * "RINGTONE_SET". The list is cleared before starting so that a broadcast left over from an
     * earlier call can't end the wait.
     */
    private String setAs(String uri, int type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = "Daily Psalm";
        builder.type = AudioItem.Type.AUDIO_FILE;
        Intent intent = new Intent(device.app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", builder.build());
        intent.putExtra(P + "AUDIO_FOLDER", "");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        results.clear();
        device.app.startService(intent);
        device.waitFor(() -> !results.isEmpty());
        return results.get(0).getAction().substring(P.length());
    }

    @Test
    public void episodeBecomesTheDefaultNotificationSound() throws Exception {
        // PodcastHost serves /episodes/2.wav on its default port 8765.
        String uri = "http://localhost:8765/episodes/2.wav";
        assertEquals("RINGTONE_SET", setAs(uri, RingtoneManager.TYPE_NOTIFICATION));

        // For TYPE_NOTIFICATION the copy is expected in the public Notifications directory, named
        // after the uri's last path segment.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "2.wav");
        // PodcastHost builds each episode's bytes the same way every time, so fetching the file
        // again gives bytes to compare the copy against.
        try (InputStream in = new URL(uri).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        ContentValues row = mediaStore.rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(true, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(false, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The default notification sound must be the uri insert returned: the media authority with
        // id 1, because this was the first insert.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("media", sound.getAuthority());
        assertEquals("1", sound.getLastPathSegment());
        // Only the requested type changes, so the default ringtone stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingEpisodeBroadcastsError() {
        // PodcastHost answers 404 for missing.wav, so the service broadcasts ERROR.
        assertEquals("ERROR", setAs("http://localhost:8765/episodes/missing.wav", RingtoneManager.TYPE_ALARM));
        // The error message extra uses its own key, which does not start with P.
        assertTrue(results.get(0).getStringExtra("com.welletec.devocionales.cristianos.extra.ERROR_MESSAGE").length() > 0);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_ALARM));
    }
}
