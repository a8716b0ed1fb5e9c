/*
 * Runs a podcast episode list screen that shows a playlist in a RecyclerView, plays episodes
 * through a bound AudioService and downloads them through a bound AudioCacheService. onCreate
 * either asks the playlist manager service to load a saved JSON playlist or builds one at once
 * from four resource arrays. Load and expand results come back as local broadcasts, and the inner
 * receivers then replace the playlist field, sync it to the audio service and redraw the list.
 * onStart binds both services and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters them. Context-menu group ids pick play, pause, stop, rewind, download, delete,
 * share and ringtone actions. Ringtone actions pass through write-settings and storage permission
 * steps that carry pendingRequestType and pendingTrackIndex across callbacks.
 */
package com.welletec.devocionales.cristianos;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class Podcast_1614786984_651549828a extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.EpisodeMenuListener {
    /**
     * Static, so every instance of this screen shares it. While true, populateContextMenu may add
     * the "download" and "download and play" entries for remote items that are not cached.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Shared checker that isParentReachable queries with the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Last text given to setStatusText. It is saved in the instance state and written back to the
     * track title view in onCreate.
     */
    private String statusText;
    /**
     * Set from the binder's serviceRef in onServiceConnected and cleared only in onDestroy, so it
     * can outlive an unbind in onStop. Callers check it for null before each use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between the cache connection callback and onStop. cacheStarted is set before the bind,
     * so a second onStart before the connection arrives does not start and bind the cache service
     * again.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds only the most recent refresh task. Each connection or cache-load event replaces it,
     * and onStop cancels only the one held here.
     */
    private Podcast_1614786984_651549828a.CacheRefreshTask cacheRefreshTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and read afterwards by onPrepareDialog and
     * onSaveInstanceState, so it stays null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description. onSaveInstanceState captures it while the
     * dialog shows, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled just before showDialog(2) and saved across recreation, so a
     * rebuilt dialog shows the same text. An empty or null string hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched behind progress dialog 3. It is saved as a parcelable,
     * and a non-null value after recreation makes onCreate pass a zero maximum age to the playlist
     * load.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup task, if any. The progress dialog's cancel listener and onDestroy cancel
     * it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup gave no stream data. isNewHtml compares against it,
     * so a second request for the same URI shows the dialog at once without another fetch.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist goes through the playlist manager (load, expand, save) and is not built
     * from resource arrays in place. It is kept across recreation and checked in onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * onCreate resets it to false. Once set, it makes the first track start when the service
     * connects or the list is next updated.
     */
    private boolean autoplayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu is not built yet or has no refresh entry.
     * updateRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before refreshMenuItem exists. onCreateOptionsMenu
     * sees it and shows the spinner once the item is found.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for manager-backed
     * playlists.
     */
    private boolean refreshNeeded;
    boolean trackInfoShowing;
    private Playlist playlist;
    private CacheStatusSource cacheStatusSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    /**
     * -1 until onCreate looks it up. Share actions use it to name this screen when no track text
     * is available.
     */
    int activityIndex = -1;
    /**
     * Ringtone request kept across the permission dialogs, settings screen and permission
     * callback. Type 1, 2 or 3 is ringtone, notification or alarm, and -1 in either field means
     * nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and then reused, so quick repeat-mode changes replace the shown text
     * and do not stack toasts.
     */
    private Toast toast = null;
    private int lastPosition = -536870913;
    private int savedPosition = -536870913;
    /**
     * audioBound is set by the connection callback. audioBinding is set when a bind is issued, so
     * onStart and playTrackAt do not bind twice while a connection is pending.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * These flags gate context-menu groups 1 to 3. While one is false, its group is consumed and
     * nothing happens.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean timeVisible = false;
    /**
     * Created with the constructing thread's looper. showTrackInfoDialog and onPrepareDialog post
     * dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed once, either on service connection or by updatePlaylistView, and then reset.
     */
    private int autoPlayIndex = -1;
    /**
     * Connects the activity to AudioService and reconciles the two playlists before any autoplay
     * runs.
     */
    private ServiceConnection audioConnectionListener = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Podcast_1614786984_651549828a.this.audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
            Podcast_1614786984_651549828a.this.audioBound = true;
            // If the service already holds a non-empty playlist that isSameAs ours, the activity
            // takes the service's instance, so the list shows the service's current index and
            // state. If the service's playlist is empty or null, the service takes ours. A
            // different non-empty playlist in the service is left alone.
            if (Podcast_1614786984_651549828a.this.playlist != null && Podcast_1614786984_651549828a.this.audioService != null) {
                Playlist serviceList = Podcast_1614786984_651549828a.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (Podcast_1614786984_651549828a.this.playlist.isSameAs(serviceList)) {
                        Podcast_1614786984_651549828a.this.playlist = serviceList;
                        // Player type 2 is the value this file sets everywhere it hands a playlist
                        // to the service.
                        Podcast_1614786984_651549828a.this.audioService.playerType = 2;
                        Podcast_1614786984_651549828a.this.audioService.setUseCache(true);
                        EpisodeAdapter ad = (EpisodeAdapter) Podcast_1614786984_651549828a.this.recyclerView.getAdapter();
                        if (ad != null) {
                            ad.setPlaylist(serviceList);
                        }
                        Podcast_1614786984_651549828a.this.followPlayer();
                    }
                } else {
                    Podcast_1614786984_651549828a.this.audioService.setPlaylist(Podcast_1614786984_651549828a.this.playlist);
                    Podcast_1614786984_651549828a.this.audioService.playerType = 2;
                    Podcast_1614786984_651549828a.this.audioService.setUseCache(true);
                }

                // A refresh runs on every audio connection, so cache statuses such as PLAYING or
                // PAUSED follow the service's current item.
                Podcast_1614786984_651549828a.this.cacheRefreshTask = Podcast_1614786984_651549828a.this.new CacheRefreshTask();
                if (Podcast_1614786984_651549828a.this.cacheRefreshTask != null) {
                    Podcast_1614786984_651549828a.this.cacheRefreshTask.execute();
                }

                // An explicit index from the intent takes precedence over autoplayPending. Both
                // are cleared after use, so a later reconnection does not start playback again.
                if (Podcast_1614786984_651549828a.this.autoPlayIndex >= 0) {
                    Podcast_1614786984_651549828a.this.playTrackAt(Podcast_1614786984_651549828a.this.autoPlayIndex);
                    Podcast_1614786984_651549828a.this.autoPlayIndex = -1;
                    Podcast_1614786984_651549828a.this.autoplayPending = false;
                } else if (Podcast_1614786984_651549828a.this.autoplayPending) {
                    Podcast_1614786984_651549828a.this.playTrackAt(0);
                    Podcast_1614786984_651549828a.this.autoplayPending = false;
                }
            }

            // Rebuilds the menu so goto_current_track visibility reflects the newly bound service.
            Podcast_1614786984_651549828a.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            Podcast_1614786984_651549828a.this.audioBound = false;
        }
    };
    /**
     * Connects the download cache. On connection it selects this screen's cache file and hands the
     * service to the list adapter as its status source.
     */
    private ServiceConnection cacheConnectionListener = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Podcast_1614786984_651549828a.this.cacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
            Podcast_1614786984_651549828a.this.cacheBound = true;
            // First merges the shared cache file, then switches to this screen's own file. onStart
            // repeats the same pair when the service is already bound.
            Podcast_1614786984_651549828a.this.cacheService.mergeCache("audio_cache.dat");
            Podcast_1614786984_651549828a.this.cacheService.switchCache("Podcast_1614786984_651549828a_cache.dat");
            // The cache is switched on for the player only when the service is playing this
            // screen's playlist.
            if (Podcast_1614786984_651549828a.this.audioService != null && Podcast_1614786984_651549828a.this.playlist != null
                    && Podcast_1614786984_651549828a.this.playlist.isSameAs(Podcast_1614786984_651549828a.this.audioService.getPlaylist())) {
                Podcast_1614786984_651549828a.this.audioService.setUseCache(true);
            }

            EpisodeAdapter ad = (EpisodeAdapter) Podcast_1614786984_651549828a.this.recyclerView.getAdapter();
            if (ad != null) {
                ad.setCacheSource(Podcast_1614786984_651549828a.this.cacheService);
            }

            // Once the cache is available, its records are checked against storage and the
            // player's state.
            Podcast_1614786984_651549828a.this.cacheRefreshTask = Podcast_1614786984_651549828a.this.new CacheRefreshTask();
            if (Podcast_1614786984_651549828a.this.cacheRefreshTask != null) {
                Podcast_1614786984_651549828a.this.cacheRefreshTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The adapter loses its cache source here, so rows stop asking a disconnected service
            // for status.
            Podcast_1614786984_651549828a.this.cacheBound = false;
            Podcast_1614786984_651549828a.this.cacheStatusSource = null;
            EpisodeAdapter ad = (EpisodeAdapter) Podcast_1614786984_651549828a.this.recyclerView.getAdapter();
            if (ad != null) {
                ad.setCacheSource(null);
            }
        }
    };
    /**
     * Each run flips timeVisible, so successive runs alternate the time label between visible and
     * invisible. Nothing happens until currentTimeView has been looked up.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1614786984_651549828a.this.currentTimeView != null) {
                if (Podcast_1614786984_651549828a.this.timeVisible) {
                    Podcast_1614786984_651549828a.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Podcast_1614786984_651549828a.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Podcast_1614786984_651549828a.this.timeVisible = !Podcast_1614786984_651549828a.this.timeVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time label from the service's position. While the service is playing
     * it posts itself again every 1000 ms, and the chain ends on the first run after playback
     * stops. followPlayer removes any pending run before posting, so only one chain exists at a
     * time.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1614786984_651549828a.this.audioService != null && Podcast_1614786984_651549828a.this.seekBar != null) {
                int currentPosition = Podcast_1614786984_651549828a.this.audioService.getCurrentPosition();
                // A position of -1 shows "0:00". The seek bar clamps the -1 progress to its
                // minimum.
                if (currentPosition != -1) {
                    Podcast_1614786984_651549828a.this.seekBar.setProgress(currentPosition);
                    // The time label is looked up lazily, because this can run before the layout
                    // lookup in other paths.
                    if (Podcast_1614786984_651549828a.this.currentTimeView == null) {
                        Podcast_1614786984_651549828a.this.currentTimeView = (TextView) Podcast_1614786984_651549828a.this.findViewById(R.id.time_current);
                    }

                    if (Podcast_1614786984_651549828a.this.currentTimeView != null) {
                        Podcast_1614786984_651549828a.this.currentTimeView.setText(FormatUtils.formatTime(currentPosition));
                    }
                } else {
                    Podcast_1614786984_651549828a.this.seekBar.setProgress(currentPosition);
                    if (Podcast_1614786984_651549828a.this.currentTimeView == null) {
                        Podcast_1614786984_651549828a.this.currentTimeView = (TextView) Podcast_1614786984_651549828a.this.findViewById(R.id.time_current);
                    }

                    if (Podcast_1614786984_651549828a.this.currentTimeView != null) {
                        Podcast_1614786984_651549828a.this.currentTimeView.setText("0:00");
                    }
                }

                if (Podcast_1614786984_651549828a.this.audioService.isPlaying()) {
                    Podcast_1614786984_651549828a.this.seekBar.postDelayed(Podcast_1614786984_651549828a.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Wraps buildPlayIntent for AudioService with flags 0. PendingIntents that differ only in
     * extras are matched as one, so callers pass a fresh request code, such as
     * NotificationIds.next(), to keep each episode's intent separate.
     */
    static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int index, String episodeTitle, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, episodeTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * The episodeTitle goes into the TITLE extra, and it is left out when null or empty. A second
     * PendingIntent, under PLAYLIST_LOAD_INTENT, starts a playlist-manager load of the same JSON
     * file this activity saves to. It takes its own request code from NotificationIds.next(), so
     * it is not merged with an earlier one.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String episodeTitle) {
        // The intent targets AudioService with the PLAY action and always names track index,
        // player type 2 and the manager's action prefix. The playlist id is added only when a
        // playlist is given.
        Intent intent = new Intent("com.welletec.devocionales.cristianos.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.welletec.devocionales.cristianos.extra.TRACK_INDEX", index);
        intent.putExtra("com.welletec.devocionales.cristianos.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.welletec.devocionales.cristianos.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.welletec.devocionales.cristianos.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1614786984_651549828a_PlaylistManager.getActionPrefix());
        if (episodeTitle != null && !episodeTitle.isEmpty()) {
            intent.putExtra("com.welletec.devocionales.cristianos.extra.TITLE", episodeTitle);
        }

        Intent managerIntent = Podcast_1614786984_651549828a_PlaylistManager.createLoadIntent(context, "Podcast_1614786984_651549828a_playlist.json");
        PendingIntent pending = PendingIntent.getService(context, NotificationIds.next(), managerIntent, 0);
        intent.putExtra("com.welletec.devocionales.cristianos.extra.PLAYLIST_LOAD_INTENT", pending);
        return intent;
    }

    /**
     * Example: title "Ep", artist "A", album "B", uri "u" gives the listening_to string around "Ep
     * (A, B) u". With an empty title only the uri is used, and a null item or empty uri gives an
     * empty argument. A non-empty date is parsed and formatted with FORMAT_SHOW_DATE and
     * FORMAT_ABBREV_ALL.
     */
    private String formatTrackLabel(AudioItem item) {
        // The label starts as the title, and " (" + extras + ")" is added when any of artist,
        // album or date is present. Artist comes first, then album and date with ", " separators.
        // Without an artist the album leads, and a date alone sits in the brackets with no
        // separator. Example: title "Ep", album "B", no artist or date gives "Ep (B) u" for uri
        // "u".
        String trackText = "";
        if (item != null) {
            trackText = item.title;
            if (trackText != null && trackText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String trackExtra;
                if (hasArtist || hasAlbum || hasYear) {
                    trackExtra = trackText + " (";
                    if (hasArtist) {
                        trackExtra = trackExtra + artist;
                        if (hasAlbum) {
                            trackExtra = trackExtra + ", " + album;
                        }

                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            trackExtra = trackExtra + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        trackExtra = trackExtra + album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            trackExtra = trackExtra + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        trackExtra = trackExtra + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    trackExtra = trackExtra + ")";
                    trackText = trackExtra;
                }

                // The title was non-empty, so the text here always ends in a space before the URI
                // is added.
                if (trackText.length() > 0) {
                    trackText = trackText + " ";
                }

                trackText = trackText + item.uri;
            } else {
                trackText = item.uri;
                if (trackText != null && trackText.length() > 0) {
                    trackText = item.uri;
                } else {
                    trackText = "";
                }
            }
        }

        // The result always goes through the listening_to format string. An empty argument still
        // yields that string's fixed text.
        return this.getString(R.string.listening_to, trackText);
    }

    /**
     * Stores the request first so the dialog and permission callbacks can finish it later. If
     * storage writing is granted, the track is set at once and the pending values are cleared. If
     * not, either a rationale dialog or a direct permission request follows, and
     * onRequestPermissionsResult completes the work with type as the request code.
     */
    private void setRingtoneWithPermission(final int type, final int index) {
        this.pendingRequestType = type;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        // Positive asks for the permission with the stored type as request code
                        // and keeps the pending values for the result callback. Every other
                        // outcome clears them.
                        case DialogInterface.BUTTON_NEGATIVE:
                            Podcast_1614786984_651549828a.this.pendingRequestType = -1;
                            Podcast_1614786984_651549828a.this.pendingTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the stored type, 1 to 3, which
                            // onRequestPermissionsResult maps back to a ringtone type.
                            ActivityCompat.requestPermissions(Podcast_1614786984_651549828a.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast_1614786984_651549828a.this.pendingRequestType);
                            return;
                        default:
                            Podcast_1614786984_651549828a.this.pendingRequestType = -1;
                            Podcast_1614786984_651549828a.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast_1614786984_651549828a.this.pendingRequestType = -1;
                        Podcast_1614786984_651549828a.this.pendingTrackIndex = -1;
                    }
                });
                // Returns with the pending values kept, so the dialog's positive button can still
                // use them.
                return;
            }

            // No rationale is needed here, so the request goes out at once. type doubles as the
            // request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Request types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types.
        switch (type) {
        case 1:
            this.setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            this.setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            this.setTrackAs(index, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        // Reached only when permission was already granted. A value other than 1 to 3 does nothing
        // and is cleared like the rest.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Callers pass one day or 0 as the maximum age. The result comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // The service gets this screen's playlist file name and the maximum age in milliseconds,
        // both under PlaylistManager extra keys.
        Intent intent = new Intent("com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a.PlaylistManager.action.LOAD", null, this, Podcast_1614786984_651549828a_PlaylistManager.class);
        intent.putExtra("com.welletec.devocionales.cristianos.PlaylistManager.extra.FILENAME", "Podcast_1614786984_651549828a_playlist.json");
        intent.putExtra("com.welletec.devocionales.cristianos.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The reply arrives through PlaylistManagerReceiver: LOADED adopts the playlist, and
        // NOT_LOADED falls back to refreshPlaylist.
        this.startService(intent);
    }

    /**
     * Clears the lookup state at once, so a saved state no longer records a pending lookup. The
     * dialog work is posted to the handler, which belongs to the thread that created the activity.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo streamInfo) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not dismissed, so the next showDialog(3)
                    // creates it afresh and onPrepareDialog runs a new lookup.
                    Podcast_1614786984_651549828a.this.removeDialog(3);
                    String extra;
                    // The stream data is compared by reference with the shared empty instance. Any
                    // other non-null result counts as real stream data.
                    if (streamInfo != null && streamInfo != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is put under the item title after a blank line.
                        // Example: item "Radio" and song "S" give "Radio", newline, newline, "S".
                        Podcast_1614786984_651549828a.this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + newline + newline + streamInfo.getSongTitle() : item.title;
                        // A status of 0 reads as offline, and any other value reads as online.
                        String status = Podcast_1614786984_651549828a.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = Podcast_1614786984_651549828a.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        String peakListeners = Podcast_1614786984_651549828a.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        String maxListeners = Podcast_1614786984_651549828a.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        String bitrate = Podcast_1614786984_651549828a.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        // The five lines are joined with the platform line separator and go into
                        // the stream section of the dialog.
                        extra = status + newline + currentListeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
                    } else {
                        Podcast_1614786984_651549828a.this.trackInfoTitle = item.title;
                        extra = "";
                    }

                    Podcast_1614786984_651549828a.this.trackInfoShoutcast = extra;
                    // Artist, album and year are set to empty, so onPrepareDialog hides those
                    // sections for these items.
                    Podcast_1614786984_651549828a.this.trackInfoArtist = "";
                    Podcast_1614786984_651549828a.this.trackInfoAlbum = "";
                    Podcast_1614786984_651549828a.this.trackInfoYear = "";
                    Podcast_1614786984_651549828a.this.trackInfoDescription = item.description;
                    Podcast_1614786984_651549828a.this.trackInfoScrollY = 0;
                    Podcast_1614786984_651549828a.this.trackInfoShowing = true;
                    Podcast_1614786984_651549828a.this.showDialog(2);
                    Podcast_1614786984_651549828a.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The mode goes to the service, the in-memory playlist and the shared preferences file under
     * REPEAT_MODE as the enum name. commit writes it synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String modeText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.welletec.devocionales.cristianos.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Only the repeat indicator passes text. Menu selections pass null and so show no toast.
        if (modeText != null && modeText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(modeText);
                this.toast.show();
            }
        }
    }

    /**
     * The same click listener serves both buttons, so each caller's onClick has to tell positive
     * from negative by the which argument. Back or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create();
        alert.show();
    }

    /**
     * Returns true for a non-null URI that differs from the last one whose stream lookup came back
     * empty. Example: with lastBadHtml "u1", "u2" gives true and "u1" gives false. A null URI
     * always gives false.
     */
    private boolean isNewHtml(String sourceFileUri) {
        return sourceFileUri != null && !sourceFileUri.equals(this.lastBadHtml);
    }

    /**
     * Used when the app may not change system settings. The positive button opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * from the stored type and index. Any other outcome clears them.
     */
    private void showWriteSettingsPrompt(final int type, final int index) {
        this.pendingRequestType = type;
        this.pendingTrackIndex = index;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    Podcast_1614786984_651549828a.this.pendingRequestType = -1;
                    Podcast_1614786984_651549828a.this.pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.welletec.devocionales.cristianos"));
                    Podcast_1614786984_651549828a.this.startActivityForResult(intent, 50);
                    break;
                default:
                    Podcast_1614786984_651549828a.this.pendingRequestType = -1;
                    Podcast_1614786984_651549828a.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast_1614786984_651549828a.this.pendingRequestType = -1;
                Podcast_1614786984_651549828a.this.pendingTrackIndex = -1;
            }
        });
    }

    // Makes the given playlist the service's playlist, keeping the track the service is currently on.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The service's playlist is compared field by field with the activity's own
                // playlist. When all the listed fields match, the index mapping is skipped.
                Playlist.ensureInitialized();
                Playlist thisPlaylist = this.playlist;
                boolean samePlaylist = true;
                if (thisPlaylist != servicePlaylist) {
                    // A null activity playlist fails the instanceof test and so counts as
                    // different.
                    if (thisPlaylist instanceof Playlist) {
                        if (!EqualityUtils.equal(servicePlaylist.detailClassName, thisPlaylist.detailClassName) || !EqualityUtils.equal(servicePlaylist.id, thisPlaylist.id)
                                || !EqualityUtils.equal(servicePlaylist.type, thisPlaylist.type) || !EqualityUtils.equal(servicePlaylist.folder, thisPlaylist.folder)
                                || !EqualityUtils.equal(servicePlaylist.shuffleMode, thisPlaylist.shuffleMode) || !EqualityUtils.equal(servicePlaylist.lastUpdated, thisPlaylist.lastUpdated)
                                || !EqualityUtils.equal(servicePlaylist.repeatMode, thisPlaylist.repeatMode) || !EqualityUtils.equal(servicePlaylist.position, thisPlaylist.position)
                                || !EqualityUtils.equal(servicePlaylist.items, thisPlaylist.items) || !EqualityUtils.equal(servicePlaylist.name, thisPlaylist.name)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }

                // A new playlist that is not isSameAs the service's playlist leaves the service
                // untouched, so playback of another list is not replaced.
                if (!samePlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept only if it still points at the item the service
                    // is playing. Otherwise the playing item is searched in the new list, first by
                    // equals and then by URI. Example: the playing item equals entry 4 of the new
                    // list, so currentTrack becomes 4.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = -1;
                            if (newPlaylist.items != null && currentItem != null) {
                                int size = newPlaylist.items.size();
                                for (int index = 0; index < size; index++) {
                                    if (currentItem.equals(newPlaylist.items.get(index))) {
                                        currentTrack = index;
                                        break;
                                    }
                                }
                            }

                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An unfound item (-1) or any invalid index leaves the new playlist's own
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The new playlist takes the service's player state, so saved state and menus read
                // the live state.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Reached also when the service had no playlist at all. That service then just
            // receives the new one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Stores the text even when the view cannot be found, so onSaveInstanceState can still save
     * it.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * The index is set on the playlist before the service gets it, so the PLAY intent and the
     * playlist agree. The item comes from the adapter, and nothing is sent when the adapter is
     * missing or the index has no item there.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        EpisodeAdapter ad = (EpisodeAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (ad != null) {
            item = ad.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setUseCache(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.welletec.devocionales.cristianos.extra.TRACK_INDEX", index);
            if (this.cacheService != null) {
                // A stored cache progress of 0 or more becomes a SEEK_TO extra, so a played
                // episode resumes where it was left.
                int playbackStartAt = this.cacheService.getProgress(item.uri);
                if (playbackStartAt >= 0) {
                    intent.putExtra("com.welletec.devocionales.cristianos.extra.SEEK_TO", playbackStartAt);
                }
            }

            this.startService(intent);
            // Cleared so the next setStatusText looks the title view up again.
            this.trackTitleView = null;
            if (!this.audioBound) {
                this.audioBinding = true;
                // Binds with the same play intent when not yet bound.
                this.bindService(intent, this.audioConnectionListener, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index with an item,
     * not a live stream, and for ringtones a device with a phone radio. Each failure shows a long
     * toast. Only when all pass is SetRingtoneService started with the item, the playlist folder
     * and the ringtone type.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        boolean externalStorageAvailable = isExternalStorageMounted();
        if (externalStorageAvailable) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams cannot be set as any sound type. The message names the
                    // requested type.
                    if (item.type.isLiveStream()) {
                        String errorMessage = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (!this.isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.welletec.devocionales.cristianos.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.welletec.devocionales.cristianos.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.welletec.devocionales.cristianos.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only RingtoneManager's ringtone, notification and alarm types; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the sound type to its display name for the toast messages.
        int resourceId = 0;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(resourceId);
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes a fresh, unfilled playlist with the manager first, then asks it to expand the four
     * resource arrays and save the result to this screen's JSON file. Repeat starts OFF. The
     * expanded playlist returns through the PLAYLIST_EXPANDED broadcast.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast_1614786984_651549828a_PlaylistManager.class);
        Playlist.Builder workingPlaylist = new Playlist.Builder(this);
        workingPlaylist.name = "Podcast_1614786984_651549828a/podcast_playlist_5";
        workingPlaylist.type = Playlist.PlaylistType.MANUAL;
        workingPlaylist.shuffleMode = this.getShuffleMode();
        workingPlaylist.repeatMode = Playlist.RepeatMode.OFF;
        workingPlaylist.detailClassName = "com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a_Episode";
        Podcast_1614786984_651549828a_PlaylistManager.setCurrentPlaylist(workingPlaylist.build());
        intent.putExtra("com.welletec.devocionales.cristianos.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1614786984_651549828a_track_files);
        intent.putExtra("com.welletec.devocionales.cristianos.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1614786984_651549828a_track_titles);
        intent.putExtra("com.welletec.devocionales.cristianos.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1614786984_651549828a_track_descriptions);
        intent.putExtra("com.welletec.devocionales.cristianos.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1614786984_651549828a_track_types);
        intent.putExtra("com.welletec.devocionales.cristianos.PlaylistManager.extra.FILENAME", "Podcast_1614786984_651549828a_playlist.json");
        intent.putExtra("com.welletec.devocionales.cristianos.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the refresh spinner, or defers it until the menu item exists.
        this.updateRefreshAction();
    }

    /**
     * Creates the adapter on first call and later only updates its playlist and cache source, so
     * scroll position and view holders are kept. Autoplay needs both playlist and service. Without
     * them the pending flags stay set for onServiceConnected.
     */
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new EpisodeAdapter(this, this, this, this.playlist, this.cacheService));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.cacheService != null) {
                    adapter.setCacheSource(this.cacheService);
                }
            }
        }

        this.restoreListScroll();
        boolean isPlaying;
        if (this.playlist != null && this.audioService != null) {
            // Playback starts when the service is stopped, or is paused on a different playlist.
            // Example: paused on this same playlist, nothing starts. The explicit index is
            // consumed in either case.
            if (this.autoPlayIndex >= 0) {
                isPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaying) {
                    this.playTrackAt(this.autoPlayIndex);
                }

                this.autoPlayIndex = -1;
            } else {
                if (!this.autoplayPending) {
                    return;
                }

                isPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaying) {
                    this.playTrackAt(0);
                }
            }

            this.autoplayPending = false;
        }
    }

    /**
     * Returns SEQUENTIAL as the code stands, and the new playlists take it from here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Reads the row index saved by saveListState from this activity's private preferences,
     * defaulting to 0, the top row.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int indexToShow = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(indexToShow);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully visible, and
     * that is stored as 0. playlist.playerState must be non-null here, since name() is called on
     * it.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both service and playlist exist and the service's playlist isSameAs this one.
     * Transport buttons and the audio receiver use it to decide whether to act.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The player bar follows the bound service's track: sized to its duration and moved by
     * progressUpdater while it is prepared; otherwise left where the last position put it.
     */
    private void followPlayer() {
        // A pending progress update is removed first, so repeated calls do not start parallel
        // update chains. When the seek bar is present, audioService must be non-null, since
        // isPrepared is called on it without a check.
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                this.seekBar.post(this.progressUpdater);
            }
        }
    }

    /**
     * Before API 23 apps may always write system settings, so the check applies only from M
     * upwards.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * Only PHONE_TYPE_NONE counts as non-phone. A missing TelephonyManager is treated as a phone.
     */
    private boolean isPhoneDevice() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * Only "mounted" counts here. A read-only medium blocks ringtone setting, though the cache
     * refresh accepts it.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Without a menu item, progressRunning stays true so onCreateOptionsMenu can start the spinner
     * later. With one, it expands the action view and clears the flag.
     */
    private void updateRefreshAction() {
        this.progressRunning = true;
        if (this.refreshMenuItem != null) {
            this.progressRunning = false;
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    /**
     * Clears the deferred flag as well, so a later menu build does not start a spinner that is no
     * longer wanted.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressRunning = false;
    }

    /**
     * The playlist has to be published with setCurrentPlaylist before the SAVE intent starts,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a.PlaylistManager.action.SAVE", null, this, Podcast_1614786984_651549828a_PlaylistManager.class);
        intent.putExtra("com.welletec.devocionales.cristianos.PlaylistManager.extra.FILENAME", "Podcast_1614786984_651549828a_playlist.json");
        Podcast_1614786984_651549828a_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative indexes are ignored. The playlist is published through the manager before the
     * episode screen opens, and the launch goes through the interstitial helper.
     */
    @Override
    public final void onEpisodeSelected(int episode) {
        if (episode >= 0) {
            Intent intent = new Intent(this, Podcast_1614786984_651549828a_Episode.class);
            // CLEAR_TOP brings an existing episode screen forward and clears the activities above
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", episode);
            Podcast_1614786984_651549828a_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Each entry is added with the playlist index as its item id and an action number as its group
     * id, and onContextItemSelected reads both back. Options other than share appear only while
     * the cache service is bound.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.cacheService != null) {
                boolean playing = false;
                // Remote, non-local, uncached items get download and stream choices. Local or
                // cached items go to the play-control branch.
                if (item != null && item.isRemote() && !item.isLocal() && !this.cacheService.isCached(item.uri)) {
                    if (showDownloadOptions) {
                        CacheItem.CacheStatus downloadStatus = this.cacheService.getStatus(item.uri);
                        // Download entries are hidden while the item is queued, downloading,
                        // downloaded or playing. Example: status NONE shows both entries, and
                        // STREAMING shows "download" but not "download and play".
                        boolean showDownload = downloadStatus != CacheItem.CacheStatus.QUEUED && downloadStatus != CacheItem.CacheStatus.DOWNLOADING && downloadStatus != CacheItem.CacheStatus.DOWNLOADED && downloadStatus != CacheItem.CacheStatus.PLAYING;
                        if (showDownload) {
                            CacheItem.CacheStatus downloadAndPlayStatus = this.cacheService.getStatus(item.uri);
                            if (downloadAndPlayStatus != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    CacheItem.CacheStatus cancelStatus = this.cacheService.getStatus(item.uri);
                    if (cancelStatus == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus = this.cacheService.getStatus(item.uri);
                    boolean showStream = streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING && streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (showStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // An item counts as playing only when the service plays this same playlist and
                    // the item is its current one.
                    if (this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                        playing = true;
                    }

                    if (playing && this.audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop and rewind are offered for the playing item while it plays or is
                    // paused, and rewind only past position 0. For other items rewind appears when
                    // the cache holds a stored position above 0.
                    if (playing && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int storedPosition = this.cacheService.getProgress(item.uri);
                        if (storedPosition > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    if (this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                        playing = true;
                    }

                    // This branch reads the playlist's stored player state rather than querying
                    // the service, so pause is offered during Preparing and stop in any state but
                    // Stopped.
                    AudioService.State state = this.playlist.playerState;
                    if (!playing || state != AudioService.State.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if (playing) {
                        if (state == AudioService.State.Playing || state == AudioService.State.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.State.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }

                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int storedPosition = this.cacheService.getProgress(item.uri);
                        if (storedPosition > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for items the cache reports as cached.
                    if (item != null && this.cacheService.isCached(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast_1614786984_651549828a_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" key to the shared parent checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen. When the permission is now granted
        // and a request is pending, the storage permission step follows. Otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        // The base class receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            // When the service plays this playlist, next is delegated to it. Otherwise only the
            // local current index moves, as a manual advance, and the list redraws to show it.
            case R.id.next:
                if (this.isPlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.pause:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            // Hands the playlist to the service first, so the PLAY intent's track index refers to
            // the same list. Without a playlist, index 0 is sent.
            case R.id.play:
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.welletec.devocionales.cristianos.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.welletec.devocionales.cristianos.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;
            case R.id.prev:
                if (this.isPlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode currentMode = this.getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.getString(R.string.audio_shuffle_is_on);
                } else {
                    this.getString(R.string.audio_shuffle_is_off);
                }
                break;
            // Each tap steps through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode currentRepeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 carries no playlist index, so the base class handles it.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Group 6 asks for track details. Setting gettingTrackInfo before showDialog(3) matters,
        // since onPrepareDialog reads it to start the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.gettingTrackInfo = item;
                    this.showDialog(3);
                }
            }

            return true;
        }

        // Groups 1 to 3 set the item as ringtone, notification or alarm sound. Each first needs
        // permission to write system settings and then storage permission.
        switch (groupId) {
        case 1:
            if (this.canSetRingtone) {
                if (this.canWriteSettings()) {
                    this.setRingtoneWithPermission(1, itemId);
                } else {
                    this.showWriteSettingsPrompt(1, itemId);
                }
            }
            break;
        case 2:
            if (this.canSetNotification) {
                if (this.canWriteSettings()) {
                    this.setRingtoneWithPermission(2, itemId);
                } else {
                    this.showWriteSettingsPrompt(2, itemId);
                }
            }
            break;
        case 3:
            if (this.canSetAlarm) {
                if (this.canWriteSettings()) {
                    this.setRingtoneWithPermission(3, itemId);
                } else {
                    this.showWriteSettingsPrompt(3, itemId);
                }
            }
            break;
        case 4:
            if (this.shareEnabled) {
                Intent shareIntent = null;
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        String trackTitle = this.formatTrackLabel(item);
                        // An item label becomes the shared text. An empty label falls back to the
                        // listening_to string with this screen's name.
                        String shareText = trackTitle.length() == 0 ? this.getString(R.string.listening_to, ActivityNames.getName(this, this.activityIndex)) : trackTitle;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                }
            }
            break;
        // Download-and-play is only for remote, non-live items. The cache gets a pending PLAY
        // intent with a fresh request code, so playback starts after the download. When the cache
        // is not bound, the same request goes as a DOWNLOAD intent with AUTOPLAY extras.
        case 11:
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                    int requestCode = NotificationIds.next();
                    PendingIntent playIntent = buildPendingPlayIntent(this, this.playlist, itemId, item.title, requestCode);
                    if (playIntent != null) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri, false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.welletec.devocionales.cristianos.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welletec.devocionales.cristianos.extra.FROM_URI", item.uri);
                            intent.putExtra("com.welletec.devocionales.cristianos.extra.AUTOPLAY", true);
                            intent.putExtra("com.welletec.devocionales.cristianos.extra.AUTOPLAY_INTENT", playIntent);
                            this.startService(intent);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Download only. A bound cache is called directly, and otherwise a DOWNLOAD intent with
        // AUTOPLAY false is sent.
        case 12:
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                    if (this.cacheService == null) {
                        Intent intent = new Intent("com.welletec.devocionales.cristianos.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.welletec.devocionales.cristianos.extra.FROM_URI", item.uri);
                        intent.putExtra("com.welletec.devocionales.cristianos.extra.AUTOPLAY", false);
                        this.startService(intent);
                    } else {
                        this.cacheService.download(item.uri, false);
                    }
                }
            }
            break;
        case 13:
            if (this.playlist != null && this.cacheService != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.cacheService.cancelDownload(item.uri);
                }
            }
            break;
        // Stream (14) and play (15) both start the track through playTrackAt.
        case 14:
        case 15:
            this.playTrackAt(itemId);
            getEventName();
            this.getActivityTitleForAnalytics();
            break;
        // Pause and stop act only when the chosen row is the service's current item of this
        // playlist. Otherwise the entry is consumed with no effect.
        case 16:
            if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                this.audioService.playerType = 2;
                this.audioService.setUseCache(true);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
        case 17:
            if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                this.audioService.playerType = 2;
                this.audioService.setUseCache(true);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
        // The playing item is sought to 0 and its stored progress reset. Any other item has only
        // its stored progress reset, which needs the cache. The list redraws only when something
        // was reset.
        case 18:
            if (this.audioService != null && this.playlist != null) {
                boolean rewound = false;
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setUseCache(true);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                    }

                    rewound = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                    rewound = true;
                }

                if (rewound) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the cached file, directly or through a DELETE intent when the cache is not
        // bound. The DELETED broadcast then triggers the toast.
        case 19:
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    if (this.cacheService == null) {
                        Intent intent = new Intent("com.welletec.devocionales.cristianos.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.welletec.devocionales.cristianos.extra.FROM_URI", item.uri);
                        this.startService(intent);
                    } else {
                        this.cacheService.delete(item.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(menuItem);
        }

        // Every handled group returns true, even when its checks let nothing happen.
        return true;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Kept for registering and unregistering the receivers in onStart and onStop.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast_1614786984_651549828a_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Looked up only once per instance.
        if (this.activityIndex == -1) {
            this.activityIndex = ActivityNames.getIndex(this);
        }

        boolean trackInfoDialog = false;
        // Restores the dialog, status and refresh-menu state written by onSaveInstanceState. A
        // saved item whose details were still being fetched sets trackInfoDialog.
        if (savedState != null) {
            this.trackInfoShowing = savedState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                trackInfoDialog = true;
            }

            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.progressRunning = savedState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // An absent extra gives -1, meaning no autoplay.
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoplayPending = false;
        // When the manager is already loading or expanding, no second request is sent, and its
        // broadcast delivers the playlist.
        if (!Podcast_1614786984_651549828a_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // A zero age is passed while a track-info dialog must be restored.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (trackInfoShowing || trackInfoDialog) {
                    maxAgeMillis = 0L;
                }

                this.startPlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable playlist is built here and shown at once, with no manager round
                // trip.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Podcast_1614786984_651549828a/podcast_playlist_5";
                builder.state = Playlist.Builder.State.LOADING;
                Resources resources = this.getResources();
                String[] files = resources.getStringArray(R.array.Podcast_1614786984_651549828a_track_files);
                String[] titles = resources.getStringArray(R.array.Podcast_1614786984_651549828a_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Podcast_1614786984_651549828a_track_descriptions);
                String[] types = resources.getStringArray(R.array.Podcast_1614786984_651549828a_track_types);
                builder.items = null;
                builder.state = Playlist.Builder.State.LOADING;
                fill: {
                    // The four arrays must be non-null and of equal length. Otherwise items stay
                    // null and an empty LOADED playlist is built. Example: 3 files, 3 titles, 3
                    // descriptions and 3 types give 3 items.
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);
                        int length = files.length;
                        for (int index = 0; index < length; index++) {
                            if (builder.state == Playlist.Builder.State.CANCELLED) {
                                break fill;
                            }

                            // Each type string must be an AudioItem.Type constant name, or valueOf
                            // throws IllegalArgumentException.
                            AudioItem.Type trackType = AudioItem.Type.valueOf(types[index]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = files[index];
                            itemBuilder.title = titles[index];
                            itemBuilder.description = descriptions[index];
                            itemBuilder.type = trackType;
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }

                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.LOADED;
                }

                builder.type = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailClassName = "com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a_Episode";
                this.playlist = builder.build();
                this.updatePlaylistView();
            }
        } else {
            // With saved state, the restored expandable and refresh flags are kept. Otherwise they
            // are computed afresh.
            if (savedState == null) {
                this.refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }

            // A running expansion needs the spinner shown again after recreation.
            if (Podcast_1614786984_651549828a_PlaylistManager.isExpanding(this)) {
                this.updateRefreshAction();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // The banner is loaded into the content ad layout. onDelayedAdLoad repeats this.
        AdManager.loadBanner(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is noted when the screen is created.
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        // Dialog 2 shows the track details. Both OK and cancel clear trackInfoShowing, so
        // onSaveInstanceState stops saving the scroll offset.
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    Podcast_1614786984_651549828a.this.trackInfoShowing = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Podcast_1614786984_651549828a.this.trackInfoShowing = false;
                }
            }).create();
            break;
        // Dialog 3 is an indeterminate progress dialog. Cancelling it stops a running lookup and
        // removes the dialog, so the next request builds a fresh one.
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (Podcast_1614786984_651549828a.this.trackInfoTask != null) {
                        Podcast_1614786984_651549828a.this.trackInfoTask.cancel(true);
                        Podcast_1614786984_651549828a.this.trackInfoTask = null;
                        Podcast_1614786984_651549828a.this.gettingTrackInfo = null;
                        Podcast_1614786984_651549828a.this.removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The refresh item is kept and remembered only when refreshNeeded is set; a progress start
     * deferred by updateRefreshAction is resumed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // With sharing on, the share item always shows as an action with the share icon. Otherwise
        // it is removed.
        if (this.showShareAction) {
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

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                this.updateRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Cancelled with interruption, so the lookup's result does not reach the destroyed
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        Intent intent;
        switch (item.getItemId()) {
        // Opens the episode screen only when the service plays this playlist and a current index
        // exists. Otherwise a "no current track" toast appears.
        case R.id.goto_current_track:
            if (this.playlist != null && this.audioService != null) {
                boolean playingPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                if (playingPlaylist && currentTrack != -1) {
                    intent = new Intent(this, Podcast_1614786984_651549828a_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast_1614786984_651549828a_PlaylistManager.setCurrentPlaylist(this.playlist);
                    this.startActivity(intent);
                    break;
                }
            }

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            this.startActivity(intent);
            break;
        case R.id.refresh:
            // The list position is saved before the refresh, so restoreListScroll returns to the
            // same row when the expanded playlist arrives.
            this.saveListState();
            this.refreshPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                success = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                success = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                success = false;
            }
            break;
        // An active service supplies the text: listening_to with its now-playing text, unless that
        // equals the "no track" string, followed by the item URI. Otherwise the playlist's current
        // item is labelled. Empty text falls back to this screen's name.
        case R.id.share:
            String trackTitle = "";
            AudioItem currentItem;
            if (this.audioService != null && this.audioService.isActive()) {
                String title = this.audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                    trackTitle = this.getString(R.string.listening_to, title);
                }

                currentItem = this.audioService.getCurrentItem();
                if (currentItem != null) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }

                    trackTitle = trackTitle + currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                currentItem = this.playlist.getCurrentItem();
                trackTitle = this.formatTrackLabel(currentItem);
            }

            String shareText = trackTitle;
            if (trackTitle.length() == 0) {
                shareText = this.getString(R.string.listening_to, ActivityNames.getName(this, this.activityIndex));
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(shareIntent);
            break;
        // The shuffle choices report not handled, so they pass on to the base class.
        case R.id.shuffle_mode_off:
            success = false;
            break;
        case R.id.shuffle_mode_on:
            success = false;
            break;
        case R.id.stop:
            if (this.audioService != null) {
                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
            break;
        default:
            success = false;
        }

        // Unhandled or refused selections are offered to the base class.
        return success || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause stores the list position and the playlist's state and index.
        this.saveListState();
        this.configChanging = false;
    }

    /**
     * Dialog 2 is the track-info dialog; each section is shown (VISIBLE) when its text is
     * non-empty and hidden (GONE) otherwise. Dialog 3 is the progress dialog; preparing it
     * starts the lookup for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            boolean scroll = false;
            // Fields are filled only while the dialog is meant to show and its view exists, which
            // onCreateDialog(2) guarantees.
            if (this.trackInfoShowing && this.trackInfoView != null) {
                scroll = true;
            }

            if (scroll) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the "no title" string, since this section is never
                    // hidden.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleTextView.setText(this.trackInfoTitle);
                    } else {
                        titleTextView.setText(R.string.track_has_no_title);
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after layout, when the text height
                            // is known and the saved offset can be reached.
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, Podcast_1614786984_651549828a.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem workingItem = this.gettingTrackInfo;
            if (workingItem != null) {
                // Live streams are queried for stream data unless their URI last came back empty.
                // In that case the dialog shows at once with no stream section.
                if (workingItem.type.isLiveStream()) {
                    if (this.isNewHtml(workingItem.uri)) {
                        this.gettingTrackInfo = workingItem;
                        StreamLoader.Callback streamCallback = new StreamLoader.Callback() {
                            @Override
                            public final void onResult(ShoutcastInfo info) {
                                // A null or empty result records the URI as bad, so the next
                                // request for it skips the fetch.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    Podcast_1614786984_651549828a.this.lastBadHtml = workingItem.uri;
                                }

                                Podcast_1614786984_651549828a.this.showTrackInfoDialog(workingItem, info);
                            }
                        };
                        StreamLoader streamLoader = new StreamLoader(streamCallback);
                        this.trackInfoTask = streamLoader;
                        streamLoader.execute(new String[]{workingItem.uri});
                        return;
                    }

                    this.showTrackInfoDialog(workingItem, ShoutcastInfo.empty());
                    return;
                }

                this.gettingTrackInfo = workingItem;
                // The callback clears the lookup state, removes the progress dialog and shows
                // dialog 2 with the album, artist and year found. The stream section stays empty.
                TrackInfoTask.Callback trackCallback = new TrackInfoTask.Callback() {
                    @Override
                    public final void onResult(String album, String artist, String year) {
                        Podcast_1614786984_651549828a.this.trackInfoTask = null;
                        Podcast_1614786984_651549828a.this.gettingTrackInfo = null;
                        Podcast_1614786984_651549828a.this.removeDialog(3);
                        Podcast_1614786984_651549828a.this.trackInfoTitle = workingItem.title;
                        Podcast_1614786984_651549828a.this.trackInfoAlbum = album;
                        Podcast_1614786984_651549828a.this.trackInfoArtist = artist;
                        Podcast_1614786984_651549828a.this.trackInfoYear = year;
                        Podcast_1614786984_651549828a.this.trackInfoShoutcast = "";
                        Podcast_1614786984_651549828a.this.trackInfoDescription = workingItem.description;
                        Podcast_1614786984_651549828a.this.trackInfoScrollY = 0;
                        Podcast_1614786984_651549828a.this.trackInfoShowing = true;
                        Podcast_1614786984_651549828a.this.showDialog(2);
                    }
                };
                // Asset files are opened from the playlist folder. Example: folder "audio" and uri
                // "a.mp3" give "audio/a.mp3", and an empty or null folder uses the uri alone.
                if (workingItem.isAsset()) {
                    AssetLoader assetLoader = new AssetLoader(trackCallback);
                    this.trackInfoTask = assetLoader;
                    try {
                        String uri = workingItem.uri;
                        String folder = this.playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast_1614786984_651549828a.this.showTrackInfoDialog(workingItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Non-asset, non-live items are read from their URI.
                TrackUrlLoader urlLoader = new TrackUrlLoader(trackCallback);
                this.trackInfoTask = urlLoader;
                urlLoader.execute(new String[]{workingItem.uri});
                return;
            }

            // Nothing to fetch, so the progress dialog is removed through the handler.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast_1614786984_651549828a.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            // Shown only when the service plays this playlist and the playlist has a current
            // index, the same test that goto_current_track uses.
            boolean visible = this.playlist != null && this.audioService != null && (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.getCurrentIndex() != -1);
            gotoCurrentItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the ringtone request types 1 to 3, and 3 maps to the alarm type.
     * grantResults can be empty when the request was interrupted, so its length is checked before
     * reading the first result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Each permission result clears the pending request, whatever the outcome.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are checked. EXPANDED leads to a new expansion, and SAVED
        // to a load that accepts a saved file up to a day old.
        if (this.playlistExpandable) {
            AdManager.resetInterstitial();
            PlaylistStatus status = Podcast_1614786984_651549828a_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is torn down for a configuration change. onPause resets it.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // An item whose details are still being fetched is saved, so onCreate can tell that a
        // lookup was interrupted.
        if (this.gettingTrackInfo != null) {
            state.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }

        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        // The offset is read from the live scroll view only while the dialog shows. Otherwise the
        // stored field is left as it is.
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        state.putBoolean("NeedRefreshAction", this.refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    /**
     * audioBinding prevents a second bind while a connection is still pending. The cache service
     * is started as well as bound, so it keeps running after onStop unbinds, until stopIfIdle
     * stops it. Each receiver is registered only when its field is null, matching the cleanup in
     * onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The seek bar is looked up on each start, since onStop clears it.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        IntentFilter filter;
        if (!this.audioBound && !this.audioBinding) {
            this.audioBinding = true;
            // The bind uses a START intent with player type 2. The connection callback then
            // reconciles playlists.
            intent = new Intent("com.welletec.devocionales.cristianos.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welletec.devocionales.cristianos.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnectionListener, Context.BIND_AUTO_CREATE);
        }

        // An unstarted, unbound cache is started and bound. An already bound one only re-selects
        // this screen's cache file.
        if (!this.cacheBound && !this.cacheStarted) {
            this.cacheStarted = true;
            intent = new Intent("com.welletec.devocionales.cristianos.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, this.cacheConnectionListener, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.cacheService != null) {
            this.cacheService.mergeCache("audio_cache.dat");
            this.cacheService.switchCache("Podcast_1614786984_651549828a_cache.dat");
        }

        // Cache events: downloads, status changes, deletes, loads, cancels and errors.
        if (this.cacheReceiver == null) {
            filter = new IntentFilter("com.welletec.devocionales.cristianos.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.welletec.devocionales.cristianos.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.welletec.devocionales.cristianos.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.welletec.devocionales.cristianos.AudioCache.broadcast.DELETED");
            filter.addAction("com.welletec.devocionales.cristianos.AudioCache.broadcast.LOADED");
            filter.addAction("com.welletec.devocionales.cristianos.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.welletec.devocionales.cristianos.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = this.new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }

        // Player events: state, now-playing text, position, track changes and errors.
        if (this.audioReceiver == null) {
            filter = new IntentFilter("com.welletec.devocionales.cristianos.broadcast.STATE_CHANGED");
            filter.addAction("com.welletec.devocionales.cristianos.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welletec.devocionales.cristianos.broadcast.POSITION_CHANGED");
            filter.addAction("com.welletec.devocionales.cristianos.broadcast.TRACK_CHANGED");
            filter.addAction("com.welletec.devocionales.cristianos.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = this.new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.welletec.devocionales.cristianos.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welletec.devocionales.cristianos.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = this.new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Playlist manager results for this screen's actions only, since the action names carry
        // this screen's prefix.
        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = this.new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Podcast_1614786984_651549828a_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }

        if (this.audioBound) {
            this.unbindService(this.audioConnectionListener);
            this.audioBound = false;
            this.audioBinding = false;
        }

        // The adapter drops the cache source before cacheService is cleared below.
        EpisodeAdapter ad = (EpisodeAdapter) this.recyclerView.getAdapter();
        if (ad != null) {
            ad.setCacheSource(null);
        }

        // Called while cacheService is still set, so the helper can look at the live service
        // before the unbind.
        AudioCacheService.stopIfIdle(this, this.cacheService);
        if (this.cacheBound) {
            this.unbindService(this.cacheConnectionListener);
            this.cacheBound = false;
            this.cacheStarted = false;
            this.cacheService = null;
        }

        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // These views are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // A background colour of -1 is ignored, and the last colour is kept.
        if (backgroundColor != -1) {
            this.toolbarSwatch = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's success and error broadcasts and shows nothing for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.welletec.devocionales.cristianos.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welletec.devocionales.cristianos.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's load, expand, save and error results for this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService;
            if ("com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service is bound
                // and has no playlist, or has one isSameAs the old playlist. Example: the service
                // plays another screen's list, so attachToService is false and that playback keeps
                // its list.
                attachToService = !(Podcast_1614786984_651549828a.this.audioService == null || Podcast_1614786984_651549828a.this.audioService.getPlaylist() != null && !Podcast_1614786984_651549828a.this.audioService.getPlaylist().isSameAs(Podcast_1614786984_651549828a.this.playlist));
                Playlist.RepeatMode loadedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode loadedShuffleMode = Podcast_1614786984_651549828a.this.getShuffleMode();
                Playlist loadedPlaylist = Podcast_1614786984_651549828a_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast_1614786984_651549828a.this.playlist = loadedPlaylist;
                    // The loaded playlist always starts with repeat OFF and the current shuffle
                    // mode.
                    Podcast_1614786984_651549828a.this.playlist.repeatMode = loadedRepeatMode;
                    Podcast_1614786984_651549828a.this.playlist.shuffleMode = loadedShuffleMode;
                    Podcast_1614786984_651549828a.this.syncPlaylistWithService(Podcast_1614786984_651549828a.this.playlist);
                    Podcast_1614786984_651549828a.this.updatePlaylistView();
                    // Only the LOADED path saves, so the file is rewritten with the reconciled
                    // index and modes.
                    Podcast_1614786984_651549828a.this.savePlaylist();
                    if (attachToService) {
                        Podcast_1614786984_651549828a.this.audioService.setPlaylist(Podcast_1614786984_651549828a.this.playlist);
                        Podcast_1614786984_651549828a.this.audioService.playerType = 2;
                    }

                    Podcast_1614786984_651549828a.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                Podcast_1614786984_651549828a.this.refreshPlaylist();
            } else if ("com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as LOADED, without a save, because the expand request
                // already asked for one. The spinner is hidden whether or not a playlist came
                // back.
                attachToService = !(Podcast_1614786984_651549828a.this.audioService == null || Podcast_1614786984_651549828a.this.audioService.getPlaylist() != null && !Podcast_1614786984_651549828a.this.audioService.getPlaylist().isSameAs(Podcast_1614786984_651549828a.this.playlist));
                Playlist.RepeatMode loadedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode loadedShuffleMode = Podcast_1614786984_651549828a.this.getShuffleMode();
                Playlist loadedPlaylist = Podcast_1614786984_651549828a_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast_1614786984_651549828a.this.playlist = loadedPlaylist;
                    Podcast_1614786984_651549828a.this.playlist.repeatMode = loadedRepeatMode;
                    Podcast_1614786984_651549828a.this.playlist.shuffleMode = loadedShuffleMode;
                    Podcast_1614786984_651549828a.this.syncPlaylistWithService(Podcast_1614786984_651549828a.this.playlist);
                    Podcast_1614786984_651549828a.this.updatePlaylistView();
                    if (attachToService) {
                        Podcast_1614786984_651549828a.this.audioService.setPlaylist(Podcast_1614786984_651549828a.this.playlist);
                        Podcast_1614786984_651549828a.this.audioService.playerType = 2;
                    }

                    Podcast_1614786984_651549828a.this.supportInvalidateOptionsMenu();
                }

                Podcast_1614786984_651549828a.this.hideRefreshAction();
            } else if (!"com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welletec.devocionales.cristianos.Podcast_1614786984_651549828a.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status hides the spinner. An unknown status name makes
                // valueOf throw.
                String statusName = intent.getStringExtra("com.welletec.devocionales.cristianos.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        Podcast_1614786984_651549828a.this.hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the list's download indicators in step with the cache service's broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            if ("com.welletec.devocionales.cristianos.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = Podcast_1614786984_651549828a.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (!"com.welletec.devocionales.cristianos.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.welletec.devocionales.cristianos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The toast appears only when the deleted URI is in this playlist.
                if ("com.welletec.devocionales.cristianos.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && Podcast_1614786984_651549828a.this.playlist != null
                            && Podcast_1614786984_651549828a.this.playlist.indexOf(fromUri) != -1) {
                        Toast.makeText(Podcast_1614786984_651549828a.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                } else {
                    if ("com.welletec.devocionales.cristianos.AudioCache.broadcast.LOADED".equals(action)) {
                        String filename = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.FILENAME");
                        // Either the shared cache file or this screen's own file having loaded
                        // starts a new refresh and a redraw.
                        if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1614786984_651549828a_cache.dat"))) {
                            Podcast_1614786984_651549828a.this.cacheRefreshTask = Podcast_1614786984_651549828a.this.new CacheRefreshTask();
                            if (Podcast_1614786984_651549828a.this.cacheRefreshTask != null) {
                                Podcast_1614786984_651549828a.this.cacheRefreshTask.execute();
                            }

                            adapter = Podcast_1614786984_651549828a.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else if (!"com.welletec.devocionales.cristianos.AudioCache.broadcast.CANCELLED".equals(action) && "com.welletec.devocionales.cristianos.AudioCache.broadcast.ERROR".equals(action)) {
                        // Cache errors show their message, if one is present, as a long toast.
                        String errorMessage = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Toast.makeText(Podcast_1614786984_651549828a.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                String fromUri = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast_1614786984_651549828a.this.playlist != null) {
                    Podcast_1614786984_651549828a.this.playlist.indexOf(fromUri);
                }
            }
        }
    }

    /**
     * Mirrors player events onto the seek bar, time label and list while the service plays this
     * playlist. Events for other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast_1614786984_651549828a.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.welletec.devocionales.cristianos.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.welletec.devocionales.cristianos.extra.STATE");
                intent.getIntExtra("com.welletec.devocionales.cristianos.extra.PLAYER_TYPE", 0);
                // A state change restarts or stops the seek bar updates and redraws the rows' play
                // indicators.
                Podcast_1614786984_651549828a.this.followPlayer();
                RecyclerView.Adapter adapter = Podcast_1614786984_651549828a.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welletec.devocionales.cristianos.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast_1614786984_651549828a.this.seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.welletec.devocionales.cristianos.extra.SEEK_POSITION", 0);
                    Podcast_1614786984_651549828a.this.seekBar.setProgress(seekPosition);
                    if (Podcast_1614786984_651549828a.this.currentTimeView == null) {
                        Podcast_1614786984_651549828a.this.currentTimeView = (TextView) Podcast_1614786984_651549828a.this.findViewById(R.id.time_current);
                    }

                    if (Podcast_1614786984_651549828a.this.currentTimeView != null) {
                        Podcast_1614786984_651549828a.this.currentTimeView.setText(FormatUtils.formatTime(seekPosition));
                    }
                }
            } else if (!"com.welletec.devocionales.cristianos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"com.welletec.devocionales.cristianos.broadcast.TRACK_CHANGED".equals(action)
                    && "com.welletec.devocionales.cristianos.broadcast.ERROR".equals(action)) {
                // Errors replace the status text in the track title view.
                String errorMessage = intent.getStringExtra("com.welletec.devocionales.cristianos.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast_1614786984_651549828a.this.setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Runs off the main thread and reads the activity's playlist field directly, and its
     * audioService and cacheService fields once. It reconciles cache records with the files on
     * storage and with what the service is playing. It returns true when any record changed, and only then does
     * onPostExecute redraw. onStop cancels it, and the loops stop at the next item once cancelled.
     */
    final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            // Read once: onStop and onDestroy clear the fields on the main thread while this loop may
            // still run.
            AudioCacheService cacheService = Podcast_1614786984_651549828a.this.cacheService;
            AudioService audioService = Podcast_1614786984_651549828a.this.audioService;
            if (Podcast_1614786984_651549828a.this.playlist != null && cacheService != null) {
                AudioItem currentItem = null;
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage counts as available here, since only file existence is
                // checked.
                boolean externalStorageAvailable = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
                boolean doDownload = NetworkUtils.isDownloadAllowed();
                String itemUri;
                if (audioService != null) {
                    // When another playlist plays, an empty item is compared instead, so no row
                    // counts as the current one.
                    boolean playingPlaylist = Podcast_1614786984_651549828a.this.playlist.isSameAs(audioService.getPlaylist());
                    if (playingPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = Podcast_1614786984_651549828a.this.playlist.size();
                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem playlistItem = Podcast_1614786984_651549828a.this.playlist.getItem(index);
                        if (playlistItem != null) {
                            itemUri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                            if (cacheService.isCached(itemUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(itemUri);
                                // A downloaded record whose file is missing, empty-named or
                                // unreachable is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = externalStorageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(itemUri))).exists();
                                    if (!fileExists) {
                                        cacheService.setDownloaded(itemUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = externalStorageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(itemUri))).exists();
                                    if (fileExists) {
                                        cacheService.setDownloaded(itemUri, true);
                                    } else {
                                        cacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued remote, non-live items are downloaded while downloads are
                                // allowed.
                                if (doDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                        cacheService.download(playlistItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!playingPlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(itemUri, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }

                            // The current item's status comes from the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. Any other state
                            // leaves it as it is.
                            if (playingPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(itemUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(itemUri, CacheItem.CacheStatus.PLAYING);
                                    }

                                    result = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(itemUri, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the file-existence checks run.
                    int count = Podcast_1614786984_651549828a.this.playlist.size();
                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem playlistItem = Podcast_1614786984_651549828a.this.playlist.getItem(index);
                        if (playlistItem != null) {
                            itemUri = playlistItem.uri;
                            if (cacheService.isCached(itemUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = externalStorageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(itemUri))).exists();
                                    if (!fileExists) {
                                        cacheService.setDownloaded(itemUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = externalStorageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(itemUri))).exists();
                                    if (fileExists) {
                                        cacheService.setDownloaded(itemUri, true);
                                    } else {
                                        cacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The redraw happens only for a finished task that changed a record, while the list
            // view still exists.
            if (!this.isCancelled() && (Boolean) result && Podcast_1614786984_651549828a.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast_1614786984_651549828a.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
