/*
 * Shows one podcast episode from a playlist, with play, pause, seek, download, delete and share
 * controls, and keeps those controls in step with two bound services: an audio player service and
 * an audio cache service. onStart takes the playlist from the podcast's playlist manager, loads
 * the track named by the saved state or the TRACK_INDEX extra, binds both services and registers
 * three local broadcast receivers; onStop undoes all of this. Commands leave through direct
 * service calls or startService intents, and results come back as ServiceConnection callbacks and
 * broadcasts that funnel into loadTrack, setupSeekBar, updateStatusText and the menu updaters.
 * trackIndex, playlist and the two service references are the state every handler shares, and a
 * trackIndex of -1 means no track is loaded.
 */
package com.welletec.devocionales.cristianos;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Service bindings and receivers exist only between onStart and onStop, so any handler may find
 * audioService or audioCacheService null and has to check before calling them.
 */
public class Podcast_1614786984_651549828a_Episode extends AndromoActivity {
    /** Index of this podcast in the parent activity class list */
    int parentClassIndex = -1;
    /**
     * Position of the shown episode in playlist. It stays -1 until loadTrack accepts an index that
     * has an item, and it is saved across recreation under the Track key.
     */
    private int trackIndex = -1;
    /**
     * Static, and read by both the context menu and onPrepareOptionsMenu; when it is false neither
     * menu offers download entries.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Read in onCreateOptionsMenu to decide whether the share item is pinned to the toolbar with
     * its icon or removed from the menu.
     */
    private boolean showShareItem = true;
    /**
     * Can be replaced in onServiceConnected by the service's own Playlist object, so index changes
     * the service makes become visible here through the same reference.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These three receivers are non-null exactly while registered: onStart registers each only
     * when its field is null, and onStop unregisters it and sets the field back to null, so none
     * is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set before bindService is called so a second onStart does not bind again while the first
     * connection is still pending; onStop clears it together with audioBound.
     */
    private boolean audioBindRequested;
    private boolean audioBound;
    /**
     * Taken from the binder's reference on connect and cleared on disconnect or in onStop. It is
     * null from onStart until the connection callback arrives, which is why every use checks it
     * first.
     */
    private AudioService audioService;
    /**
     * Same pairing as the audio fields, for the cache service, which onStart also starts with
     * startService before binding to it.
     */
    private boolean audioCacheBindRequested;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Looked up lazily and cached; several methods repeat the findViewById lookup whenever the
     * field is still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusTextView;
    private ProgressBar downloadProgress;
    /**
     * Cached view lookups. onStop resets only statusTextView and seekBar, so the two time views
     * keep their references across a restart.
     */
    private TextView timeCurrentView, timeTotalView;
    private SeekBar seekBar;
    /**
     * Play mode used by the play button and the Play context item, overwritten from
     * PodcastPreferences on every onStart. In playCurrentTrack, STREAM plays an uncached remote
     * file directly and any other value downloads it first.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created with the activity on the main thread, so the delayed status reset posted after a
     * delete runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Last background color from onToolbarSwatchReady, painted behind the player controls and the
     * episode header.
     */
    private int toolbarColor;
    /**
     * Color applied to icons and texts by applyToolbarTint; replaced by the toolbar title color or
     * by the toolbar theme's text color when either is available.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu is first
     * created, and the updaters skip any item that is still null.
     */
    private MenuItem gotoCurrentTrackItem, downloadItem, cancelDownloadItem, deleteItem;
    /**
     * Static helper shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same class array that onCreate searches first when it computes parentClassIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1614786984_651549828a_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers all three receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1614786984_651549828a_activity_title);

        // Inflate and attach the music player controls view stub
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is present only until its first inflation, because inflate replaces it in the
        // view hierarchy. When it is missing, nothing is inflated and the control lookups below
        // simply find nothing.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // The inflated root keeps the id from episode_controls instead of taking over the
            // stub's id. Later lookups of music_controls therefore depend on that layout's own
            // root id.
            viewStub.setInflatedId(View.NO_ID);

            // inflate ViewStub before get view
            View inflated = viewStub.inflate();
            if (inflated == null) {
                // couldn't inflate the podcast music player control layout, hide the stub view
                viewStub.setVisibility(View.GONE);
            }
        }

        // The click listeners used here are fields declared further down; instance field
        // initializers run when the object is constructed, before onCreate, so they are already
        // set. Registering the views for a context menu makes a long press open the menu built in
        // onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // On a new instance the index is always -1, so this search runs once per creation. Class
        // names in the arrays are relative to the package, so the package name plus a dot is
        // prefixed before comparing. Example: with a main array of Home and
        // Podcast_1614786984_651549828a, the match is at index 1 and the hidden array is never
        // read. With no match anywhere the result stays -1.
        if (parentClassIndex == -1) {
            // find this podcast in the first class list that contains it
            int[] classArrays = {R.array.activity_000_classes, R.array.hidden_activity_classes};
            int foundIndex = -1;
            // The outer loop ends as soon as a match is found, so the result is an index into
            // whichever array matched first; afterwards the two arrays cannot be told apart.
            for (int arrayIndex = 0; arrayIndex < classArrays.length && foundIndex == -1; arrayIndex++) {
                String[] parentClassNames = getResources().getStringArray(classArrays[arrayIndex]);
                String packagePrefix = getPackageName() + ".";
                for (int classIndex = 0; classIndex < parentClassNames.length; classIndex++) {
                    if ("com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a"
                            .equals(packagePrefix + parentClassNames[classIndex])) {
                        foundIndex = classIndex;
                        break;
                    }
                }
            }
            parentClassIndex = foundIndex;
        }

        // Reads back the trackIndex written by onSaveInstanceState; that value can be -1 when no
        // track had been loaded before the activity was destroyed.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1)
                    loadTrack(trackIndex);
            }
        }

        // Runs only when a playlist is already set at this point; onStart performs the same
        // first-launch load from the intent's TRACK_INDEX extra.
        if (playlist != null) {
            if (trackIndex == -1) {
                // on first launch no track is set
                Intent intent = getIntent();
                if (intent != null) {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast_1614786984_651549828a_PlaylistManager.getCurrentPlaylist();
                    loadTrack(intentTrackIndex);
                }
            }
        }

        // onDelayedAdLoad loads an ad into this same layout again later.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Android recommended volume control setting for media apps
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects the path that uses the toolbar theme's text color; onToolbarSwatchReady
        // applies the palette colors once they are known.
        applyToolbarTint(-1);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Handles a new launch of an instance that is already open. The new intent replaces
        // getIntent for later onStart calls, the manager's current playlist is preferred over the
        // one held here, and a track is loaded only when the extra is present.
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast_1614786984_651549828a_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
                playlist = currentPlaylist;

            int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (intentTrackIndex != -1)
                loadTrack(intentTrackIndex);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundAndroidColor, int titleMainTextColor) {
        // -1 means the swatch supplied no background color; in that case only the tint is applied.
        if (backgroundAndroidColor != -1) {
            toolbarColor = backgroundAndroidColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null)
                view.setBackgroundColor(toolbarColor);
            view = (LinearLayout) findViewById(R.id.episode_header);
            if (view != null)
                view.setBackgroundColor(toolbarColor);
        }
        applyToolbarTint(titleMainTextColor);
    }

    /**
     * A backgroundTextColor of -1 falls back to the text color of the theme named by the
     * toolbar_theme attribute; when that attribute resolves to 0 the previous tintColor is kept.
     * SRC_IN keeps only the icon's shape and fills it with the tint, and the same color goes to
     * the time, status, track and date texts.
     */
    private void applyToolbarTint(int backgroundTextColor) {

        // apply tint color to play/pause images
        // check to see if we should use the same tint color used for the toolbar
        if (backgroundTextColor != -1) {
            tintColor = backgroundTextColor;
        } else {
            // get color attribute from new theme based on toolbar theme
            int contrastTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (contrastTheme != 0) {
                Context contrastContext = ThemeUtils.createThemedContext(this, contrastTheme);
                tintColor = ThemeUtils.getTextColor(contrastContext);
            }
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(tintColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Save the current track
        savedInstanceState.putInt("Track", trackIndex);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private ServiceConnection audioConnection =
            new ServiceConnection() {
                // Runs on the main thread after bindService succeeds. It first decides which
                // playlist both sides share, then refreshes the seek bar, the options menu and the
                // blink state.
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    // The binder carries a reference to the service object; when that reference is
                    // null, audioBound stays false and nothing else happens.
                    audioService = (AudioService) ((AudioBinder) binder).serviceRef.get();
                    if (audioService == null) {
                    } else {
                        audioBound = true;
                        // update seek bar position
                        setupSeekBar();
                        if (playlist != null) {
                            // get current playlist
                            Playlist servicePlaylist = audioService.getPlaylist();
                            // Four cases: the service has no tracks, so it takes this playlist; it
                            // holds the same list, so this screen adopts the service's object; it
                            // holds a different list that is idle, so that list is replaced; or a
                            // different list is preparing, playing or paused, and it is left
                            // running.
                            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            } else {
                                // we were working with a playlist but a different
                                // playlist was previously playing in audio service
                                if (playlist.isSameAs(servicePlaylist)) {
                                    // the service is working with the same playlist
                                    playlist = servicePlaylist;
                                } else if (servicePlaylist.playerState != AudioService.State.Preparing &&
                                        servicePlaylist.playerState != AudioService.State.Playing &&
                                        servicePlaylist.playerState != AudioService.State.Paused){
                                    // if nothing is playing play the playlist
                                    audioService.setPlaylist(playlist);
                                    audioService.playerType = 2;
                                }
                            }
                            // Rebuilds the options menu so the goto and download items reflect the
                            // playlist just chosen.
                            supportInvalidateOptionsMenu();
                            // sync view with playlist
                            // if the intent has a trackIndex and this track in the playlist and it is current
                            // show it as current track
                            if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                                // if this is the current track and paused stop the blinker
                                if (audioService.state == AudioService.State.Paused) {
                                    AudioItem item = playlist.getCurrentItem();
                                    if (item != null) {
                                        if (item.isSameAs(audioService.getCurrentItem()))
                                            stopBlinking();
                                    }
                                }
                            }
                        } else {
                            // Without a playlist of its own, this screen adopts the service's list
                            // only when it is non-empty, uses player type 2, and names this
                            // activity as its owner, either by the full class name or by an
                            // ownerId contained in that name; the service's current track is then
                            // shown.
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                                String activityClassName = Podcast_1614786984_651549828a_Episode.this.getClass().getName();
                                if (activityClassName.equals(servicePlaylist.ownerClassName) ||
                                        activityClassName.contains(servicePlaylist.ownerId)) {
                                    // the service is working with this activity's playlist
                                    playlist = servicePlaylist;
                                    loadTrack(playlist.getCurrentIndex());
                                }
                            }
                        }
                    }
                }

                // Called when the service connection is lost; later handlers find the null
                // reference and skip their service calls.
                public void onServiceDisconnected(ComponentName className) {
                    audioBound = false;
                    audioService = null;
                }
            };

    private ServiceConnection audioCacheConnection =
            new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    // audioCacheBound is set even if the reference resolves to null, so onStart
                    // will not bind again and onStop still unbinds.
                    audioCacheService = (AudioCacheService) ((AudioBinder) binder).serviceRef.get();
                    audioCacheBound = true;
                    if (audioCacheService != null) {
                        // The shared audio_cache.dat is merged first and this podcast's own cache
                        // file then becomes active; onStart repeats the same pair of calls when
                        // the service is already bound.
                        audioCacheService.mergeCache("audio_cache.dat");
                        audioCacheService.switchCache("Podcast_1614786984_651549828a_cache.dat");
                        // update status for current track
                        if (playlist != null) {
                            // Status text, stored position and download menu are refreshed only
                            // when a playlist exists and it has an item at trackIndex.
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                updateCacheStatus(item.uri);
                                // if the audio is already playing there is no point
                                // in showing the stored position
                                boolean audioReallyIsPlayingOrPaused = false;
                                if (audioService != null) {
                                    Playlist servicePlaylist = audioService.getPlaylist();
                                    // if the audio item is the current track for the audio service
                                    // and the playlist is the same as this playlist
                                    if (playlist.isSameAs(servicePlaylist)) {
                                        if (audioService.trackIndex == trackIndex)
                                            audioReallyIsPlayingOrPaused = true;
                                    }
                                }
                                if (!audioReallyIsPlayingOrPaused) {
                                    // restore download progress
                                    restoreDownloadProgress(item.uri);
                                }
                            }
                            updateDownloadMenu();
                        }
                    }
                }

                public void onServiceDisconnected(ComponentName className) {
                    audioCacheBound = false;
                    audioCacheService = null;
                }
            };


    /**
     * Fetches reference to the seek bar for the podcast.
     *
     * @return A reference to the seek bar for the podcast.
     */
    private SeekBar getSeekBar() {
        // get seek bar if not already retrieved
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Adds a menu item only if that item doesn't already exist in the context menu
     * @param contextMenu
     * @param itemId
     * @param itemTextId
     */
    private static void addMenuItemIfMissing(ContextMenu contextMenu, int itemId, int itemTextId) {
        // Lets the same id be offered from two branches without producing duplicates; items the
        // superclass already added are also respected.
        if (contextMenu.findItem(itemId) == null)
            contextMenu.add(Menu.NONE, itemId, 0, itemTextId);
    }

    /**
     * Built on a long press of the play, pause or buttons views registered in onCreate. Ids 11 to
     * 19 are the actions handled in onContextItemSelected: 11 download and play, 12 download, 13
     * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Nothing but the header
     * is added until the cache service is bound and a playlist exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu == null)
            return;

        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // showDownload is true for a remote episode that is not yet in the cache; a cached or
            // non-remote episode takes the else branch, which offers only play, pause and stop.
            boolean showDownload = item != null && item.isRemote() &&
                    !audioCacheService.isCached(getCurrentUri());
            if (showDownload) {
                // if download is enabled
                if (com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a_Episode.downloadsEnabled
                        && canStartDownload(getCurrentUri())) {
                    // download and play
                    addMenuItemIfMissing(contextMenu, 11,
                            R.string.audio_context_menu_download_and_play);

                    // download
                    addMenuItemIfMissing(contextMenu, 12,
                            R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    // cancel download
                    addMenuItemIfMissing(contextMenu, 13,
                            R.string.audio_context_menu_cancel_download);
                }
                String uri = getCurrentUri();
                if (canStream(uri))
                    // stream
                    addMenuItemIfMissing(contextMenu, 14,
                            R.string.audio_context_menu_stream);
                // isCurrentTrackActive is evaluated first and returns false when audioService is
                // null, so isPlaying and isPaused are never reached on a null reference here.
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    // pause
                    addMenuItemIfMissing(contextMenu, 16,
                            R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    // stop
                    addMenuItemIfMissing(contextMenu, 17,
                            R.string.audio_context_menu_stop);
                }
            } else {
                // only show play or resume as cached, episode predownloaded
                if (audioService == null) {
                    // below code simplifies to: play as there is no current playing item
                    if (!(isCurrentTrackActive() && audioService.isPlaying())) {
                        addMenuItemIfMissing(contextMenu, 15,
                                R.string.audio_context_menu_play);
                    }
                } else {
                    // if current item is this file AND it is playing or paused enable play button
                    if (!(isCurrentTrackActive() && audioService.isPlaying())) {
                        addMenuItemIfMissing(contextMenu, 15,
                                R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                       addMenuItemIfMissing(contextMenu, 16,
                                R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    	addMenuItemIfMissing(contextMenu, 17,
                                R.string.audio_context_menu_stop);
                    }
                }
            }
            // Uses the field directly: if the seek bar has never been looked up, no rewind item
            // appears, and a progress of 0 hides it too.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0)
                    // rewind
                    addMenuItemIfMissing(contextMenu, 18,
                            R.string.audio_context_menu_rewind);
            }

            // if the download is available then show delete option
            if (audioCacheService.isCached(getCurrentUri()))
                addMenuItemIfMissing(contextMenu, 19,
                        R.string.audio_context_menu_delete);
        }
    }

    /**
     * Every handled id yields true, either by returning at once or by breaking out to the end of
     * the method; any other id goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        PlayerType playMode;
        switch (item.getItemId()) {
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = NotificationIds.next();
                        PendingIntent playIntent = Podcast_1614786984_651549828a.buildPendingPlayIntent(this, playlist,
                                trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentUri(), false, true, playIntent);
                            break;
                        }
                        intent = new Intent("com.welletec.devocionales.cristianos.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.welletec.devocionales.cristianos.extra.FROM_URI", getCurrentUri());
                        intent.putExtra("com.welletec.devocionales.cristianos.extra.AUTOPLAY", true);
                        intent.putExtra("com.welletec.devocionales.cristianos.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                        break;
                    }
                }
                return true;
            case 12:
                // download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                    return true;
                }
                intent = new Intent("com.welletec.devocionales.cristianos.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.welletec.devocionales.cristianos.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.welletec.devocionales.cristianos.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case 13:
                // cancel download
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUri());
                return true;
            case 14:
                // stream
                playMode = PlayerType.STREAM;
                playCurrentTrack(playMode);
                break;
            case 15:
                // play
                playMode = playerType;
                playCurrentTrack(playMode);
                break;
            case 16:
                // pause
                if (isCurrentTrackActive())
                    pausePlayback();
                return true;
            case 17:
                // stop
                if (isPlaylistActive()) {
                    intent = new Intent("com.welletec.devocionales.cristianos.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // rewind
                if (isPlaylistActive()) {
                    // Rewinds the service and clears the stored position of this playlist's
                    // current item; the seek bar here is reset only when the service is on the
                    // shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                // delete
                if (audioCacheService != null) {
                    audioCacheService.delete(getCurrentUri());
                    return true;
                }
                intent = new Intent("com.welletec.devocionales.cristianos.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.welletec.devocionales.cristianos.extra.FROM_URI", getCurrentUri());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Returns true if media can be streamed
     * @param uri
     * @return
     */
    private boolean canStream(String uri) {
        // Without the cache service no status is known, so streaming is not offered;
        // playCurrentTrack plays cached files directly, which is why DOWNLOADED is excluded as
        // well.
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        // streaming is not offered while the file is already streaming, downloading,
        // downloaded, playing or paused
        return (status != CacheItem.CacheStatus.STREAMING &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING &&
                status != CacheItem.CacheStatus.PAUSED);
    }

    /**
     * Returns whether a download of a file can be started
     * @param uri
     * @return
     */
    private boolean canStartDownload(String uri) {
        // PAUSED and STREAMING are not excluded, so a file that is being streamed or was paused
        // can still be downloaded; without the cache service a download is not offered.
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        // a download is not offered while the file is queued, downloading,
        // downloaded or playing
        return (status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Returns true if the file for the particular uri is queued or downloading
     * @param uri
     * @return
     */
    private boolean isQueuedOrDownloading(String uri) {
        // Drives the cancel items in the context menu and in onPrepareOptionsMenu.
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Returns true if the file for the particular uri is downloading
     * @param uri
     * @return
     */
    private boolean isDownloading(String uri) {
        // Used by updateDownloadMenu for its cancel item, which therefore stays hidden while a
        // file is only queued; onPrepareOptionsMenu uses isQueuedOrDownloading instead.
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Returns true if this track is the current track in the current playlist.
     * @return
     */
    private boolean isCurrentTrack() {
        // if the current playlist and the current trackIndex
        // is the current track in the playlist
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Returns true if this is the current track for the current audio service
     * @return
     */
    private boolean isCurrentTrackActive() {
        // is the current playlist playing this item
        if (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist())) {
            // if the audio item is the current track for the audio service
            // and the playlist is the same as this playlist
            return (audioService.trackIndex == trackIndex);
        }
        return false;
    }

    /**
     * Returns true if this uri matches the current uri which may or may
     * not be playing
     * @param fileUri
     * @return
     */
    private boolean isCurrentFile(String fileUri) {
        // A null or empty uri never matches, so a broadcast without a file name is ignored even
        // when no track is loaded and getCurrentUri returns an empty string.
        return (fileUri != null && fileUri.length() > 0 &&
                fileUri.equals(getCurrentUri()));
    }

    /**
     * Returns the current state of the media cache for the uri
     * @param uri
     * @return
     */
    private CacheItem.CacheStatus getCacheState(String uri) {
        // NONE is returned while the cache service is unbound, so loadTrack hides the download
        // progress bar in that case.
        if (audioCacheService != null)
            return audioCacheService.getStatus(uri);
        else
            return CacheItem.CacheStatus.NONE;
    }

    /**
     * Pauses the audio file playback if it is currently active.
     */
    private void pausePlayback() {
        // if this is the active audio to be played
        if (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex) {
            // The cache status is marked PAUSED at once, before the service confirms the change
            // through a STATE_CHANGED broadcast.
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            Intent intent = new Intent("com.welletec.devocionales.cristianos.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns the current position in the seek bar
     * @return
     */
    private int getSeekPosition() {
        // Returns 0 when the seek bar is missing, so playback then starts from the beginning.
        int seekPosition = 0;
        if (getSeekBar() != null)
            seekPosition = seekBar.getProgress();

        return seekPosition;
    }

    /**
     * Sets up seek bar
     */
    private void setupSeekBar() {
        // Looks the seek bar up afresh on every call. The position comes from one of two sources:
        // the live position and duration when the service is prepared on this track of this
        // playlist, otherwise the position the cache stored for the item. Without audioService it
        // returns before touching anything.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null)
            return;

        boolean isCurrentTrack = false;
        if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            if (audioService.trackIndex == trackIndex)
                isCurrentTrack = true;
        }
        // Example: a prepared service at position 65000 with duration 1800000 sets progress 65000
        // and max 1800000, and both labels show what FormatUtils.formatTime makes of those
        // numbers.
        if (audioService.isPrepared() && isCurrentTrack) {
            seekBar.setMax(audioService.getDuration());

            int currentPosition = audioService.getCurrentPosition();
            String positionStr;
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                positionStr = FormatUtils.formatTime(currentPosition);
            } else {
                seekBar.setProgress(0);
                positionStr = "0:00";
            }
            setCurrentTime(positionStr);

            int duration = audioService.getDuration();
            String durationStr;
            if (duration > 0)
                durationStr = FormatUtils.formatTime(duration);
            else
                durationStr = "0:00";
            setTotalTime(durationStr);

            // Update the progress bar
            if (audioService.isPlaying()) {
                // update seek bar after 1 second delay
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // get current item
            AudioItem item = null;
            if (playlist != null)
                item = playlist.getItem(trackIndex);
            if (audioCacheService != null && item != null) {
                // check to see if for the current file there is a position from which to start playing
                int currentPosition = audioCacheService.getProgress(item.uri);
                String positionStr;
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    positionStr = FormatUtils.formatTime(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    positionStr = "0:00";
                }
                setCurrentTime(positionStr);
            } else {
                seekBar.setProgress(0);
            }
        }
        // A new listener replaces the previous one on each call, so repeated setup does not stack
        // listeners.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act; progress set from code is ignored. A drag on a track the
                // service is not playing only moves the label and stores the position in the
                // cache, which getSeekPosition later sends as SEEK_TO. Example: dragging to 30000
                // while another track plays stores 30000 for this uri.
                if (fromUser && audioService != null) {
                    boolean isCurrentTrack = false;
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (audioService.trackIndex == trackIndex)
                            isCurrentTrack = true;
                    }
                    if (isCurrentTrack)
                        audioService.seekTo(progress);
                    setCurrentTime(FormatUtils.formatTime(progress));
                    if (audioCacheService != null)
                        audioCacheService.setProgress(getCurrentUri(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // set button mode
        if (audioService.isPlaying() && isCurrentTrack) {
            // show pause button
            updatePlayPauseButtons(true);
        } else {
            updatePlayPauseButtons(false);
        }
    }

    /**
     * Displays a message in the status text view
     * @param message the message to display
     */
    private void showStatusMessage(String message) {
        if (statusTextView == null)
            statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setText(message);
    }

    /**
     * Updates the status text to match the current cache status of the current uri
     * @param status the cached status of the file
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
        // STOPPED and READY clear the status text; every other status shows its own label.
        if (statusTextView == null)
            statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            if (status == CacheItem.CacheStatus.STOPPED ||
                    status == CacheItem.CacheStatus.READY)
                statusTextView.setText("");
            else
                statusTextView.setText(status.getLabel(this));
        }
    }

    /**
     * Updates the Download menu options.
     */
    private void updateDownloadMenu() {
        // Recomputes the visibility of download, cancel and delete, and calls
        // supportInvalidateOptionsMenu only when one of them changed; the invalidation leads to
        // onPrepareOptionsMenu, which sets the same items again from its own checks.
        boolean dispatch = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            boolean showDownload = playlist.getItem(trackIndex) != null &&
                    playlist.getItem(trackIndex).isRemote() &&
                    !audioCacheService.isCached(uri);
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = showDownload && canStartDownload(uri);
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    dispatch = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // The cancel item here appears only while a download is running, not while the
                // file is queued.
                boolean shouldBeVisible = showDownload && isDownloading(uri);
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    dispatch = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = audioCacheService.isCached(getCurrentUri());
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    dispatch = true;
                }
            }
        } else {
            // service not up yet so hide the download items
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    dispatch = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    dispatch = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    dispatch = true;
                }
            }
        }
        if (dispatch)
            supportInvalidateOptionsMenu();
    }

    /**
     * Resets seekbar and timer to zero
     */
    private void resetProgress() {
        if (getSeekBar() != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Handle click of pause button
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Pausing has no effect unless the service is on this track of this playlist.
            pausePlayback();
        }
    }

    /**
     * Restores the stored playback position for this uri
     * @param uri
     */
    private void restoreDownloadProgress(String uri) {
        // A stored position of 0 or less leaves the seek bar unchanged. The max must already be
        // set, since a progress bar clamps progress to its current max.
        if (audioCacheService != null) {
            int currentPosition = audioCacheService.getProgress(uri);
            if (currentPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(FormatUtils.formatTime(currentPosition));
            }
        }
    }

    /**
     * Update the goto current track menu
     */
    private void updateGotoItem() {
        // Visible when the service holds this playlist, a track is loaded, and the playlist's
        // current index differs from the shown track; the menu is invalidated only when the
        // visibility actually changes.
        if (gotoCurrentTrackItem != null ) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null
                    && trackIndex != -1
                    && isPlaylistActive()
                    && !isCurrentTrack();
            if (isVisible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Starts playback of media stored at the current uri.
     * @param playMode the player type to use: stream or download
     */
    private void playCurrentTrack(PlayerType playMode) {
        // Decision order: local or asset items play at once; unsupported or non-remote items stop
        // here; otherwise the cache service is required, and a cached file plays, STREAM mode
        // streams, and any other mode starts a download that autoplays. Every play intent carries
        // this trackIndex, player type 2 and the seek bar position as SEEK_TO.
        if (playlist != null) {
            if (playlist.hasTrack(trackIndex)) {

                // if there is an audio service set the playlist
                if (audioService != null) {
                    // When bound, the service gets this playlist and autoplay before the PLAY
                    // intent is sent; without a binding, onServiceConnected hands the list over
                    // later, but only if the service's own playlist is empty or idle.
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }

                AudioItem item = playlist.getItem(trackIndex);
                if (item == null) {
                    // playlist contains nothing to play
                    return;
                }
                if (item.isLocal() || item.isAsset()) {
                    Intent intent = new Intent("com.welletec.devocionales.cristianos.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.welletec.devocionales.cristianos.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.welletec.devocionales.cristianos.extra.PLAYER_TYPE", 2);
                    // The start position is also stored in the cache under the item's uri, which
                    // setupSeekBar reads back whenever this track is not the live one.
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.welletec.devocionales.cristianos.extra.SEEK_TO", seekTo);

                    if (audioCacheService != null)
                        audioCacheService.setProgress(item.uri, seekTo);
                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                    startAndBindAudio(intent);
                    return;
                }
                if (item.isUnsupported() || !item.isRemote())
                    // this file can't be played
                    return;

                if (audioCacheService != null) {
                    if (audioCacheService.isCached(item.uri)) {
                        Intent intent = new Intent("com.welletec.devocionales.cristianos.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.welletec.devocionales.cristianos.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.welletec.devocionales.cristianos.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.welletec.devocionales.cristianos.extra.SEEK_TO", seekTo);

                        audioCacheService.setProgress(item.uri, seekTo);
                        // assume the audio is playing
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                        // if the current item is this file AND it is buffering
                        // show it is streaming
                        if (audioService != null &&
                                isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isBuffering())
                            status = CacheItem.CacheStatus.STREAMING;
                        updateStatusText(status);
                        startAndBindAudio(intent);
                        return;
                    }
                    // Not cached and in STREAM mode: the service plays the remote file directly.
                    if (playMode == PlayerType.STREAM) {
                        Intent intent = new Intent("com.welletec.devocionales.cristianos.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.welletec.devocionales.cristianos.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.welletec.devocionales.cristianos.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.welletec.devocionales.cristianos.extra.SEEK_TO", seekTo);

                        audioCacheService.setProgress(item.uri, seekTo);
                        // assume the audio is streaming
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                        // if the current item is this file AND it is playing
                        // show it is playing
                        if (audioService != null &&
                                isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isPlayingCached())
                            status = CacheItem.CacheStatus.PLAYING;
                        updateStatusText(status);
                        startAndBindAudio(intent);
                        return;
                    }
                    // Any other mode downloads first; when canStartDownload refuses, for example
                    // while QUEUED or DOWNLOADING, nothing happens and no message is shown.
                    if (canStartDownload(item.uri)) {
                        String uri = item.uri;
                        if (uri != null && uri.length() > 0) {
                            // The download needs external storage; without it a message is shown
                            // and nothing starts. A false result from download shows its own error
                            // message.
                            if (NetworkUtils.isExternalStorageAvailable()) {
                                audioCacheService.setProgress(item.uri, getSeekPosition());
                                // Unlike the plain download menu action, this download autoplays:
                                // it is the play action when the player type is not streaming, and
                                // the play intent plays the episode once it is downloaded.
                                if (!audioCacheService.download(uri, false, true, Podcast_1614786984_651549828a.buildPendingPlayIntent(this,
                                        playlist, trackIndex, item.title, NotificationIds.next()))) {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Starts and binds the audio service
     * @param intent
     */
    private void startAndBindAudio(Intent intent) {
        // startService delivers the PLAY action. Binding with the same intent happens only when no
        // connection exists yet, and onServiceConnected then refreshes the controls; when already
        // bound, setupSeekBar refreshes them at once.
        startService(intent);

        // If no connection then bind to the service and on connect
        // the playlist will be restored
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }

    /**
     * Returns the current uri which may or may not be playing
     * @return
     */
    private String getCurrentUri() {
        // An empty string means there is no playlist or no item at trackIndex; isCurrentFile never
        // matches it, and the cache calls receive it unchanged.
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                uri = item.uri;
        }
        return uri;
    }

    /**
     * Updates cached status of file as shown by status text
     * @param fileUri
     */
    private void updateCacheStatus(String fileUri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
            updateStatusText(status);
        }
    }

    /**
     * Hides download progress in view
     */
    private void hideDownloadProgress() {
        // Hidden with GONE, so the bar takes no space until a progress broadcast shows it again.
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Handle click of play button
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Uses the preferred playerType, unlike the Stream context item, which always streams.
            playCurrentTrack(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Initialized when the object is constructed, before onCreate, so onCreate can attach these
     * listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Each time the helper runs this Runnable, the current time view flips between visible and
     * invisible according to statusBlinkVisible, which is then inverted.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    /**
     * Starts status blinking
     */
    private void startBlinking() {
        // Needs timeCurrentView, which is set only after setCurrentTime or an earlier lookup; the
        // view is made visible as blinking starts.
        if (blinker != null && timeCurrentView != null) {
            blinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops status blinking
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Updates seek bar every second
     */
    private Runnable progressUpdater = new Runnable() {
        // Refreshes the seek bar from the service while it plays or is paused, and only the shown
        // track moves the bar. It reposts itself after 1000 ms only while playing, so a paused or
        // stopped service ends the loop after one more pass.
        @Override
        public void run() {
            // Check if playing audio
            // if this is the active audio to be played
            if (seekBar != null) {
                if (audioService != null &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    boolean isCurrentTrack = false;
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (audioService.trackIndex == trackIndex)
                            isCurrentTrack = true;
                    }
                    if (isCurrentTrack) {
                        // get current position from service
                        int currentPosition = audioService.getCurrentPosition();
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(FormatUtils.formatTime(currentPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // Repost the handler after one second
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows either the pause button or the play button and sets the matching
     * click listener on the buttons view.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // Views are looked up lazily in case this runs before the lookups in onCreate have found
        // them. The buttons view gets the listener of the visible button, so a tap anywhere on it
        // acts like the icon.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Syncs the player controls and status text with the audio service state
     */
    private void syncWithService() {
        // Applies the same state handling as the STATE_CHANGED broadcast, but pulls the state from
        // the service; loadTrack calls it last, so the service state overrides the cache status
        // written just before.
        if (audioService != null) {
            boolean showPause = audioService.isPlaying();
            // set button mode based on playing state
            updatePlayPauseButtons(showPause);

            CacheItem.CacheStatus status;
            AudioService.State state = audioService.getState();
            if (state == AudioService.State.Playing) {
                setupSeekBar();
                startBlinking();
                // resolveCacheState prefers a known cache status, so a downloaded file that is
                // playing shows DOWNLOADED rather than PLAYING.
                status = resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
                updateStatusText(status);
            }
            else if (state == AudioService.State.Paused) {
                // status is paused
                stopBlinking();
                status = CacheItem.CacheStatus.PAUSED;
                updateStatusText(status);
            }
            else if (state == AudioService.State.Stopped) {
                // Stopped resets the position to 0:00 and makes the time blink.
                resetProgress();
                startBlinking();
                status = resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
                updateStatusText(status);
            }
            else if (state == AudioService.State.Preparing) {
                startBlinking();
                if (playlist != null) {
                    // status is preparing
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            // A remote file that is not in the cache, or with no cache service
                            // bound, shows the buffering message; a cached file shows none.
                            if (audioCacheService == null ||
                                    !audioCacheService.isCached(item.uri))
                                showStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the file status given the default status if the current state cannot be obtained
     * @param fileUri the file
     * @param defaultStatus the default status
     * @return the current status as identified or the default status if not currently identified
     */
    private CacheItem.CacheStatus resolveCacheState(String fileUri, CacheItem.CacheStatus defaultStatus) {
        // Example: for a uri the cache does not know, NONE comes back and the caller's default,
        // such as PLAYING, is returned; any other status wins over the default.
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null)
            status = audioCacheService.getStatus(fileUri);
        if (status != CacheItem.CacheStatus.NONE)
            return status;
        else
            return defaultStatus;
    }

    /**
     * Returns true if this playlist is the playlist of the audio service
     * @return true if current item is playlist of the audio service
     */
    private boolean isPlaylistActive() {
        // Used by stop, rewind and the goto item, which need only the playlist to match the
        // service's, not the track.
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Sets the total time for the seek bar
     * @param time
     */
    private void setTotalTime(String time) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Sets the current time for the seek bar
     * @param time
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Whether the blinking current time is shown on the next blink
     **/
    private boolean statusBlinkVisible;

    /**
     * Delivered on the main thread by the local broadcast manager. Every branch except LOADED acts
     * only when the broadcast's uri equals getCurrentUri, so events for other episodes are
     * ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welletec.devocionales.cristianos.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.FILENAME");
                if (filename != null) {
                    // Only the shared cache file or this podcast's own cache file affects this
                    // screen's menu.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast_1614786984_651549828a_cache.dat")) {
                        updateDownloadMenu();
                    }
                }
            }
            else if ("com.welletec.devocionales.cristianos.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    // update status
                    if (fileUri.equals(getCurrentUri())) {
                        // the file is downloading, update show download item
                        updateDownloadMenu();
                    }
                }
            }
            else if ("com.welletec.devocionales.cristianos.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.welletec.devocionales.cristianos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // finished download
                String fileUri = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    // update status
                    if (fileUri.equals(getCurrentUri())) {
                        // remove the downloading progress
                        hideDownloadProgress();

                        updateDownloadMenu();
                        updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        if (audioCacheService != null && playlist != null) {
                            // -1 marks that no service position of this episode is available. Only
                            // the status is then written, leaving the stored position as it was.
                            int seekPosition = -1;
                            // Example: if this track is live at position 42000, the cache gets
                            // progress 42000 together with DOWNLOADED; otherwise only the status
                            // changes.
                            if (isCurrentTrackActive()) {
                                // update download completion in cache including
                                // current position in playback
                                seekPosition = audioService.getCurrentPosition();
                            }
                            if (seekPosition != -1)
                                audioCacheService.setProgress(fileUri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                            else
                                audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.welletec.devocionales.cristianos.AudioCache.broadcast.DELETED".equals(action)) {
                // finished deleting downloaded file
                String fileUri = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    // update status
                    if (fileUri.equals(getCurrentUri())) {
                        // The deleted message stays for 4500 ms. Then the status is recomputed
                        // from the service if it plays or is paused, otherwise from the cache, and
                        // the download menu is refreshed.
                        showStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // set a timer to reset the status message
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying())
                                            updateStatusText(CacheItem.CacheStatus.PLAYING);
                                        else if (audioService.isPaused())
                                            updateStatusText(CacheItem.CacheStatus.PAUSED);
                                        else if (audioCacheService != null)
                                            updateStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    } else if (audioCacheService != null)
                                        updateStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    updateDownloadMenu();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast_1614786984_651549828a_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.welletec.devocionales.cristianos.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    // update status
                    if (fileUri.equals(getCurrentUri())) {
                        // download was cancelled
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateDownloadMenu();
                    }
                }
            }
            else if ("com.welletec.devocionales.cristianos.AudioCache.broadcast.ERROR".equals(action)) {
                // error downloading
                String fileUri = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    // update status
                    if (fileUri.equals(getCurrentUri())) {
                        // finished with error
                        // show message in main display area
                        String errorMessage = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateDownloadMenu();
                    }
                }
            }
            else if ("com.welletec.devocionales.cristianos.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The status of a media file in the cache has changed
                String fileUri = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.FILE");
                if (fileUri != null && fileUri.length() > 0) {
                    // if the file uri matches current updateStatusText
                    if (fileUri.equals(getCurrentUri())) {
                        // get status
                        String statusName = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.STATUS");
                        if (statusName != null) {
                            // valueOf accepts only the exact name of a CacheStatus constant; any
                            // other non-null string throws IllegalArgumentException.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                            updateStatusText(status);
                            updateDownloadMenu();
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the audio service on this screen: STATE_CHANGED drives the buttons, blinking and
     * status, POSITION_CHANGED moves the seek bar and stores the position, TRACK_CHANGED loads the
     * new track, and ERROR shows the error status while bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welletec.devocionales.cristianos.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.STATE");
                int playMode = intent.getIntExtra("com.welletec.devocionales.cristianos.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.welletec.devocionales.cristianos.extra.CURRENT_ITEM");
                // Controls follow the broadcast only for player type 2, when this playlist's
                // current index is the shown track and the broadcast's item equals that current
                // item; in every other case the screen resets to 0:00 with the play button and a
                // blinking time.
                if (playMode == 2) {
                    // if this is the active audio to be played AND
                    // the current item is this file update the controls,
                    // otherwise enable the play button so the user can
                    // go back to the desired item
                    if (playlist != null &&
                            currentItem != null &&
                            playlist.getCurrentIndex() == trackIndex &&
                            currentItem.isSameAs(playlist.getCurrentItem())) {
                        // stateName must be the name of a State constant; valueOf throws for null
                        // or for any other string.
                        AudioService.State state = AudioService.State.valueOf(stateName);
                        // turns change button to pause if playing
                        // turns change button to play otherwise
                        boolean showPause = state == AudioService.State.Playing;
                        updatePlayPauseButtons(showPause);

                        if (state == AudioService.State.Playing) {
                            setupSeekBar();
                            startBlinking();
                            CacheItem.CacheStatus status = resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
                            updateStatusText(status);
                        } else if (state == AudioService.State.Paused) {
                            stopBlinking();
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                            updateStatusText(status);
                        } else if (state == AudioService.State.Stopped) {
                            resetProgress();
                            startBlinking();
                            CacheItem.CacheStatus status = resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
                            updateStatusText(status);
                        } else if (state == AudioService.State.Preparing) {
                            startBlinking();
                            if (playlist != null) {
                                // status is preparing
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null) {
                                    if (item.isRemote()) {
                                        if (audioCacheService == null ||
                                                !audioCacheService.isCached(item.uri))
                                            showStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }

                        // update the goto button
                        if (AudioService.State.valueOf(stateName) == AudioService.State.Playing)
                            updateGotoItem();
                    } else {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlinking();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.welletec.devocionales.cristianos.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUri = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.FILE");
                if (isCurrentFile(fileUri)) {
                    // A missing SEEK_POSITION extra reads as 0, which resets the bar and stores 0
                    // for the file.
                    int seekPosition = intent.getIntExtra("com.welletec.devocionales.cristianos.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatTime(seekPosition));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setProgress(fileUri, seekPosition);
                }
            } else if ("com.welletec.devocionales.cristianos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now playing text is not shown
            } else if ("com.welletec.devocionales.cristianos.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra gives -1, which differs from any loaded index, but loadTrack
                // changes nothing unless the playlist has an item at the index it receives.
                int intentTrackIndex = intent.getIntExtra("com.welletec.devocionales.cristianos.extra.TRACK_INDEX", -1);
                if (intentTrackIndex != trackIndex)
                    loadTrack(intentTrackIndex);
            } else if ("com.welletec.devocionales.cristianos.broadcast.ERROR".equals(action)) {
                // display error status
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles progress, cancel and error broadcasts of the file downloader for the shown episode;
     * broadcasts for other uris are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welletec.devocionales.cristianos.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // active download
                String fileUri = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    // update status
                    if (fileUri.equals(getCurrentUri())) {
                        long totalDownloaded = intent.getLongExtra("com.welletec.devocionales.cristianos.extra.PROGRESS_BYTES", 0);
                        long fileSize = intent.getLongExtra("com.welletec.devocionales.cristianos.extra.TOTAL_BYTES", 0);
                        // With a known size, the text shows the downloaded amount of the total and
                        // the bar, in FormatUtils progress units, stays visible until progress
                        // reaches max; with a size of 0 or a missing extra only the downloaded
                        // amount is shown. Example: when both values convert to the same scale, 5
                        // of 10 keeps the bar visible and 10 of 10 hides it.
                        if (fileSize > 0) {
                            showStatusMessage(FormatUtils.formatProgressOfTotal(context, totalDownloaded, fileSize, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // update the downloading progress
                            int progress = FormatUtils.toProgressUnits(totalDownloaded);
                            int max = FormatUtils.toProgressUnits(fileSize);
                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            showStatusMessage(FormatUtils.formatProgress(context, totalDownloaded, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateDownloadMenu();
                    }
                }
            } else if ("com.welletec.devocionales.cristianos.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    // update status
                    if (fileUri.equals(getCurrentUri())) {
                        // download was cancelled
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);
                        // remove the downloading progress
                        hideDownloadProgress();
                        updateDownloadMenu();
                    }
                }
            } else if ("com.welletec.devocionales.cristianos.FileDownloader.broadcast.ERROR".equals(action)) {
                // error downloading
                String fileUri = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    // update status
                    if (fileUri.equals(getCurrentUri())) {
                        // finished with error
                        // show message in main display area
                        String errorMessage = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        // remove the downloading progress
                        hideDownloadProgress();
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Kept so the updaters can change visibility later; onPrepareOptionsMenu sets all four
        // again each time the menu is prepared.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the ad load from onCreate into the same layout when the base class signals a
        // delayed ad load.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.stop:
                // Stop is sent as a STOP intent to the audio service, and only when this playlist
                // is the service's playlist.
                if (isPlaylistActive()) {
                    intent = new Intent("com.welletec.devocionales.cristianos.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Same rewind as the context item: the service seeks to 0, the current item's
                // stored position is cleared, and the bar resets only for the active track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.goto_current_track:
                String errMsg = null;
                // Loads the playlist's current track into this screen; with no playlist, or a
                // current index of -1, a message explains why nothing changed.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    loadTrack(playlist.getCurrentIndex());
                    return true;
                } else {
                    if (playlist == null)
                        errMsg = getString(R.string.error_no_playlist);
                    else
                        errMsg = getString(R.string.no_current_track);
                    Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download: {
                // Download without autoplay, sent directly when bound or as a DOWNLOAD intent
                // otherwise.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.welletec.devocionales.cristianos.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.welletec.devocionales.cristianos.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.welletec.devocionales.cristianos.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            } case R.id.cancel_download: {
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUri());
                return true;
            } case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.delete(getCurrentUri());
                } else {
                    intent = new Intent("com.welletec.devocionales.cristianos.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.welletec.devocionales.cristianos.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
            case R.id.share: {
                // Builds text of the form title (artist, album, date) uri, leaving out empty
                // parts, and leaving out the parentheses when all three are empty. Example: title
                // Ep 5, no artist, album Series and a date that parses give Ep 5 (Series,
                // abbreviated date) followed by the uri. A date that fails to parse is left out.
                String message = "";

                String broadcastTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String sDate = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = sDate != null && sDate.length() > 0;
                        if (hasArtist || hasAlbum || hasDate)
                            title += " (";
                        if (hasArtist) {
                            title += artist;
                            if (hasAlbum)
                                title += ", " + album;
                            if (hasDate) {
                                // format date string
                                Date date = DateParser.parse(sDate);
                                if (date != null) {
                                    title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasAlbum) {
                            title += album;
                            if (hasDate) {
                                // format date string
                                Date date = DateParser.parse(sDate);
                                if (date != null) {
                                    title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasDate) {
                            // format date string
                            Date date = DateParser.parse(sDate);
                            if (date != null) {
                                title += DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        if (hasArtist || hasAlbum || hasDate)
                            title += ")";
                        title += " ";
                        title += audioItem.uri;
                        message = title;
                    }
                    // With a playlist, the shared title becomes message even when no item was
                    // found, and then it is empty; without a playlist, the activity title is used.
                    broadcastTitle = message;
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, broadcastTitle));
                startActivity(intent);

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        // Goto is visible when the service holds this playlist, the playlist has a current track,
        // and that track is not the one shown here.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                // show goto item unless current track is the current playing item
                boolean showItem = playlist.isSameAs(audioService.getPlaylist());
                int playListTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(showItem &&
                        playListTrackIndex != -1 &&
                        playListTrackIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Download, cancel and delete need downloads enabled, a bound cache service and a
        // playlist; otherwise all three are hidden. Here the cancel item also covers queued files.
        if (com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a_Episode.downloadsEnabled &&
                audioCacheService != null &&
                playlist != null) {
            String uri = getCurrentUri();
            boolean showDownload = playlist.getItem(trackIndex) != null &&
                    playlist.getItem(trackIndex).isRemote() &&
                    !audioCacheService.isCached(uri);
            // show appropriate download menu items
            if (downloadItem != null)
                downloadItem.setVisible(showDownload && canStartDownload(uri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(showDownload && isQueuedOrDownloading(uri));
            if (deleteItem != null)
                deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist survives onStop, so the playlist manager is asked only on the first start
        // or when no playlist was found before.
        if (playlist == null) {
            // on first launch no playlist is set
            playlist = Podcast_1614786984_651549828a_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A track already loaded takes precedence over the intent; reloading it refreshes the
            // view after returning from another screen.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                // on first launch no track is set
                Intent intent = getIntent();
                if (intent != null) {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1)
                        loadTrack(intentTrackIndex);
                }
            }
        }

        // get new player type
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound here but not started; startAndBindAudio starts it when
        // playback is requested. The requested flag keeps a second bind from being issued while
        // this one is pending.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.welletec.devocionales.cristianos.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.welletec.devocionales.cristianos.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound; when it is already bound, only the cache
        // files are merged and switched again.
        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent intent = new Intent("com.welletec.devocionales.cristianos.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (audioCacheBound) {
                if (audioCacheService != null) {
                    audioCacheService.mergeCache("audio_cache.dat");
                    audioCacheService.switchCache("Podcast_1614786984_651549828a_cache.dat");
                }
            }
        }

        // Register for audio broadcast messages
        if (audioServiceReceiver == null) {
            // All three receivers listen on the local broadcast manager only while the activity is
            // started, so broadcasts sent while it is stopped are missed and the next start
            // rebuilds the screen from the services.
            IntentFilter filter = new IntentFilter("com.welletec.devocionales.cristianos.broadcast.STATE_CHANGED");
            filter.addAction("com.welletec.devocionales.cristianos.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welletec.devocionales.cristianos.broadcast.POSITION_CHANGED");
            filter.addAction("com.welletec.devocionales.cristianos.broadcast.TRACK_CHANGED");
            filter.addAction("com.welletec.devocionales.cristianos.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register for file downloader broadcast messages
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.devocionales.cristianos.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.welletec.devocionales.cristianos.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.welletec.devocionales.cristianos.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.welletec.devocionales.cristianos.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        // Register for audio cache broadcast messages
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welletec.devocionales.cristianos.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.welletec.devocionales.cristianos.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.welletec.devocionales.cristianos.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.welletec.devocionales.cristianos.AudioCache.broadcast.DELETED");
            filter.addAction("com.welletec.devocionales.cristianos.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.welletec.devocionales.cristianos.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // if this class was launched but media audio was already playing
        // start the seek bar tracking
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache service may stop itself here, before this activity unbinds from it; the
        // reference passed may be null.
        AudioCacheService.stopIfIdle(this, audioCacheService);

        // Unbind from the service
        if (audioBound) {
            // Clearing the requested flags lets the next onStart bind again.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }
        // unregister for audio broadcast messages
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister for file downloader broadcast messages
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // unregister for audio cache broadcast messages
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Forces fresh lookups of these two views on the next start.
        statusTextView = null;
        seekBar = null;
    }

    /**
     * Loads the information for this track into the display area
     * @param newTrackIndex the index of the track in the playlist to load
     */
    private void loadTrack(int newTrackIndex) {
        // Leaves trackIndex unchanged when there is no playlist or no item at the index, so -1 or
        // an index without an item changes nothing.
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(newTrackIndex);
        if (item == null)
            return;

        trackIndex = newTrackIndex;

        String title = item.title;
        String description = item.description;
        String artist = "";
        String sDate = item.date;
        String dateStr = "";
        // A date that DateParser can parse is shown as a relative span rounded to minutes, with
        // abbreviated units; a string it cannot parse is shown unchanged.
        if (sDate != null && sDate.length() > 0) {
            // format date string
            Date date = DateParser.parse(sDate);
            Date now = new Date();
            if (date != null)
                dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                dateStr = sDate;
        }

        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }

        String trackText = "";
        textView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Shown one-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to the x_of_y
            // string.
            trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }
        } else if (textView != null) {
            textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (dateStr != null && dateStr.length() > 0) {
            if (textView != null) {
                textView.setText(dateStr);
                textView.setVisibility(View.VISIBLE);
            }
        } else if (textView != null) {
            textView.setVisibility(View.GONE);
        }
        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            // A null description falls back to the no_description text; an empty one is shown
            // empty.
            if (description == null)
                description = getString(R.string.no_description);
            textView.setText(description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        // The artist block appears only for non-empty artist text; heading, line and text view
        // change visibility together.
        if (artist.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistTextView != null) {
                artistTextView.setText("");
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // update the download controls
        updateCacheStatus(item.uri);
        // The download bar stays only for a file that is still downloading; progress broadcasts
        // from the file downloader keep it updated.
        if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        // A positive duration sets the total time label and a seek bar max of the duration times
        // 1000; example: 95 gives a max of 95000. The cast applies to duration before the
        // multiplication.
        if (item.duration > 0) {
            setTotalTime(FormatUtils.formatDuration(item.duration));
            if (getSeekBar() != null)
                seekBar.setMax((int)item.duration * 1000);
        }

        // restore the stored playback position, within the maximum set above
        restoreDownloadProgress(item.uri);

        // update the goto button
        updateGotoItem();

        // update the download menu
        updateDownloadMenu();

        // sync the view with the current service
        syncWithService();

        String activityTitle = getActivityTitleForAnalytics();
        String activityName = ActivityNames.getName(this, parentClassIndex);
        String activityType = "Podcast (" + activityName + ")";
    }
}
