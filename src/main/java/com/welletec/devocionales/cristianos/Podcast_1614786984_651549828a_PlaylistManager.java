package com.welletec.devocionales.cristianos;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1614786984_651549828a_PlaylistManager extends IntentService {

    /**
     * Actions this service accepts. onHandleIntent matches them by exact string equality, so
     * senders must use these values unchanged.
     */
    private static final String ACTION_LOAD =
        "com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions are this prefix plus "broadcast.<NAME>", and receivers register using
     * getActionPrefix(). The same prefix, minus its trailing dot, is also the shared preferences
     * file name for the stored status, so editing it moves that file.
     */
    private static final String ACTION_PREFIX =
        "com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a.PlaylistManager.";

    /**
     * Extras live under a different namespace than the actions. Senders and receivers must use
     * these exact keys.
     */
    private static final String COMPONENT_PREFIX =
        "com.welletec.devocionales.cristianos.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME =
        COMPONENT_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
        COMPONENT_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS =
        COMPONENT_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID =
        COMPONENT_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        COMPONENT_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        COMPONENT_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        COMPONENT_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        COMPONENT_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        COMPONENT_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives a single service instance. ACTION_EXPAND and ACTION_SAVE read it, and
     * each successful load or expansion replaces it.
     */
    private static Playlist currentPlaylist;

    // The broadcaster
    private LocalBroadcastManager broadcaster;

    // The worker state tracking variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
     * Nothing in this class resets it once set.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy can mark the in-progress load or expansion as
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Creates an {@link IntentService}.
     */
    public Podcast_1614786984_651549828a_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Podcast_1614786984_651549828a_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that makes this service load the playlist from the
     * given file. If the service is already performing a task this action will
     * be queued.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Podcast_1614786984_651549828a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero maximum age turns off the staleness check in loadPlaylist. An intent without this
        // extra gets a one-day limit instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads the specified playlist.
     *
     * @param filename The filename to load the playlist from.
     * @param maxAgeMillisecs The maximum age for the playlist in milliseconds.
     * @return The loaded playlist, or null if no valid playlist can be loaded
     * for the specified parameters and set the status appropriately.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null when the playlist is stale, missing, unreadable, failed or cancelled. Only
        // a successful load produces a playlist.
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
            try {
                // The clock is read before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() &&
                    playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                    // For example, a timestamp 90000 ms old with a 60000 ms limit is STALE. A
                    // timestamp in the future gives a negative age and is also STALE. Neither case
                    // applies when the limit is 0.
                    long playlistAge = now - playlistFile.timestamp;
                    if (maxAgeMillisecs > 0 &&
                        (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = new Playlist(playlistFile, this, (byte) 0);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent makes it
                    // current and broadcasts it.
                    AudioService.playlistLoaded(playlist);
                }
            } catch (FileNotFoundException fileNFE) {
                // This catch must come before IOException, which it subclasses, so that a missing
                // file reports NOT_FOUND.
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Status is only overwritten after an exception. A cancelled or FAILED load leaves it
            // at LOADING, as set by the caller.
            if (loadStatus != PlaylistStatus.UNKNOWN) {
                setStatus(loadStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the last playlist builder status
     *
     * @param contextWrapper The wrapper for the context to get shared preferences
     * from.
     * @return The last status, or UNKNOWN if no status could be read.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        final String LAST_STATUS = "STATUS";
        // Must match the name used in saveStatus: ACTION_PREFIX without its final dot.
        final String PREFS_NAME = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1);

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(LAST_STATUS)) {
            // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
            playlistStatus = PlaylistStatus.valueOf(
                sharedPrefs.getString(LAST_STATUS, PlaylistStatus.UNKNOWN.
                    name()));
        }

        return playlistStatus;
    }

    /**
     * Gets the action prefix for broadcasts from this class. This is also used
     * within the broadcast receivers for this class to register with.
     *
     * @return The action prefix for this class's broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist
     *
     * @param current The current playlist
     */
    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    /**
     * Saves the specified playlist to the specified file and setStatus() updates
     * appropriately.
     *
     * @param current The current playlist to save
     * @param filename The file to save the playlist to.
     */
    private void savePlaylist(Playlist current, String filename) {
        // A null or empty filename, or no playlist at all, fails immediately. The error broadcast
        // then carries no filename extra if the filename is null.
        if (current == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy leaves this file object alone, so a save in
            // progress is not cancelled.
            playlistFile = new Playlist.PlaylistFile(current);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    // SAVED is stored before the broadcast so receivers that query the status see
                    // it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the status
     *
     * @param newStatus The new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Every change is persisted, so the static is* queries can see it from outside this
        // instance.
        status = newStatus;
        saveStatus("STATUS", status);
    }

    /**
     * Broadcasts that the playlist was saved
     *
     * @param filename The name of the file that the playlist was saved to.
     */
    private void broadcastSaved(String filename) {
        // construct an Intent tailored to signal the UI
        Intent sendIntent = new Intent();
        sendIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(sendIntent);
    }

    /**
     * Saves the specified playlist builder status
     *
     * @param key The name of the shared preference name-value pair.
     * @param statusValue The status to save.
     */
    private void saveStatus(String key, PlaylistStatus statusValue) {
        final String PREFS_NAME = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1);

        SharedPreferences sharedPrefs = getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, statusValue.name());
                // commit writes synchronously on the worker thread. Its result is ignored.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts that an error occurred
     *
     * @param filename The name of the file that the playlist was loaded or
     * saved to.
     * @param playlistId The id of the current playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        // construct an Intent tailored to signal the UI
        Intent sendIntent = new Intent();
        sendIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers must set the status before calling
        // broadcastError.
        sendIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            sendIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(sendIntent);
    }

    /**
     * Gets the current playlist
     *
     * @return The current playlist if one exists.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Shows if currently expanding
     *
     * @param contextWrapper The wrapper for the context to get shared preferences
     * from.
     * @return true if currently expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Based on the persisted status. If the process ends mid-task, the last value written
        // stays in place.
        PlaylistStatus lastStatus = readStatus(contextWrapper);
        return lastStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Shows if currently loading of expanding
     *
     * @param contextWrapper The wrapper for the context to get shared preferences
     * from.
     * @return true if currently loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus lastStatus = readStatus(contextWrapper);
        return lastStatus == PlaylistStatus.LOADING ||
            lastStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Shows if currently saving of expanding
     *
     * @param contextWrapper The wrapper for the context to get shared preferences
     * from.
     * @return true if currently savving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus lastStatus = readStatus(contextWrapper);
        return lastStatus == PlaylistStatus.SAVING ||
            lastStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates the initial instance of this service
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get the LocalBroadcastManager instance
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Destroys the instances
     */
    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled, but not while a save is under way. An
        // active expansion is always cancelled.
        if (status != PlaylistStatus.SAVING &&
            playlistFile != null && (playlistFile.state ==
            Playlist.PlaylistFile.PlaylistFileState.PENDING ||
            playlistFile.state ==
                Playlist.PlaylistFile.PlaylistFileState.RUNNING)) {
            playlistFile.state =
                Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.state ==
            Playlist.PlaylistBuilder.ExpanderState.PENDING ||
            playlistExpander.state ==
                Playlist.PlaylistBuilder.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the specified intent
     *
     * @param intent The intent to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // request, including validation.
                setStatus(PlaylistStatus.LOADING);

                // Get the extras supplied with the action
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                // Handle the action
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a successful load: the result is dropped and
                    // CANCELLED_LOADING is broadcast instead.
                    if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null &&
                            playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // construct an Intent tailored to signal the UI
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(ACTION_PREFIX +
                                "broadcast.PLAYLIST_LOADED");
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(playlist);
                            sendIntent.putExtra(EXTRA_FILENAME, filename);
                            sendIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                            broadcaster.sendBroadcast(sendIntent);
                        }
                    } else {
                        // construct an Intent tailored to signal the UI
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(ACTION_PREFIX +
                            "broadcast.PLAYLIST_NOT_LOADED");
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point the status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                        // if the file state was FAILED.
                        sendIntent.putExtra(EXTRA_STATUS, status.name());
                        sendIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(sendIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the extras supplied with the action
                Playlist current = getCurrentPlaylist();
                // Expansion needs a playlist that has already been loaded.
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = current.id;
                // All four ids must be supplied. 0 is not a valid resource id, and getStringArray
                // throws Resources.NotFoundException for it.
                final int contentsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename disables saving. A null filename still honours the flag,
                // and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) ?
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
                    false;

                // Handle the action
                Playlist builtPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                } else if (current != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistBuilder(
                            current.id, current.title);

                        if (playlistExpander != null) {
                            // Get the extras supplied with the action
                            String[] files = res.getStringArray
                                (contentsResId);
                            String[] titles = res.getStringArray
                                (titlesResId);
                            String[] descriptions = res.getStringArray
                                (descriptionsResId);
                            String[] trackTypes = res.getStringArray
                                (trackTypesResId);

                            // Metadata is copied from the current playlist. Only the tracks come
                            // from the resource arrays.
                            playlistExpander.description = current.description;
                            playlistExpander.category = current.category;
                            playlistExpander.author = current.author;
                            playlistExpander.language = current.language;
                            builtPlaylist = playlistExpander.addTracks(files,
                                titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked first so a playlist built after a cancel is never
                // published.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (builtPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.playlistExpanded(builtPlaylist);
                    if (builtPlaylist != null) {
                        // construct an Intent tailored to signal the UI
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(ACTION_PREFIX +
                            "broadcast.PLAYLIST_EXPANDED");
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current before the broadcast so receivers see the expanded
                        // playlist.
                        setCurrentPlaylist(builtPlaylist);
                        sendIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
                        broadcaster.sendBroadcast(sendIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so status moves EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(builtPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Get the extras supplied with the action
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Handle the action
                Playlist current = getCurrentPlaylist();
                savePlaylist(current, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Cancels the running work when a cancel intent arrives, then calls super()
     *
     * @param intent The intent to start with
     * @return The start mode
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel takes effect while onHandleIntent is busy on
        // the worker thread. The cancel intent is still queued by super, and onHandleIntent
        // ignores it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state =
                        Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
