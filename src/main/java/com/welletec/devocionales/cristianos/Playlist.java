package com.welletec.devocionales.cristianos;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with a current position and the repeat and shuffle modes. Built from
 * the resource arrays ({@link Builder}, {@link PlaylistBuilder}) or read back from a JSON file
 * ({@link PlaylistFile}).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistType { MANUAL }

    /** MANUAL = the user asked for the next track; AUTOMATIC = the current track completed. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String name, title, description, category, author, language, folder;
    public PlaylistType type = PlaylistType.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** When the tracks were built (ms). */
    public long lastUpdated;
    /** The current index, -1 for none. */
    public int position = -1;
    public List<AudioItem> items = new ArrayList<>();
    public String detailClassName;
    public String ownerClassName = "";
    public String ownerId = "";
    public AudioService.State playerState = AudioService.State.Stopped;

    private Playlist(String id, String detailClassName, List<AudioItem> items) {
        this.id = id;
        this.name = id;
        this.detailClassName = detailClassName;
        ownerClassName = detailClassName != null ? detailClassName : "";
        int slash = id != null ? id.indexOf('/') : -1;
        ownerId = slash >= 0 ? id.substring(0, slash) : "";
        if (items != null) {
            this.items = new ArrayList<>(items);
        }
    }

    /**
     * Makes the playlist a {@link PlaylistFile} has loaded.
     */
    public Playlist(PlaylistFile file, Context context, byte unused) {
        this(file.playlist.id, file.playlist.detailClassName, file.playlist.items);
        Playlist p = file.playlist;
        name = p.name;
        title = p.title;
        description = p.description;
        category = p.category;
        author = p.author;
        language = p.language;
        folder = p.folder;
        type = p.type;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        lastUpdated = p.lastUpdated;
        position = p.position;
    }

    /**
     * Playlist needs no set-up beyond loading the class; this only makes sure that has happened.
     */
    public static void ensureInitialized() {
    }

    /**
     * Whether the list is built by the playlist manager (expanded and saved) rather than in place.
     */
    public static boolean isExpandable(Context c) {
        return c.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean hasTrack(int i) {
        return isValidIndex(i);
    }

    /** The item at i, null when i is not a valid index. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /** The uri at i, null when i is not a valid index. */
    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return position;
    }

    public void setCurrentIndex(int i) {
        position = i;
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    public boolean isCurrent(int i) {
        return i >= 0 && i == position;
    }

    /** The first index whose item has this uri, -1 when none. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same list (same id), whatever its tracks and position. */
    public boolean isSameAs(Playlist other) {
        return other != null && EqualityUtils.equal(id, other.id);
    }

    /**
     * Moves to the next track and returns its index, or returns -1 and stays put when there is
     * none. No current track goes to 0; AUTOMATIC with ONE_TRACK stays on the track; ALL_TRACKS
     * wraps from the last track to the first.
     */
    public int next(AdvanceMode mode) {
        int size = items.size();
        int i;
        if (size == 0) {
            return -1;
        } else if (!isValidIndex(position)) {
            i = 0;
        } else if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            i = position;
        } else if (position + 1 < size) {
            i = position + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            i = 0;
        } else {
            return -1;
        }
        position = i;
        return i;
    }

    /**
     * Moves to the previous track, as {@link #next}: no current track goes to 0, ALL_TRACKS
     * wraps from the first track to the last, otherwise -1 at the first track.
     */
    public int previous() {
        int size = items.size();
        int i;
        if (size == 0) {
            return -1;
        } else if (!isValidIndex(position)) {
            i = 0;
        } else if (position > 0) {
            i = position - 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            i = size - 1;
        } else {
            return -1;
        }
        position = i;
        return i;
    }

    /**
     * Builds a playlist in place; {@link #name} becomes its id.
     */
    public static class Builder {
        public enum State { LOADING, LOADED, CANCELLED }

        public String name;
        public PlaylistType type;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String detailClassName;
        /** Null builds an empty list. */
        public List<AudioItem> items;
        public long timestamp;
        public State state;

        public Builder(Context c) {
        }

        public Playlist build() {
            Playlist p = new Playlist(name, detailClassName, items);
            p.type = type;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.lastUpdated = timestamp;
            return p;
        }
    }

    /**
     * Reads and writes a whole playlist as JSON in the app's private files folder. The manager
     * may set {@link #state} to CANCELLED from another thread.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /** When the file was saved (ms). */
        public long timestamp;
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist p) {
            playlist = p;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Reads the file; FileNotFoundException when it is missing, IOException when it is not a
         * playlist.
         */
        public void load(Context c, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = PlaylistFileState.RUNNING;
            try (InputStream in = c.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                List<AudioItem> items = new ArrayList<>();
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem.Builder b = new AudioItem.Builder();
                    b.uri = o.getString("uri");
                    b.title = o.optString("title", null);
                    b.description = o.optString("description", null);
                    b.type = AudioItem.Type.valueOf(o.getString("type"));
                    AudioItem item = b.build();
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.date = o.optString("date", null);
                    item.duration = o.optLong("duration");
                    items.add(item);
                }
                Playlist p = new Playlist(json.optString("id", null),
                    json.optString("detailClassName", null), items);
                p.name = json.optString("name", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.category = json.optString("category", null);
                p.author = json.optString("author", null);
                p.language = json.optString("language", null);
                p.folder = json.optString("folder", null);
                p.type = readEnum(json, "type", PlaylistType.class);
                p.shuffleMode = readEnum(json, "shuffleMode", ShuffleMode.class);
                p.repeatMode = readEnum(json, "repeatMode", RepeatMode.class);
                p.lastUpdated = json.optLong("lastUpdated");
                p.position = json.optInt("position", -1);
                timestamp = json.getLong("timestamp");
                playlist = p;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                state = PlaylistFileState.FINISHED;
            }
        }

        /**
         * Writes the playlist, stamped with the time of saving.
         */
        public void save(Context c, String fileName) throws IOException {
            state = PlaylistFileState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                Playlist p = playlist;
                JSONArray array = new JSONArray();
                for (AudioItem item : p.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("date", item.date)
                        .put("duration", item.duration).put("type", item.type.name()));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", p.id)
                    .put("name", p.name).put("title", p.title).put("description", p.description)
                    .put("category", p.category).put("author", p.author).put("language", p.language)
                    .put("folder", p.folder).put("type", nameOf(p.type))
                    .put("shuffleMode", nameOf(p.shuffleMode)).put("repeatMode", nameOf(p.repeatMode))
                    .put("lastUpdated", p.lastUpdated).put("position", p.position)
                    .put("detailClassName", p.detailClassName).put("items", array);
                try (OutputStream out = c.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
            state = PlaylistFileState.FINISHED;
        }

        private static String nameOf(Enum<?> e) {
            return e != null ? e.name() : null;
        }

        private static <E extends Enum<E>> E readEnum(JSONObject json, String key, Class<E> type) {
            String value = json.optString(key, null);
            return value != null ? Enum.valueOf(type, value) : null;
        }
    }

    /**
     * Builds a playlist from the track resource arrays on the manager's worker thread; {@link
     * #cancel} may come from another thread.
     */
    public static class PlaylistBuilder {
        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        public String description, category, author, language;
        public volatile ExpanderState state = ExpanderState.PENDING;
        private final String id, title;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry; types are AudioItem.Type names. Arrays that are missing or
         * of unequal length add nothing.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            if (files != null && titles != null && descriptions != null && types != null
                && files.length == titles.length && files.length == descriptions.length
                && files.length == types.length) {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Builder b = new AudioItem.Builder();
                    b.uri = files[i];
                    b.title = titles[i];
                    b.description = descriptions[i];
                    b.type = AudioItem.Type.valueOf(types[i]);
                    items.add(b.build());
                }
            }
            return this;
        }

        /** The playlist, or null when cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist p = new Playlist(id, null, items);
            p.title = title;
            p.description = description;
            p.category = category;
            p.author = author;
            p.language = language;
            p.type = PlaylistType.MANUAL;
            p.lastUpdated = System.currentTimeMillis();
            state = ExpanderState.FINISHED;
            return p;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
