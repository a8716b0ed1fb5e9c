/*
 * Each play resets the one MediaPlayer and picks a source: a cached file that still exists, an
 * asset under the playlist's folder, or the uri itself. It then prepares asynchronously.
 * onPrepared seeks to the pending start position and either starts the track or leaves it Paused.
 * setState is where every state change is published: to the playlist, to the current item's cache
 * status and as a STATE_CHANGED broadcast. Calls from the playlist manager's worker reach the
 * service through the static instance and are posted to a main-looper handler, so they run on the
 * thread that also handles start intents and player callbacks.
 */
package com.welletec.devocionales.cristianos;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player: plays the items of one Playlist with a MediaPlayer, driven by the action intents
 * below, and reports every change through local broadcasts. With useCache set, a downloaded copy
 * held by AudioCacheService is played instead of streaming the uri. A PLAY for a playlist it does
 * not hold sends the PLAYLIST_LOAD_INTENT and plays once playlistLoaded hands that playlist over.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String PREFIX = "com.welletec.devocionales.cristianos.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    public static final String EXTRA_FILE = PREFIX + "extra.FILE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * One fixed id, so each startPlayer replaces the same foreground notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * isPrepared treats only Playing and Paused as having a usable position and duration.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    /** The running instance, for the static calls the playlist manager makes from its worker. */
    private static volatile AudioService instance;

    /**
     * Updated from each start intent that carries EXTRA_PLAYER_TYPE, and echoed in every
     * STATE_CHANGED.
     */
    public int playerType;
    public State state = State.Stopped;
    /**
     * -1 while no track of the held playlist is loaded. setPlaylist resets it when a different
     * list arrives.
     */
    public int trackIndex = -1;

    private MediaPlayer player;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * onPrepared reads startWhenPrepared, and a PAUSE during Preparing clears it. streaming and
     * cached describe the source chosen by the last play and are not cleared on stop.
     */
    private boolean useCache = true, autoPlay = true, startWhenPrepared, streaming, cached;
    /** Where the next prepared track starts (ms), -1 for the beginning. */
    private int startPosition = -1;
    /**
     * These hold a deferred PLAY while the playlist manager loads its playlist. playlistLoaded
     * uses them only when the ids match.
     */
    private String pendingPlaylistId;
    private int pendingIndex, pendingSeek;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Binding completes asynchronously. Until it does, cacheService is null, so an early
            // play ignores cached copies and markStatus does nothing.
            cacheService = (AudioCacheService) ((AudioBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** Plays the track a PLAY asked for once the playlist manager has loaded its playlist. */
    public static void playlistLoaded(final Playlist p) {
        // instance is read once, so onDestroy clearing it concurrently can't null it between the
        // check and the post.
        final AudioService service = instance;
        if (service != null && p != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A later PLAY for another playlist replaces pendingPlaylistId, so a load that
                    // arrives late is ignored.
                    if (p.id != null && p.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(p);
                        service.play(service.pendingIndex, service.pendingSeek);
                    }
                }
            });
        }
    }

    /** Takes the new items of the held playlist, keeping the current item (found by uri). */
    public static void playlistExpanded(final Playlist p) {
        final AudioService service = instance;
        if (service != null && p != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Playlist held = service.playlist;
                    // Only a different object for the same playlist is merged in. The held object
                    // stays, keeping its repeat mode, shuffle mode and player state.
                    if (held != null && held != p && held.isSameAs(p)) {
                        AudioItem current = service.currentItem != null ? service.currentItem : held.getCurrentItem();
                        held.items = p.items;
                        held.lastUpdated = p.lastUpdated;
                        // Example: the current uri was at index 2 and the expanded list prepends 3
                        // items, so the index becomes 5. If the uri is gone, the index is -1.
                        int index = current != null ? held.indexOf(current.uri) : -1;
                        held.setCurrentIndex(index);
                        // trackIndex follows only when a track is loaded. If it is -1, it stays
                        // -1.
                        if (service.trackIndex != -1) {
                            service.trackIndex = index;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is on the main looper, and the static methods above post to it from other
        // threads.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Notification channels exist only from API 26, where the foreground notification needs
        // CHANNEL_ID to be registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE creates the cache service if it isn't running. The binding is released
        // in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // instance is published last, once the handler and player it is used for exist.
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // The previous player type is kept when the extra is absent.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY naming a playlist other than the held one (or arriving before any is held) is
            // deferred to the playlist manager. A PLAY without an id plays from the held playlist.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                // playlistLoaded plays it once the manager has loaded that playlist
                PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                pendingPlaylistId = id;
                pendingIndex = index;
                pendingSeek = seek;
                try {
                    if (load == null) {
                        // A missing load intent takes the same error path as a cancelled one.
                        throw new PendingIntent.CanceledException();
                    }
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    fail(getString(R.string.error_no_playlist));
                }
            } else {
                play(index, seek);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A PAUSE while Preparing only clears startWhenPrepared, so onPrepared stops at
            // Paused. A PAUSE while Stopped or Paused does nothing.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
                sendPosition(player.getCurrentPosition());
                // false leaves the notification showing while the service leaves the foreground.
                stopForeground(false);
            } else if (state == State.Preparing) {
                startWhenPrepared = false;
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if ((ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) && playlist != null) {
            // The playlist's next and previous apply its repeat and shuffle rules. A negative
            // result leaves playback unchanged.
            int index = ACTION_NEXT.equals(action) ? playlist.next(Playlist.AdvanceMode.MANUAL) : playlist.previous();
            if (index >= 0) {
                play(index, -1);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays item index of the held playlist (a negative index means its current index, else 0)
     * from seek ms (negative: the kept start position, or the beginning). The track already
     * loaded is resumed rather than prepared again.
     */
    private void play(int index, int seek) {
        // Example: index -1 with current index 3 gives 3. With current index -1 it gives 0.
        if (playlist != null && index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null || item.isUnsupported()) {
            // An unsupported item reports its uri. A missing item reports either no playlist or no
            // track.
            fail(item != null ? item.uri : getString(playlist == null ? R.string.error_no_playlist : R.string.no_track));
            return;
        }
        // The same index and uri while not Stopped means resume without resetting the player.
        if (state != State.Stopped && index == trackIndex && AudioItem.areSame(item, currentItem)) {
            if (seek >= 0) {
                seekTo(seek);
            }
            if (state == State.Preparing) {
                startWhenPrepared = true;
            } else {
                startPlayer();
            }
            return;
        }
        // Replaying the same track after a stop counts as unchanged, so a kept startPosition
        // survives and no TRACK_CHANGED is sent.
        boolean changed = index != trackIndex || !AudioItem.areSame(item, currentItem);
        if (changed && state != State.Stopped) {
            // The outgoing item is marked STOPPED before currentItem is replaced, because
            // markStatus works on currentItem.
            markStatus(CacheItem.CacheStatus.STOPPED);
        }
        playlist.setCurrentIndex(index);
        trackIndex = index;
        currentItem = item;
        if (changed) {
            startPosition = -1;
            send(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
            send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_TITLE, getNowPlayingText()));
        }
        if (seek >= 0) {
            // An explicit seek overrides any position kept from an earlier seekTo.
            startPosition = seek;
        }
        startWhenPrepared = autoPlay;
        String path = null;
        if (useCache && cacheService != null && cacheService.hasCachedFile(item.uri)) {
            path = cacheService.getFilePath(item.uri);
            // A cache entry whose file has since been removed from disk falls back to the item's
            // own source.
            if (!new File(path).exists()) {
                path = null;
            }
        }
        cached = path != null;
        // Only remote uris count as streaming, so isBuffering stays false for cached files and
        // assets.
        streaming = !cached && item.isRemote();
        try {
            player.reset();
            if (cached) {
                player.setDataSource(path);
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets are opened relative to the playlist's folder when it has one.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync, so a PAUSE that arrives meanwhile takes the
            // Preparing branch.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Sources of unknown length report a non-positive duration and keep the item's value.
        // Example: 61001 ms gives (61001 + 999) / 1000 = 62 s.
        if (mp.getDuration() > 0) {
            // kept in the item (seconds, rounded up): the screens size their seek bar from it
            currentItem.duration = (mp.getDuration() + 999) / 1000;
        }
        // A position of 0 is not sought, because that is where playback starts anyway.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            sendPosition(startPosition);
        }
        // The start position is used up here, so the next track doesn't inherit it.
        startPosition = -1;
        if (startWhenPrepared) {
            startPlayer();
        } else {
            setState(State.Paused);
        }
    }

    private void startPlayer() {
        player.start();
        setState(State.Playing);
        // Every start reposts the foreground notification with the current title. PAUSE takes the
        // service out of the foreground without removing the notification.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.now_playing, currentItem.title))
                .setOngoing(true)
                .build());
    }

    /** Track finished: the playlist's repeat mode picks the next one, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // a finished episode starts over next time
        sendPosition(0);
        // AUTOMATIC lets the playlist apply its repeat mode, and -1 ends playback.
        int next = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (next >= 0) {
            // A seek of 0 starts the next track at the beginning, replacing any kept position.
            play(next, 0);
        } else {
            player.reset();
            setState(State.Stopped);
            stopForeground(true);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so the player does not call onCompletion after
        // it.
        fail(getCurrentItem().uri + " (" + what + ", " + extra + ")");
        return true;
    }

    private void stopPlayback() {
        if (state != State.Stopped) {
            // The position is read only when prepared. A stop during Preparing reports none.
            if (isPrepared()) {
                sendPosition(player.getCurrentPosition());
            }
            player.reset();
            setState(State.Stopped);
        }
        // This also runs when already stopped, so a STOP always takes the service out of the
        // foreground.
        stopForeground(true);
    }

    private void fail(String detail) {
        player.reset();
        setState(State.Stopped);
        stopForeground(true);
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_message, detail)));
    }

    /** Also keeps the current item's cache status (the rows' label) in step with the player. */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state, so whoever holds the playlist sees the player's
            // state.
            playlist.playerState = newState;
        }
        if (newState == State.Playing) {
            markStatus(streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
        } else if (newState != State.Preparing) {
            markStatus(newState == State.Paused ? CacheItem.CacheStatus.PAUSED : CacheItem.CacheStatus.STOPPED);
        }
        // getCurrentItem gives the empty item when none is loaded, so the extra is never null.
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, getCurrentItem()));
    }

    private void markStatus(CacheItem.CacheStatus status) {
        // Does nothing before the cache service binds or before any track is loaded.
        if (cacheService != null && currentItem != null) {
            cacheService.setStatus(currentItem.uri, status);
        }
    }

    private void sendPosition(int position) {
        send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_FILE, getCurrentItem().uri)
                .putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that holds this service weakly.
        return new AudioBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // instance is cleared only if it still points here, so a newer instance isn't unset.
        if (instance == this) {
            instance = null;
        }
        // Drops posted playlistLoaded and playlistExpanded work so it cannot reach the player
        // after release.
        handler.removeCallbacksAndMessages(null);
        if (state != State.Stopped) {
            // Publishes the final Stopped state and cache status before the player is released.
            setState(State.Stopped);
        }
        player.release();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds p; a different list clears trackIndex, the same list takes over the player state and
     * the durations learned while preparing its tracks.
     */
    public void setPlaylist(Playlist p) {
        if (p != null) {
            // Example: a reloaded list whose item has no duration gets 62 s from the held item
            // with the same uri. An item the held list lacks keeps its own value.
            if (p.isSameAs(playlist)) {
                p.playerState = state;
                for (AudioItem item : p.items) {
                    AudioItem known = playlist.getItem(playlist.indexOf(item.uri));
                    if (item.duration <= 0 && known != null) {
                        item.duration = known.duration;
                    }
                }
            } else {
                trackIndex = -1;
            }
        }
        // A null p clears the held playlist but leaves trackIndex as it was.
        playlist = p;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Ignored when no playlist is held.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** False: a PLAY prepares the track and waits (Paused) instead of starting it. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public int getCurrentPosition() {
        // -1 means no usable position, while Stopped or Preparing.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // 0 means no known duration, while Stopped or Preparing.
        return isPrepared() ? player.getDuration() : 0;
    }

    public State getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public String getNowPlayingText() {
        // Falls back to the no_track text before any track is loaded.
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public boolean isActive() {
        return state != State.Stopped;
    }

    public boolean isBuffering() {
        // Buffering is reported only for remote sources that are still preparing.
        return state == State.Preparing && streaming;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPlayingCached() {
        // Describes the last play's source, even after a stop.
        return cached;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** Seeks now when prepared (and broadcasts POSITION_CHANGED), else sets the next start position. */
    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            sendPosition(ms);
        } else {
            // Kept for onPrepared, or for a later play of the same track. A play that changes
            // track clears it.
            startPosition = ms;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
