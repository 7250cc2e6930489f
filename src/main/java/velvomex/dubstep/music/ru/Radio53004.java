package velvomex.dubstep.music.ru;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The three interfaces let PlaylistAdapter report row clicks through onTrackClicked and ask for
 * row context menus through populateContextMenu, while View.OnClickListener receives the player
 * control buttons wired up in onCreate.
 */
public class Radio53004 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();
    /**
     * Only set from onToolbarSwatchReady when a real color (not -1) arrives, and then painted onto
     * the music controls background.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle even when the title view is missing, so
     * onSaveInstanceState can store it under "StatusText"; the Stopped and now-playing handlers
     * compare it with R.string.no_track to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Filled in by playerConnection once the binding completes and set to null in onDestroy;
     * neither onStop nor onServiceDisconnected clears it, so most callers check it for null rather
     * than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with the LocalBroadcastManager: onStart creates and
     * registers it when null, onStop unregisters it and nulls it, which keeps it from being
     * registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * When this is null the cache actions in onContextItemSelected fall back to starting
     * AudioCacheService with DOWNLOAD or DELETE intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync still running in the background does not redraw
     * the list after the screen has stopped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once by onCreateDialog for dialog 2, filled by onPrepareDialog each time that
     * dialog is shown, and read by onSaveInstanceState to capture the scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved while the dialog is visible and re-applied in
     * onPrepareDialog; reset to 0 whenever new track info is loaded so fresh details start at the
     * top.
     */
    int trackInfoScrollY;
    /**
     * This field and the five below hold the text for the sections of dialog 2; onPrepareDialog
     * hides any section whose text is null or empty, and all six are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched while progress dialog 3 shows; it is saved as
     * "GettingTrackInfo" so that after a restart onCreate knows a fetch was under way, and it is
     * cleared when the details arrive or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running detail fetch; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption and drop the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the stream address whose stats request last ended with NO_PAGE or NOT_STATS; isNewHtml
     * returns false for that address so the dialog shows the track without asking the server
     * again. Declared volatile so a value written by one thread is seen by readers on another.
     */
    volatile String lastRegexHtml;
    /**
     * True when the resource track arrays need expanding by the playlist manager; then the
     * playlist is loaded, expanded and saved through that service, onStop saves it, onRestart may
     * reload it, and the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshPlaylistView or onServiceConnected plays track 0 once both the playlist and
     * the service are available, and then clears it; autoPlayIndex takes precedence when both are
     * set.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Found in onCreate; several handlers call getAdapter on it without a null check, so they
     * depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Kept only when needRefreshAction is true; expanding its action view shows refresh progress
     * and collapsing it ends that.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu honours it once refreshMenuItem is found, and it survives restarts
     * through the saved state.
     */
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel listener clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist; replaced by the manager's playlist on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, and by the service's own instance in onServiceConnected when the two
     * match, so both sides then share one object.
     */
    private Playlist playlist;
    /**
     * Dropped together with cacheBound when the cache service disconnects.
     */
    private CacheBinding cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet chosen; onCreate replaces it with ColorNames.defaultColor, and the share
     * actions use its color name for the fallback text when no track description is available.
     */
    int accentColor = -1;
    /**
     * -1 means no request is waiting; otherwise it holds menu group 1, 2 or 3 whose sound is being
     * set while a permission or settings answer is outstanding.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track position that goes with pendingPermissionRequest; both are cleared together whenever a
     * request finishes, is declined or is cancelled.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the control icons and text, replaced by applyThemeColor; the initial value stays
     * only when no color is passed in and no toolbar theme attribute resolves.
     */
    private int themeColor = -536870913;
    /**
     * Set by applyThemeColor from the toolbar theme's tint color, falling back to themeColor when
     * the theme attribute is missing.
     */
    private int themeAccent = -536870913;
    /**
     * serviceBound turns true when playerConnection connects; serviceBinding turns true as soon as
     * bindService is called, so onStart does not bind twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These five flags decide which context-menu entries populateContextMenu adds, and
     * onContextItemSelected checks the same flags again before acting, so a flag set to false
     * disables both the entry and its handler.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * The visibility the next blink tick applies to the time view; each tick flips it, so the time
     * alternates between shown and hidden.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with no looper argument, so it posts to the thread that constructs the activity,
     * which lets showTrackInfo and the track-info fallbacks run their UI work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Track position from the "AutoPlayTrack" launch extra, read only on a fresh start; -1 means
     * none, and whichever of onServiceConnected or refreshPlaylistView first has both a playlist
     * and a service consumes it.
     */
    private int autoPlayIndex = -1;

    /**
     * Receives the AudioService binding made in onStart or playTrackAt and reconciles this
     * screen's playlist with the one the service already holds before any pending auto-play
     * starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its reference yields the service; the later
            // null checks cover a null result.
            Radio53004.this.audioService = (AudioService)((ServiceBinder)service).reference.get();
            Radio53004.this.serviceBound = true;
            // Refreshes title, time and play or pause buttons now that the service can be queried.
            Radio53004.this.updateNowPlayingUi();
            // Reopening the screen while this playlist's track is paused restarts the blinking
            // time display, matching what the Paused broadcast does.
            if(Radio53004.this.audioService != null && Radio53004.this.isPlaylistActive() && Radio53004.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio53004.this.startBlinking();
            }

            if(Radio53004.this.playlist != null && Radio53004.this.audioService != null) {
                Playlist servicePlaylist = Radio53004.this.audioService.getPlaylist();
                // A service that already holds a non-empty playlist keeps it: when it matches
                // ours, this screen adopts the service's instance so its current index and state
                // show in the list; when it does not match, nothing is handed over. An empty or
                // missing service playlist is replaced by ours.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Radio53004.this.playlist.isSameAs(servicePlaylist)) {
                        // After this both sides share one playlist object, so index changes made
                        // by the service appear in the adapter without another handover.
                        Radio53004.this.playlist = servicePlaylist;
                        // Every assignment to audioService.playerType in this class uses 3,
                        // alongside setAutoPlay(false) when a playlist is handed over.
                        Radio53004.this.audioService.playerType = 3;
                        Radio53004.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio53004.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio53004.this.audioService.setPlaylist(Radio53004.this.playlist);
                    Radio53004.this.audioService.playerType = 3;
                    Radio53004.this.audioService.setAutoPlay(false);
                }

                // An explicit start position takes precedence: it plays that track, clears both
                // auto-play requests and returns, so the track-0 fallback below does not also run.
                if(Radio53004.this.autoPlayIndex >= 0) {
                    Radio53004.this.playTrackAt(Radio53004.this.autoPlayIndex);
                    Radio53004.this.autoPlayIndex = -1;
                    Radio53004.this.autoPlayPending = false;
                    return;
                }

                // Plays the first track when only the generic auto-play request is set.
                if(Radio53004.this.autoPlayPending) {
                    Radio53004.this.playTrackAt(0);
                    Radio53004.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference, which is why callers
            // also check isPlaylistActive and the service state.
            Radio53004.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder convention as the player connection: the service comes from the
            // ServiceBinder's reference.
            Radio53004.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
            Radio53004.this.cacheBound = true;
            // The shared cache file is selected first, and this activity's own cache file name is
            // then passed to mergeAndDeleteCache.
            Radio53004.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio53004.this.audioCacheService.mergeAndDeleteCache("Radio53004_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio53004.this.cacheBound = false;
            // Dropping cacheBinding here keeps a stale binding object from outliving the
            // connection.
            Radio53004.this.cacheBinding = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Radio53004.this.currentTimeView != null) {
                int visibility;
                // Applies the stored visibility and then flips it, so consecutive timer ticks
                // alternate the time text between visible and invisible; stopBlinking forces it
                // back to VISIBLE afterwards.
                if(Radio53004.this.timeBlinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                Radio53004.this.currentTimeView.setVisibility(visibility);
                Radio53004.this.timeBlinkVisible = !Radio53004.this.timeBlinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling progress loop: each run reads the service position, updates seek bar and
     * time, and posts itself again one second later only while the service reports playing, so
     * pausing or stopping ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(Radio53004.this.audioService != null) {
                if(Radio53004.this.seekBar != null) {
                    int position = Radio53004.this.audioService.getPosition();
                    // A position of -1 means the service has none, so the time shows "0:00"
                    // instead of a formatted value.
                    if(position != -1) {
                        Radio53004.this.seekBar.setProgress(position);
                        Radio53004.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio53004.this.seekBar.setProgress(position);
                        Radio53004.this.setTimeText("0:00");
                    }

                    // Reposting goes through the seek bar's message queue; when the seek bar is
                    // absent the branch below uses the time view instead.
                    if(Radio53004.this.audioService.isPlaying()) {
                        Radio53004.this.seekBar.postDelayed(Radio53004.this.progressRunnable, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the time text is updated; setTimeText looks up
                // currentTimeView first, and the repost below is queued on that view.
                int position = Radio53004.this.audioService.getPosition();
                if(position != -1) {
                    Radio53004.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio53004.this.setTimeText("0:00");
                }

                if(Radio53004.this.audioService.isPlaying()) {
                    Radio53004.this.currentTimeView.postDelayed(Radio53004.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text. Example: title "Intro", artist "DJ", album empty, year "2010" gives
     * "Intro (DJ, 2010)". Album and year alone give "Intro (LP, 2010)", and nothing else gives
     * "Intro". A shareable URL is appended after a space. With no title only the URL is used. A
     * non-empty result is formatted into R.string.listening_to; otherwise an empty string is returned.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                int hasArtist = artist == null || artist.length() <= 0 ? 0 : 1;
                int hasAlbum = album == null || album.length() <= 0 ? 0 : 1;
                int hasYear = year == null || year.length() <= 0 ? 0 : 1;
                String details = title;
                if(hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
                    details += " (";
                    if(hasArtist != 0) {
                        details += artist;
                        if(hasAlbum != 0) {
                            details = details + ", " + album;
                        }

                        if(hasYear != 0) {
                            details = details + ", " + year;
                        }
                    } else if(hasAlbum != 0) {
                        details = details + album;
                        if(hasYear != 0) {
                            details = details + ", " + year;
                        }
                    } else if(hasYear != 0) {
                        details = details + year;
                    }

                    details += ")";
                }

                if(item.isDownloadable()) {
                    if(details.length() > 0) {
                        details += " ";
                    }

                    text = details + item.uri;
                } else {
                    text = details;
                }
            } else {
                // With no title the description falls back to the bare URI, and stays empty when
                // that is also missing.
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // An empty description is returned as "" rather than being wrapped in listening_to, so
        // both share handlers can detect it and substitute the accent-color fallback text.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * The menu group (1, 2 or 3) doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound was asked for. It and the track index are
     * stored first because the permission answer arrives later.
     */
    private void requestSetSound(int ringtoneType, int trackIndex) {
        this.pendingPermissionRequest = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        // A result other than 0 (PERMISSION_GRANTED) means external storage writing has not been
        // granted yet.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system suggests a rationale, the user first sees an explanation; only the
            // OK button goes on to the real permission request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            switch(which) {
                                // -2 is the negative (Cancel) button and -1 the positive (OK)
                                // button from showConfirmDialog; declining clears the pending
                                // request so a later answer finds nothing waiting.
                                case -2: {
                                    Radio53004.this.pendingPermissionRequest = -1;
                                    Radio53004.this.pendingTrackIndex = -1;
                                    break;
                                }
                                case -1: {
                                    // The stored menu group is reused as the request code, so
                                    // onRequestPermissionsResult can map the answer back to the
                                    // right sound type.
                                    ActivityCompat.requestPermissions(Radio53004.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            Radio53004.this.pendingPermissionRequest);
                                    break;
                                }
                                default: {
                                    Radio53004.this.pendingPermissionRequest = -1;
                                    Radio53004.this.pendingTrackIndex = -1;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            Radio53004.this.pendingPermissionRequest = -1;
                            Radio53004.this.pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No rationale needed, so the permission is requested directly; the pending fields
                // stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Permission already held: menu groups 1, 2 and 3 map to sound types 1, 2 and 4, the
            // values getSoundTypeName names ringtone, notification sound and alarm sound.
            switch(ringtoneType) {
                case 1: {
                    this.setAsSound(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(trackIndex, 4);
                    break;
                }
            }

            // The work was done synchronously here, so nothing is left pending.
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist saved in Radio53004_playlist.json,
     * passing maxAgeMillis along; onCreate passes 86400000 (24 hours) or 0 and onRestart 86400000.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53004.PlaylistManager.action.LOAD",
                null, this, Radio53004_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53004_playlist.json");
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Clears the fetch state immediately, then posts the dialog swap to the handler: progress
     * dialog 3 is removed so it is rebuilt next time, the detail fields are filled, the scroll
     * resets to the top and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio53004.this.removeDialog(3);
                    Radio53004.this.fillTrackInfo(item, stats);
                    Radio53004.this.trackInfoScrollY = 0;
                    Radio53004.this.showingTrackInfo = true;
                    Radio53004.this.showDialog(2);
                    Radio53004.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle mode is written both to this screen's playlist and to the service's playlist, since
     * the two can be different objects, then persisted as "PLAYLIST_MODE" in the shared
     * "AudioActivity" preferences with a synchronous commit. getPlaylistMode reads the playlist
     * field, not this preference.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The menu paths pass null, so only the shuffle indicator button shows a toast.
        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The service receives the mode through its own setter while this screen's playlist gets the
     * field directly; the mode is then persisted as "REPEAT_MODE". A null or empty message skips
     * the toast, as the options menu paths pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Fills the dialog fields for a stream: with server stats the title gains the current song and
     * the stats section lists status, listeners, peak, maximum and bitrate; a null stats object or
     * the one from ListenerStats.empty() gives the bare title and an empty stats section.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcastText;
        if(stats != null && stats != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio X" and song "Tune" give "Radio X", two line separators,
            // then "Tune"; an empty song title leaves just "Radio X".
            this.trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle() : item.title;
            // A non-zero status is shown as online, zero as offline, followed by the listener and
            // bitrate lines joined with the same line separator.
            shoutcastText = this.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator +
                    this.getString(R.string.metadata_current_listeners,
                            new Object[]{Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)}) + separator +
                    this.getString(R.string.metadata_peak_listeners,
                            new Object[]{Integer.valueOf(stats.peakListeners)}) + separator +
                    this.getString(R.string.metadata_max_listeners,
                            new Object[]{Integer.valueOf(stats.maxListeners)}) + separator +
                    this.getString(R.string.metadata_bitrate,
                            new Object[]{Integer.valueOf(stats.bitrate)});
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared so values left over from a previously shown track do
        // not reappear; onPrepareDialog hides those empty sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument (-1 OK, -2
     * Cancel); the cancel listener covers dismissal with back or a tap outside.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button is shown only when the caller says playback is on and this playlist is the
     * one in the service; otherwise the play button shows. The buttons are looked up lazily and
     * cached, and a missing view is skipped.
     */
    private void updatePlayButtons(boolean show) {
        boolean showPause = false;
        if(show && this.isPlaylistActive()) {
            showPause = true;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null or empty name or when no cache service is bound; otherwise checks whether
     * the file at the service's path for that name exists on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null address other than the last one whose stats request failed, so a
     * server already known to have no stats page is not asked again; a null address gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastRegexHtml);
    }

    /**
     * Stores the pending sound request first, because the answer comes back later through
     * onActivityResult. OK opens the system write-settings screen for this app with request code
     * 50; onActivityResult then re-checks the permission and continues with requestSetSound.
     * Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        this.pendingPermissionRequest = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch(which) {
                            case -2: {
                                Radio53004.this.pendingPermissionRequest = -1;
                                Radio53004.this.pendingTrackIndex = -1;
                                break;
                            }
                            case -1: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
                                Radio53004.this.startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                Radio53004.this.pendingPermissionRequest = -1;
                                Radio53004.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio53004.this.pendingPermissionRequest = -1;
                        Radio53004.this.pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the new playlist to the audio service, keeping the track it is currently playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Three cases: when the service holds the very playlist this screen holds (by equals),
        // only the player state is copied; when it holds an unrelated playlist (isSameAs false),
        // the method returns without touching the service; otherwise the current track is located
        // in the new playlist before handing it over. A service with no playlist receives the new
        // one unchanged.
        if(this.audioService != null && newPlaylist != null) {
            Playlist oldServicePlaylist = this.audioService.getPlaylist();
            if(oldServicePlaylist != null) {
                if(!oldServicePlaylist.equals(this.playlist)) {
                    if(!oldServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The old index is trusted only while it still points at the item the service
                    // is playing; otherwise the now-playing item is searched in the new list,
                    // first as an item and then by its URI.
                    int oldIndex = oldServicePlaylist.getCurrentIndex();
                    if(oldIndex == -1 || !AudioItem.areSame(oldServicePlaylist.getItem(oldIndex), this.audioService.getCurrentItem())) {
                        AudioItem nowPlaying = this.audioService.getCurrentItem();
                        if(nowPlaying != null) {
                            // Example: old index 4, but the playing item with URI U sits at
                            // position 2 of the new list, so indexOf returns 2 and that becomes
                            // the new current index; a search that fails twice leaves -1, which
                            // isValidIndex rejects.
                            oldIndex = newPlaylist.indexOf(nowPlaying);
                            if(oldIndex == -1) {
                                oldIndex = newPlaylist.indexOf(nowPlaying.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }

                // Copies the service's playback state onto the incoming playlist, so it matches
                // what the player is doing before setPlaylist replaces the old one.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text and reuses a single Toast, only changing its text, instead of
     * making a new one for each message.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A textColor of -1 asks for the color from the toolbar theme attribute; if that attribute
     * does not resolve, themeColor keeps its previous value. Any other value is used as given. The
     * accent is derived from the same theme, defaulting to themeColor.
     */
    private void applyThemeColor(int textColor) {
        if(textColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, toolbarTheme));
                this.themeColor = textColor;
            }
        } else {
            this.themeColor = textColor;
        }

        this.themeAccent = this.themeColor;
        int toolbarTheme = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.themeAccent = ThemeAttrs.getTintColor(ThemeAttrs.resolveTheme(this, toolbarTheme), this.themeColor);
        }

        // SRC_IN recolors the icons to themeColor while keeping their shapes; the title and time
        // text get the same color. Missing views are skipped.
        ImageView play = (ImageView)this.findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.themeColor);
        }

        TextView trackTime = (TextView)this.findViewById(R.id.time_current);
        if(trackTime != null) {
            trackTime.setTextColor(this.themeColor);
        }

        ImageView stop = (ImageView)this.findViewById(R.id.stop);
        if(stop != null) {
            stop.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist loaded, a valid index, a
     * non-live-stream item, and, for a ringtone (type 1), a device with phone service. Each
     * failure shows a long toast; otherwise SetRingtoneService is started with the item, playlist
     * folder and sound type, and its RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if(!"mounted".equals(Environment.getExternalStorageState())) {
            String typeName = this.getSoundTypeName(ringtoneType);
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{typeName}), Toast.LENGTH_LONG).show();
        } else if(this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = null;
            if(this.playlist.isValidIndex(trackIndex)) {
                audioItem = this.playlist.getItem(trackIndex);
            }

            if(audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if(audioItem.type.isLiveStream()) {
                String typeName = this.getSoundTypeName(ringtoneType);
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{typeName}), Toast.LENGTH_LONG).show();
            } else if(!this.hasPhoneService() && ringtoneType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
            }
        }
    }

    /**
     * The time view is looked up on first use and cached; onStop clears titleView and seekBar but
     * not this reference.
     */
    private void setTimeText(String timeText) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist cursor, takes the item from the adapter rather than the playlist, and
     * only proceeds when both that item and the service exist. The play request goes through
     * startService so playback runs beyond the binding, then the screen binds if needed or
     * refreshes at once.
     */
    private void playTrackAt(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        // Dereferences recyclerView without a check, so this relies on onCreate having set it up.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }

        if(audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes the next updateNowPlayingUi write the new
            // track's title, because it only sets the title when titleView is null.
            this.titleView = null;
            if(!this.serviceBound) {
                this.serviceBinding = true;
                // Flag 1 is BIND_AUTO_CREATE; once connected, onServiceConnected refreshes the UI,
                // so the else branch covers only an already bound service.
                this.bindService(intent, this.playerConnection, 1);
            } else {
                this.updateNowPlayingUi();
            }
        }
    }

    /**
     * Stores the text even when the view cannot be found, so it is still saved with the instance
     * state and compared by the broadcast handlers.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to the ringtone, notification and alarm labels; any other value
     * throws IllegalArgumentException. In this class setAsSound, its only caller, receives 1, 2 or
     * 4.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch(soundType) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return this.getString(resId);
    }

    /**
     * Lowercases the literal, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Requests a fresh expansion of the track resource arrays. The playlist skeleton (name,
     * automatic source, current shuffle mode, repeat off, owner class) is stored through the
     * manager's static setter before the service is started, then the resource ids and target file
     * name go in the intent with SAVE_AFTER_EXPANDING set. The result comes back as
     * PLAYLIST_EXPANDED or ERROR, and both stop the refresh progress that updateRefreshItem starts
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53004.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio53004_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio53004/radio_playlist_327778_271569_53004";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Taken before the new playlist exists, so the current shuffle choice carries over into
        // the expanded list.
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = this.getClass().getName();
        Radio53004_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio53004_track_files);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio53004_track_titles);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio53004_track_descriptions);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio53004_track_types);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME",
                "Radio53004_playlist.json");
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(intent);
        this.updateRefreshItem();
    }

    /**
     * Creates the adapter on first use, passing this activity as click and context-menu listener,
     * and afterwards only swaps the playlist in. The list then scrolls back to the "listIndex"
     * that savePlaybackState stored, defaulting to 0.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_radio53004));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(0);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a service; without them the requests stay set for
        // onServiceConnected. A track starts only if the service is stopped, or paused on a
        // different playlist, so active playback and a paused track of this playlist are not
        // interrupted.
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayIndex >= 0) {
                boolean playlistActive = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Example: autoPlayIndex 2 with the service paused on this same playlist gives
                // playlistActive true, so nothing plays, yet the request is still cleared below.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistActive) {
                    this.playTrackAt(this.autoPlayIndex);
                }

                this.autoPlayIndex = -1;
            } else {
                // Without any auto-play request the method ends here, leaving autoPlayPending
                // untouched.
                if(!this.autoPlayPending) {
                    return;
                }

                boolean playlistActive = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistActive) {
                    this.playTrackAt(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * A named preferences file separate from this activity's own getPreferences store; the shuffle
     * and repeat modes are written here.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("velvomex.dubstep.music.ru.AudioActivity", 0);
    }

    /**
     * Prefers this screen's playlist, then the service's current mode, and falls back to
     * SEQUENTIAL when neither is available.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves nothing until the layout manager exists. The first fully visible row is stored as
     * "listIndex", with -1 (no row fully visible) stored as 0, together with the playlist's player
     * state name and current index, in this activity's private preferences.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known and holds a playlist matching this one by isSameAs; many
     * UI updates and the AudioServiceReceiver are gated on it.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Besides stopping the timer, forces the time back to VISIBLE, since a tick may have left it
     * hidden.
     */
    private void stopBlinking() {
        if(this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if(Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, so only a device reporting no phone radio gives false; a
     * missing TelephonyManager is treated as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        boolean hasPhone;
        if(telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            hasPhone = true;
        } else {
            hasPhone = false;
        }

        return hasPhone;
    }

    /**
     * Expands the refresh item's action view to show progress; if the menu has not been created
     * yet, the request is remembered and onCreateOptionsMenu applies it.
     */
    private void updateRefreshItem() {
        boolean pending = true;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }

        this.startProgressWhenActionReady = pending;
    }

    /**
     * Resets the seek bar to 0 and the time to "0:00", looking up the seek bar again if onStop
     * dropped it.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * Collapses the progress action view and also cancels any remembered request, so a later menu
     * creation does not start it again.
     */
    private void stopRefreshSpin() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenActionReady = false;
    }

    /**
     * Does nothing unless this playlist is active in the service. The title is written only when
     * titleView is null, the time shows the current position or "0:00", and while playing the
     * one-second progress loop is scheduled.
     */
    private void updateNowPlayingUi() {
        if(this.audioService != null && this.isPlaylistActive()) {
            if(this.audioService.hasTrack()) {
                if(this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int seekPosition = this.audioService.getPosition();
                this.setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if(this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is passed through the manager's static setter before the SAVE request starts;
     * the service answers with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53004.PlaylistManager.action.SAVE",
                null, this, Radio53004_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53004_playlist.json");
        Radio53004_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if(this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Negative positions, such as a row no longer bound to an item, are ignored; otherwise the
     * tapped track plays.
     */
    @Override
    public final void onTrackClicked(int position) {
        if(position < 0) {
            return;
        }

        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track position and its group id selects the action, which is how
     * onContextItemSelected recovers both: 6 track info, 1 ringtone (also needing phone service),
     * 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info entry is added only when the item exists; a missing item still gets the
                // flag-controlled entries under a generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneAllowed && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio53004_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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

    /**
     * Asks the shared static helper whether the parent screen can be reached for the "material"
     * style.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettings used. If the setting is still not
        // writable the pending request is dropped; otherwise the flow continues with the
        // storage-permission step in requestSetSound.
        if(requestCode == 50) {
            if(!this.canWriteSettings()) {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            } else if(this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                this.requestSetSound(this.pendingPermissionRequest, this.pendingTrackIndex);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts its current track; pause and stop send the
     * service's own actions. Previous and next go through the service only when this playlist is
     * active there; otherwise they just move this playlist's cursor and redraw. Shuffle and repeat
     * cycle their modes with a toast.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        if(v == null) {
            return;
        }

        int id = v.getId();
        if(id == R.id.play) {
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                // The intent targets the bound service's own class with its play action, so the
                // start request reaches the same service the screen is bound to.
                intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                int trackIndex = 0;
                if(this.playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                }

                intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
            }
        } else if(id == R.id.stop) {
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            }
        } else if(id == R.id.prev) {
            // With this playlist not loaded in the player, only the highlighted row moves, ready
            // for the next play press.
            if(!this.isPlaylistActive()) {
                if(this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                intent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if(id == R.id.next) {
            if(!this.isPlaylistActive()) {
                if(this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if(id == R.id.indicator_shuffle) {
            if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first press selects
            // ONE_TRACK; the cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
            Playlist.RepeatMode currentMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(currentMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the track position; -1 means the item did not come from this playlist's
     * menu and goes to the base class. Group 6 opens track info, groups 1 to 4 handle sounds and
     * sharing, and groups 11 to 19 handle cache and playback actions; unknown groups reach the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if(position != -1) {
            int groupId = menuItem.getGroupId();
            if(groupId != 6) {
                outer:
                switch(groupId) {
                    // For a permitted sound type the write-settings check comes first and the
                    // storage-permission step follows, either directly or after the settings
                    // screen returns. A disallowed type breaks out of the switch and still reaches
                    // the final return true.
                    case 1: {
                        if(this.ringtoneAllowed) {
                            if(this.canWriteSettings()) {
                                this.requestSetSound(1, position);
                            } else {
                                this.requestWriteSettings(1, position);
                            }

                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if(this.notificationAllowed) {
                            if(this.canWriteSettings()) {
                                this.requestSetSound(2, position);
                            } else {
                                this.requestWriteSettings(2, position);
                            }

                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if(this.alarmAllowed) {
                            if(this.canWriteSettings()) {
                                this.requestSetSound(3, position);
                            } else {
                                this.requestWriteSettings(3, position);
                            }

                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if(this.shareAllowed) {
                            Intent intent = null;
                            if(this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(position);
                                if(audioItem != null) {
                                    // Builds the share text from the item; an empty description
                                    // falls back to listening_to with the name of the accent
                                    // color.
                                    String text = this.describeNowPlaying(audioItem);
                                    if(text.length() == 0) {
                                        text = this.getString(R.string.listening_to, ColorNames.getName(this, this.accentColor));
                                    }

                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if(intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch(groupId) {
                            // Download then auto-play: a play intent for this track, carrying the
                            // playlist id, the manager's action prefix, the title and a
                            // PendingIntent that reloads the saved playlist, is wrapped in its own
                            // PendingIntent for the cache service to fire when the download ends.
                            case 11: {
                                if(this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(position);
                                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // A fresh request code for each PendingIntent keeps this
                                        // one from matching an earlier one that was built with an
                                        // equal intent.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("velvomex.dubstep.music.ru.audio.action.PLAY",
                                                (Uri)null, this, AudioService.class);
                                        playIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                                        if(currentPlaylist != null) {
                                            playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }

                                        playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio53004_PlaylistManager.getActionPrefix());
                                        if(title != null && !title.isEmpty()) {
                                            playIntent.putExtra("velvomex.dubstep.music.ru.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Radio53004_PlaylistManager.createLoadIntent(this,
                                            "Radio53004_playlist.json");
                                        playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if(autoPlayIntent != null) {
                                            if(this.audioCacheService != null) {
                                                this.audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                                                // This break leaves only the inner switch, so the
                                                // shared ending below still runs and returns true.
                                                break;
                                            }

                                            Intent downloadIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
                                                    (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }

                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            // Plain download with no auto-play, through the bound cache service
                            // when available or a DOWNLOAD intent with AUTOPLAY false otherwise;
                            // live streams and non-downloadable items are skipped.
                            case 12: {
                                if(this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(position);
                                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if(this.audioCacheService != null) {
                                            this.audioCacheService.download(audioItem.uri);
                                            return true;
                                        }

                                        Intent downloadIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
                                                (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            // Cancelling needs the bound cache service; there is no intent
                            // fallback here.
                            case 13: {
                                if(this.playlist != null && this.audioCacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(position);
                                    if(audioItem != null) {
                                        this.audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            case 14:
                            case 15: {
                                this.playTrackAt(position);
                                break;
                            }
                            // Pause and stop from the menu act only on the track that is current
                            // in the service's copy of this playlist; other rows fall through
                            // without effect.
                            case 16: {
                                if(this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                                    this.startService(pauseIntent);
                                    return true;
                                }
                                break outer;
                            }
                            case 17: {
                                if(this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                                    this.startService(stopIntent);
                                    return true;
                                }
                                break outer;
                            }
                            // For the current track, playback is stopped first and its download
                            // progress reset; for any other row only the progress is reset, which
                            // needs the cache service. The list is redrawn when something changed.
                            case 18: {
                                if(this.audioService != null && this.playlist != null) {
                                    boolean changed = false;
                                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.stopPlayback();
                                        if(this.audioCacheService != null) {
                                            this.audioCacheService.setDownloadProgress(this.playlist.getItem(position).uri, 0);
                                        }
                                        changed = true;
                                    } else if(this.audioCacheService != null) {
                                        this.audioCacheService.setDownloadProgress(this.playlist.getItem(position).uri, 0);
                                        changed = true;
                                    }

                                    if(changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if(adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            }
                            // Deletes the cached copy through the bound service, or by starting
                            // AudioCacheService with a DELETE intent when it is not bound.
                            case 19: {
                                if(this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(position);
                                    if(audioItem != null) {
                                        if(this.audioCacheService != null) {
                                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }

                                        Intent deleteIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DELETE",
                                                (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if(this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if(audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons and list, restores saved dialog
     * and title state, reads the auto-play extra on a fresh start, then either requests the
     * playlist from the manager service or builds it from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio53004_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if(controls == null) {
                // The stub is hidden if inflation produced no view.
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.accentColor == -1) {
            this.accentColor = ColorNames.defaultColor(this);
        }

        // True when track info was being shown or fetched before the restart.
        boolean restoringTrackInfo;
        if(savedInstanceState != null) {
            // Either a visible info dialog or a fetch that was in progress counts as restoring
            // track info; this choice sets the max age passed to loadPlaylist below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastRegexHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if(intent != null && savedInstanceState == null) {
            // Read only when there is no saved state, so recreating the activity does not replay
            // the launch request.
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is requested from its
        // saved file, and a fixed one is built at once from the resource arrays and shown.
        if(!Radio53004_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio53004_track_types,
                R.array.Radio53004_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: a normal start passes 86400000 ms (24 hours) as the maximum age;
                // restoring an info dialog or fetch passes 0.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio53004/radio_playlist_327778_271569_53004";
                Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Radio53004_track_files, R.array.Radio53004_track_titles,
                    R.array.Radio53004_track_descriptions, R.array.Radio53004_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = this.getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClass = this.getClass().getName();
                this.playlist = filled.build();
                this.refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the broadcast it sends later delivers the playlist; a
            // fresh start recomputes the expandable flag, and a running expansion shows refresh
            // progress.
            if(savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio53004_track_types,
                        R.array.Radio53004_track_files);
            }

            if(Radio53004_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume while this
        // screen is in front.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }

        // Starts from the theme-derived colors; onToolbarSwatchReady can replace them later.
        this.applyThemeColor(-1);
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog built around trackInfoView, id 3 the progress
     * dialog shown while details load. Both are created once and filled in onPrepareDialog, which
     * is why removeDialog(3) is called to force a fresh progress dialog each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Radio53004.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio53004.this.showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                ProgressDialog pr = new ProgressDialog(this);
                pr.setMessage(this.getString(R.string.getting_track_info));
                pr.setIndeterminate(true);
                pr.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and forgets the pending
                        // item, so a late result cannot pop up the info dialog.
                        if(Radio53004.this.trackInfoTask != null) {
                            Radio53004.this.trackInfoTask.cancel(true);
                            Radio53004.this.trackInfoTask = null;
                            Radio53004.this.pendingTrackItem = null;
                            Radio53004.this.removeDialog(3);
                        }
                    }
                });
                return pr;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Share is shown as an action (2 is SHOW_AS_ACTION_ALWAYS) when shareVisible is set, and
     * removed otherwise; refresh is kept only when needRefreshAction is set, and a remembered
     * progress request is applied once its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenActionReady) {
                this.updateRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling with interruption stops the fetch so its listener does not act after the
        // activity is gone.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true; anything left with handled false is passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it after the new playlist arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a track loaded in the service, the text is the service's now-playing title
                // (unless it is the no_track placeholder) plus the URI of a downloadable current
                // item; otherwise the playlist's current item is described. Empty text falls back
                // to the accent color's name.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isDownloadable()) {
                        if(text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeNowPlaying(this.playlist.getCurrentItem());
                }

                if(text.length() == 0) {
                    text = this.getString(R.string.listening_to, ColorNames.getName(this, this.accentColor));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The mode is set, but handled stays false, so the item is also offered to the
                // base class.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Saving here, as the activity loses focus, keeps the stored list position and player
        // state current before any stop or recreation.
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For id 2, the saved fields fill the sections; for id 3, the detail fetch for
     * pendingTrackItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    // An empty or null title falls back to track_has_no_title.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (heading, divider line and text) is shown only when its text is
                // non-empty and hidden with GONE otherwise; the album, year, stats and description
                // sections below follow the same pattern.
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted to the ScrollView so it runs after the new text has
                        // been set; the saved offset is re-applied only when a description is
                        // shown.
                        final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, Radio53004.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if(id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if(item != null) {
                // Live streams skip tag reading: a stream address not known to have failed gets a
                // stats request, and a known failure shows the dialog right away with empty stats.
                if(item.type.isLiveStream()) {
                    if(this.isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        RemoteInfoTask2.DownloadListener statsListener = new RemoteInfoTask2.DownloadListener() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                Radio53004.this.showTrackInfo(item, stats);
                            }

                            // A server with no status page, or a page that is not one, is not
                            // asked again: its address is kept in lastRegexHtml.
                            @Override
                            public void onError(String html, int code) {
                                // Other error codes leave lastRegexHtml as it is, so the next
                                // attempt asks the server again.
                                if(code == RemoteInfoTask2.NO_PAGE || code == RemoteInfoTask2.NOT_STATS) {
                                    Radio53004.this.lastRegexHtml = html;
                                }
                            }
                        };
                        RemoteInfoTask2 statsTask = new RemoteInfoTask2(statsListener);
                        this.trackInfoTask = statsTask;
                        statsTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, ListenerStats.empty());
                    return;
                }

                // Other tracks are read for tag data; the listener clears the fetch state, removes
                // the progress dialog and shows the results in dialog 2.
                this.pendingTrackItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        Radio53004.this.trackInfoTask = null;
                        Radio53004.this.pendingTrackItem = null;
                        Radio53004.this.removeDialog(3);

                        // Falls back field by field: info with an empty title uses the item's
                        // title, and a null info uses the item's artist, album and year.
                        Radio53004.this.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                        Radio53004.this.trackInfoArtist = info != null ? info.artist : item.artist;
                        Radio53004.this.trackInfoAlbum = info != null ? info.album : item.album;
                        Radio53004.this.trackInfoYear = info != null ? info.year : item.year;
                        Radio53004.this.trackInfoShoutcast = "";
                        Radio53004.this.trackInfoDescription = item.description;
                        Radio53004.this.trackInfoScrollY = 0;
                        Radio53004.this.showingTrackInfo = true;
                        Radio53004.this.showDialog(2);
                    }
                };
                if(item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.trackInfoTask = task;
                    try {
                        String url = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null or
                        // empty folder opens "a.mp3" as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch(IOException e) {
                        // An asset that cannot be opened still yields a dialog with the item's own
                        // details, posted through the handler.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio53004.this.showTrackInfo(item, ListenerStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask task = new RemoteInfoTask(listener);
                this.trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, such as after the fetch was cancelled, the progress dialog is
            // removed in a posted runnable instead of being left open.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio53004.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu groups used by requestSetSound, mapped to sound types 1, 2
     * and 4. 0 is PERMISSION_GRANTED, and an empty result array (an interrupted request) counts as
     * not granted. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // AdManager.refresh() is called only for an expandable playlist.
        if(this.playlistExpandable) {
            AdManager.refresh();
            // The manager's stored status decides the follow-up: EXPANDED runs a new expansion,
            // SAVED reloads the file with a 24-hour maximum age, and other statuses do nothing.
            PlaylistStatus status = Radio53004_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause resets the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is running; its presence makes onCreate
        // treat the restart as restoring track info.
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastRegexHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is left out and onCreate's default of 0 applies.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scroll = this.trackInfoView.findViewById(R.id.scrollview);
            if(scroll != null) {
                this.trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 3 unless a connection already exists or is
        // pending.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("velvomex.dubstep.music.ru.audio.action.START",
                (Uri)null, this, AudioService.class);
            intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, 1);
        }

        // Each receiver is created and registered only when its field is null, which onStop
        // restores by unregistering and clearing them.
        if(this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "velvomex.dubstep.music.ru.Radio53004.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "velvomex.dubstep.music.ru.Radio53004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "velvomex.dubstep.music.ru.Radio53004.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "velvomex.dubstep.music.ru.Radio53004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53004.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // audioService may still hold the instance from an earlier connection, because onStop does
        // not clear it; without one the call returns without change.
        this.updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back on stop unless the manager is already saving it.
        if(this.playlistExpandable && !Radio53004_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds after a completed or a still pending connection.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        this.stopBlinking();

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping the cached views makes the next start look them up again, and stopping the spin
        // also forgets any remembered progress request.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpin();
    }

    /**
     * A toolbar color of -1 leaves the controls' background unchanged. A text color of -1 is passed
     * on, and applyThemeColor derives the color itself.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Sets the audio_main layout, which holds the views found in onCreate.
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "velvomex.dubstep.music.ru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's answers: a loaded or expanded playlist replaces this screen's
     * one and is handed to the player, a missing saved file triggers an expansion, and an
     * expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getAction();
            boolean previouslyPlaying = false;
            if("velvomex.dubstep.music.ru.Radio53004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(name)) {
                // Playback should follow the new list when the service has no playlist or holds
                // one matching the current list; this is checked before the playlist is replaced.
                if(Radio53004.this.audioService != null &&
                        (Radio53004.this.audioService.getPlaylist() == null ||
                                Radio53004.this.audioService.getPlaylist().isSameAs(Radio53004.this.playlist))) {
                    previouslyPlaying = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Preserve existing playlist mode (shuffle or not)
                Playlist.ShuffleMode shuffleMode = Radio53004.this.getPlaylistMode();

                // getPlaylistMode reads this.playlist, so it must run before the assignment below
                // for the old shuffle choice to carry over; the repeat mode resets to OFF.
                Playlist playlist = Radio53004_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Radio53004.this.playlist = playlist;
                    Radio53004.this.playlist.repeatMode = repeatMode;
                    Radio53004.this.playlist.shuffleMode = shuffleMode;
                    Radio53004.this.syncServicePlaylist(Radio53004.this.playlist);
                    Radio53004.this.refreshPlaylistView();
                    // Writes the loaded playlist back to the file, which the manager answers with
                    // PLAYLIST_SAVED.
                    Radio53004.this.savePlaylist();
                    if(previouslyPlaying) {
                        Radio53004.this.audioService.setPlaylist(Radio53004.this.playlist);
                        Radio53004.this.audioService.playerType = 3;
                    }

                    Radio53004.this.updateNowPlayingUi();
                    // If the player is paused on this playlist, the time display starts blinking,
                    // as in onServiceConnected.
                    if(Radio53004.this.audioService != null &&
                            Radio53004.this.isPlaylistActive() &&
                            Radio53004.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio53004.this.startBlinking();
                    }
                }
                return;
            }

            if("velvomex.dubstep.music.ru.Radio53004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    name)) {
                // No saved playlist could be loaded, so one is built by expanding the resource
                // arrays.
                Radio53004.this.expandPlaylist();
                return;
            }

            if("velvomex.dubstep.music.ru.Radio53004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    name)) {
                // Same handover as the load branch, but the file is not saved here and the refresh
                // progress stops even when the manager returns no playlist.
                if(Radio53004.this.audioService != null &&
                        (Radio53004.this.audioService.getPlaylist() == null ||
                                Radio53004.this.audioService.getPlaylist().isSameAs(Radio53004.this.playlist))) {
                    previouslyPlaying = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Preserve existing playlist mode (shuffle or not)
                Playlist.ShuffleMode shuffleMode = Radio53004.this.getPlaylistMode();

                Playlist playlist = Radio53004_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Radio53004.this.playlist = playlist;
                    Radio53004.this.playlist.repeatMode = repeatMode;
                    Radio53004.this.playlist.shuffleMode = shuffleMode;
                    Radio53004.this.syncServicePlaylist(Radio53004.this.playlist);
                    Radio53004.this.refreshPlaylistView();
                    if(previouslyPlaying) {
                        Radio53004.this.audioService.setPlaylist(Radio53004.this.playlist);
                        Radio53004.this.audioService.playerType = 3;
                    }
                }

                Radio53004.this.stopRefreshSpin();
                return;
            }

            // The condition holds only for the ERROR action; its STATUS extra names a
            // PlaylistStatus, and valueOf throws IllegalArgumentException for a name the enum
            // lacks. Only ERROR_EXPANDING has an effect, ending the refresh progress.
            if(!"velvomex.dubstep.music.ru.Radio53004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    name) && "velvomex.dubstep.music.ru.Radio53004.PlaylistManager.broadcast.ERROR".equals(
                    name)) {
                String statusName = intent.getStringExtra(
                        "velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            Radio53004.this.stopRefreshSpin();
                            return;
                        }
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects the player's broadcasts in the controls; broadcasts arriving while this playlist is
     * not the one in the service are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getAction();
            if(!Radio53004.this.isPlaylistActive()) {
                return;
            }

            if("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(name)) {
                String stateName = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
                intent.getIntExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show the pause button, Stopped and Paused the play button;
                // only Paused blinks the time. Every state change redraws the list so row
                // indicators update.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if(Radio53004.this.audioService != null) {
                            Radio53004.this.setTrackTitle(Radio53004.this.audioService.getNowPlayingText());
                        }
                        Radio53004.this.updatePlayButtons(true);
                        Radio53004.this.stopBlinking();
                        if(Radio53004.this.seekBar != null) {
                            Radio53004.this.seekBar.setProgress(0);
                        }
                        Radio53004.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio53004.this.resetProgress();
                        Radio53004.this.updatePlayButtons(false);
                        Radio53004.this.stopBlinking();
                        // The title is blanked on stop unless it already shows the no_track text.
                        if(Radio53004.this.statusText != null &&
                                !Radio53004.this.statusText.equals(
                                        Radio53004.this.getString(R.string.no_track))) {
                            Radio53004.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing refreshes the title, time and progress loop through
                        // updateNowPlayingUi.
                        Radio53004.this.updateNowPlayingUi();
                        Radio53004.this.updatePlayButtons(true);
                        Radio53004.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio53004.this.updatePlayButtons(false);
                        Radio53004.this.startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Radio53004.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(name)) {
                if(Radio53004.this.seekBar != null) {
                    // The position defaults to 0 when the extra is missing; the time is updated
                    // with or without a seek bar.
                    int position = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    Radio53004.this.seekBar.setProgress(position);
                    Radio53004.this.setTimeText(TimeFormatter.format(position));
                    return;
                }

                int position = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                Radio53004.this.setTimeText(TimeFormatter.format(position));
                return;
            }

            if("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(name)) {
                String text = intent.getStringExtra(
                        "velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");
                // Example: new text "Song" arriving while the player is stopped and the title is
                // not no_track becomes "", so a stopped player keeps a blank title; null or empty
                // text shows no_track.
                if(text != null && text.length() != 0) {
                    if(Radio53004.this.audioService != null && Radio53004.this.audioService.getState() ==
                            AudioService.PlaybackState.Stopped && Radio53004.this.statusText != null &&
                            !Radio53004.this.statusText.equals(
                                    Radio53004.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio53004.this.getString(R.string.no_track);
                }

                Radio53004.this.setTrackTitle(text);
                return;
            }

            if(!"velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(name) &&
                    "velvomex.dubstep.music.ru.broadcast.ERROR".equals(name)) {
                // Error broadcasts put their message in the title line, and a missing message
                // leaves it unchanged.
                String message = intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");
                if(message != null) {
                    Radio53004.this.setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and list are read; doInBackground dereferences it,
         * so it must be set before the task runs.
         */
        Radio53004 owner;

        /**
         * Runs off the main thread and returns whether any cache entry changed; with no playlist
         * or no bound cache service it returns false.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if(playlist != null && this.owner.audioCacheService != null) {
                // Network conditions are read once per run, so every item is judged against the
                // same Wi-Fi and download-permission state.
                boolean onWifi = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if(this.owner.audioService != null) {
                    boolean playlistActive = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // When this playlist is not active in the player, a placeholder item from
                    // AudioItem.empty() stands in for the current item.
                    AudioItem currentItem = playlistActive ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = this.owner.playlist.size();
                    changed = false;
                    // Checking isCancelled on each pass lets onStop end the scan between items.
                    for(int trackIndex = 0; trackIndex < playlistSize && !this.isCancelled(); trackIndex++) {
                        AudioItem audioItem = this.owner.playlist.getItem(trackIndex);
                        if(audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if(this.owner.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(fromUri);
                                // A saved entry loses its saved flag when not on Wi-Fi
                                // or its file is gone. A DOWNLOADED entry gets the flag if the
                                // file exists, and is reset to NONE otherwise.
                                if(cacheItem.cached) {
                                    if(!(onWifi && this.owner.cacheFileExists(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(onWifi && this.owner.cacheFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only when downloads are allowed, and
                                // only for remote items that aren't live streams.
                                if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrent)) {
                                    this.owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's cache state follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if(playlistActive && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if(this.owner.audioService.isPlaying()) {
                                    if(this.owner.audioService.isStreaming()) {
                                        service = this.owner.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.owner.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!this.owner.audioService.isPaused()) {
                                        continue;
                                    }

                                    service = this.owner.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemStatus(fromUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int playlistSize = this.owner.playlist.size();
                    changed = false;
                    for(int trackIndex = 0; trackIndex < playlistSize && !this.isCancelled(); trackIndex++) {
                        AudioItem audioItem = this.owner.playlist.getItem(trackIndex);
                        if(audioItem != null) {
                            String fromUri = audioItem.uri;
                            if(this.owner.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(fromUri);
                                if(cacheItem.cached) {
                                    if(onWifi && this.owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.owner.audioCacheService.setItemFlag(fromUri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(onWifi && this.owner.cacheFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.owner.playlist != null) {
                AudioCacheService service = this.owner.audioCacheService;
            }

            // The Boolean result goes to onPostExecute, which decides whether the list needs
            // redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // onPostExecute runs on the main thread, so the adapter can be redrawn here; a
            // cancelled run or one that changed nothing leaves the list alone.
            if(!this.isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
