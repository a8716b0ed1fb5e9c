/*
 * Checks the Playlist and AudioItem rules on small playlists built from three fixed items. The
 * tests cover identity by name, current-index lookups and bounds, how next and previous move under
 * each repeat mode, and a save-and-load round trip through a PlaylistFile in the app's files
 * directory. They also cover the exact exception types for a missing or broken file, a cancelled
 * builder, AudioItem kinds taken from their URI and type, sameness against equality, and a Parcel
 * round trip.
 */
package com.welletec.devocionales.cristianos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist and track rules the episode list and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application, which supplies the files directory that PlaylistFile reads and
     * writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds an item from only a URI and a type, so every other field keeps the builder's default.
     */
    private static AudioItem item(String uri, AudioItem.Type type) {
        AudioItem.Builder b = new AudioItem.Builder();
        b.uri = uri;
        b.type = type;
        return b.build();
    }

    private Playlist playlist(String name, int size) {
        Playlist.Builder b = new Playlist.Builder(context);
        b.name = name;
        // Slices the same three items, so size must lie between 0 and 3; above that subList
        // throws.
        b.items = Arrays.asList(item("http://host/0", null), item("http://host/1", null), item("http://host/2", null)).subList(0, size);
        return b.build();
    }

    @Test
    public void sameListCurrentIndexAndLookups() {
        Playlist p = playlist("Podcast/list", 3);
        // q has one item and a current index, yet it is the same list as p, so isSameAs goes by
        // name.
        Playlist q = playlist("Podcast/list", 1);
        q.setCurrentIndex(0);
        assertTrue(p.isSameAs(q));
        assertFalse(p.isSameAs(playlist("Other/list", 3)) || p.isSameAs(null));
        // A newly built playlist has no current item until an index is set.
        assertNull(p.getCurrentItem());
        p.setCurrentIndex(2);
        assertEquals("http://host/2", p.getCurrentItem().uri);
        assertTrue(p.isCurrent(2) && !p.isCurrent(1));
        assertEquals(1, p.indexOf("http://host/1"));
        assertEquals(-1, p.indexOf("http://host/9"));
        assertTrue(p.isValidIndex(0) && p.hasTrack(2));
        // Valid indexes run from 0 to size - 1.
        assertFalse(p.isValidIndex(-1) || p.isValidIndex(3) || p.hasTrack(3));
        assertNull(p.getItem(3));
    }

    @Test
    public void nextAndPreviousFollowRepeatModeAndBounds() {
        Playlist p = playlist("Podcast/list", 3);
        Playlist.AdvanceMode manual = Playlist.AdvanceMode.MANUAL, auto = Playlist.AdvanceMode.AUTOMATIC;
        // OFF: from no track to the first, stops (-1, staying put) at either end
        assertEquals(Arrays.asList(0, 1, 2, -1, 2, 1, 0, -1, 0), Arrays.asList(p.next(manual), p.next(auto),
                p.next(manual), p.next(auto), p.getCurrentIndex(), p.previous(), p.previous(), p.previous(), p.getCurrentIndex()));
        // ONE_TRACK: an automatic advance repeats track 0, while a manual next still moves on to
        // 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(Arrays.asList(0, 1), Arrays.asList(p.next(auto), p.next(manual)));
        // ALL_TRACKS, starting from 1: manual next gives 2, automatic next wraps to 0, and
        // previous wraps back to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(Arrays.asList(2, 0, 2), Arrays.asList(p.next(manual), p.next(auto), p.previous()));
        Playlist empty = playlist("Podcast/empty", 0);
        // An empty playlist gives -1 both ways.
        assertEquals(Arrays.asList(-1, -1), Arrays.asList(empty.next(manual), empty.previous()));
    }

    @Test
    public void playlistFileWritesAndReadsTheWholePlaylist() throws Exception {
        // Parallel arrays of URIs, titles, descriptions and type names, one entry per track.
        Playlist p = new Playlist.PlaylistBuilder("Podcast/list", "Title").addTracks(new String[] {"http://host/a", "b.mp3"},
                new String[] {"A", "B"}, new String[] {"da", "db"}, new String[] {"AUDIO_FILE", "LIVE_STREAM"}).build();
        p.description = "desc";
        p.setCurrentIndex(1);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.items.get(0).artist = "artist";
        p.items.get(0).duration = 90;
        Playlist.PlaylistFile out = new Playlist.PlaylistFile(p);
        out.save(context, "list.json");
        Playlist.PlaylistFile in = new Playlist.PlaylistFile();
        in.load(context, "list.json");
        // A new Playlist is built from the loaded file, so the comparison shows what survives the
        // round trip.
        Playlist q = new Playlist(in, context, (byte) 0);
        assertEquals(out.timestamp, in.timestamp);
        // The current index 1 and the item fields set above come back; the owner id is the part of
        // the name before the slash.
        assertEquals(Arrays.asList(p.id, p.title, p.description, p.type, p.repeatMode, p.shuffleMode, p.lastUpdated, 1, "Podcast", p.items),
                Arrays.asList(q.id, q.title, q.description, q.type, q.repeatMode, q.shuffleMode, q.lastUpdated, q.getCurrentIndex(), q.ownerId, q.items));

        // The exact classes are compared: a missing file gives FileNotFoundException and truncated
        // JSON gives plain IOException.
        assertEquals(FileNotFoundException.class, loadError("missing.json"));
        Files.write(new File(context.getFilesDir(), "broken.json").toPath(), "{\"items\": 3".getBytes("UTF-8"));
        assertEquals(IOException.class, loadError("broken.json"));

        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("Podcast/list", "Title");
        cancelled.cancel();
        // Once cancelled, the builder's build returns null even after tracks are added.
        assertNull(cancelled.addTracks(new String[] {"a"}, new String[] {"A"}, new String[] {""}, new String[] {"AUDIO_FILE"}).build());
    }

    /**
     * Returns null when the file loads and the exception's class when it fails.
     */
    private Class<?> loadError(String fileName) {
        try {
            new Playlist.PlaylistFile().load(context, fileName);
            return null;
        } catch (IOException e) {
            return e.getClass();
        }
    }

    @Test
    public void audioItemKindsSamenessAndParcel() {
        AudioItem remote = item("https://host/a.mp3", AudioItem.Type.AUDIO_FILE);
        AudioItem asset = item("sounds/a.mp3", AudioItem.Type.UNSUPPORTED);
        assertTrue(remote.isRemote() && !remote.isLocal() && !remote.isAsset() && !remote.isUnsupported());
        assertTrue(item("http://h/a", null).isRemote() && item("file:///a.mp3", null).isLocal() && item("/a.mp3", null).isLocal());
        // A relative path is an asset, and the UNSUPPORTED type alone makes it unsupported.
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isLocal() && asset.isUnsupported());
        assertFalse(AudioItem.empty().isAsset() || AudioItem.empty().isRemote());

        AudioItem retitled = item("https://host/a.mp3", AudioItem.Type.AUDIO_FILE);
        retitled.title = "other";
        // Items with the same URI and type are the same even with different titles, and two nulls
        // count as the same, although equals still tells the two items apart.
        assertTrue(AudioItem.areSame(remote, retitled) && AudioItem.areSame(null, null));
        assertNotEquals(remote, retitled);
        assertFalse(AudioItem.areSame(remote, null) || AudioItem.areSame(null, remote) || AudioItem.areSame(remote, asset));

        remote.artist = "artist";
        remote.date = "2020-01-01";
        remote.duration = 61;
        Parcel parcel = Parcel.obtain();
        remote.writeToParcel(parcel, 0);
        // The position is rewound to 0 before reading; without that, createFromParcel would start
        // reading at the end of the written data.
        parcel.setDataPosition(0);
        assertEquals(remote, AudioItem.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }
}
