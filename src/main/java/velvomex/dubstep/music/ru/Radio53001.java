/*
 * Shows a radio playlist in a list, drives a bound playback service from the list and the player
 * buttons, and lets an item be shared or set as a ringtone, notification or alarm sound. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved by a
 * playlist manager service, whose results return as local broadcasts. onStart binds the player and
 * registers receivers; the service connection reconciles this screen's playlist with the service's
 * and runs any pending auto-play; onStop saves, unbinds and unregisters. Player broadcasts, a
 * one-second poller and a blink timer keep the controls, title and elapsed time in step.
 */
package velvomex.dubstep.music.ru;

import android.Manifest;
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
import android.graphics.PorterDuff;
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
 * Displays the radio playlist and controls playback through the
 * {@link AudioService}. Items of the list can also be shared, or set as the
 * ringtone, notification sound or alarm sound. On Android 6.0 and later this
 * requires the user to grant permission to change system settings and to
 * write to external storage.
 */
public class Radio53001 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Constants
    protected static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Passed as the FILENAME extra of every load, save and expand request and to createLoadIntent,
     * so every playlist manager operation for this screen reads and writes this one JSON file.
     */
    protected static final String PLAYLIST_FILE = "Radio53001_playlist.json";
    /**
     * Cache index that the cache connection hands to mergeAndDeleteCache, after the service's
     * current file has been set to FIRST_CACHE_FILE.
     */
    private static final String DOWNLOADED_FILE = "Radio53001_cache.dat";
    /**
     * Name given to setCurrentFile each time the cache service connects; the merge of
     * DOWNLOADED_FILE follows that call.
     */
    protected static final String FIRST_CACHE_FILE = "audio_cache.dat";
    /**
     * This becomes playlist.folder, and asset tracks are opened relative to it.
     */
    private static final String AUDIO_FOLDER = "Radio53001/radio_playlist_327778_271569_53001";
    /**
     * File name for getPrefs, which stores only the shuffle and repeat modes. The list position,
     * player state and track index go to getPreferences(MODE_PRIVATE) instead, a different file,
     * so the two sets of keys never share a file.
     */
    private static final String SHARED_PREFS = "velvomex.dubstep.music.ru.AudioActivity";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_STATE_FLAG = "playerState";
    private static final String KEY_TRACK_INDEX = "currentTrack";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Written to audioService.playerType whenever this screen hands its playlist to the player,
     * and sent as the PLAYER_TYPE extra with the play, start and download-and-play requests.
     */
    private static final int PLAYER_TYPE = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult reacts only to this
     * value. It must stay distinct from SET_RINGTONE, SET_NOTIFICATION and SET_ALARM, which serve
     * as request codes for the storage permission.
     */
    private static final int INSTALL_WRITE_SETTINGS = 50;
    /**
     * Ids of the managed dialogs: showDialog and removeDialog use them, and onCreateDialog and
     * onPrepareDialog switch on them. Any other id goes to the superclass in onCreateDialog and is
     * ignored by onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    // Context menu groups
    private static final int SET_RINGTONE = 1;
    /**
     * Each context menu entry uses one of these values as its group id and the playlist position
     * as its item id; onContextItemSelected switches on the group and reads the position back from
     * the item id. The first three also act as permission request codes in
     * requestRingtonePermission and onRequestPermissionsResult.
     */
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;
    private static final int SHARE = 4;
    private static final int SHOW_TRACK_INFO = 6;
    /**
     * Groups from here on are dispatched by onContextItemSelected; they act on the cache service
     * or the player for the item at the menu item's position.
     */
    private static final int DOWNLOAD_TRACK = 11;
    private static final int CACHE_TRACK = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_TRACK = 14;
    private static final int PREVIEW_TRACK = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int RESET_TRACK = 18;
    private static final int DELETE_TRACK = 19;

    private static boolean enabled = true;
    // Helper to determine if this application is allowed to start the parent
    // class.
    private static final AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    // Instance variables
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved and restored across recreation, and compared
     * with the no_track string to decide whether the title of a stopped player is blanked.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold the service after onStop has unbound. Callers test it for null, directly or through
     * isPlaybackActive.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Obtained by the cache connection. While it is null, downloads, caching and deletes fall back
     * to intents sent to AudioCacheService, whereas cancelling a download and the sync task need
     * it bound.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background sync of cache states; onStop cancels it and drops the reference.
     */
    private Radio53001.CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description, restored by a posted scrollTo in onPrepareDialog.
     * It is reset to 0 whenever new track info is shown and survives recreation through the
     * instance state.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track info dialog. A null or empty value hides the matching heading, divider
     * and text in onPrepareDialog, and all of them travel through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being collected. It is set before the progress dialog opens, read by
     * onPrepareDialog to start the task, cleared when results arrive or collection is cancelled,
     * and saved as a Parcelable so onCreate can tell that collection was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Background task collecting track info; cancelled with interruption when the progress dialog
     * is cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Last value reported by an info task's error callback for a missing page or one without
     * stats; isNewStatus compares a stream uri with it to skip asking again. Being volatile, a
     * write from any thread becomes visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist. It selects loading through
     * the playlist manager over a direct build in onCreate, and enables saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays once both the service and the playlist exist. onCreate sets it to
     * false, and each auto-play path clears it after use.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu; null until onCreateOptionsMenu keeps it, which happens
     * only while needRefresh is true.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu item existed; onCreateOptionsMenu
     * starts it later, and stopRefreshAnimation drops the request.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved in the
     * instance state.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open. onPrepareDialog fills the dialog only when it is
     * set, and the OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by this screen. onServiceConnected may swap it for the service's own instance
     * when both describe the same list, after which changes to it also change the player's list.
     */
    private Playlist playlist;
    private CacheBinding cacheBinding;
    // Views
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means unset, and onCreate then replaces it with ColorNames.defaultColor. Share texts fall
     * back to the name of this color when an item yields no text.
     */
    int accentColor = -1;
    /**
     * Kind of system sound (SET_RINGTONE, SET_NOTIFICATION or SET_ALARM) and track index, carried
     * across the permission dialogs and the write-settings screen. -1 means nothing is pending,
     * and every exit path of that flow resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionValue = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast instance, created lazily by showToast and reused; later messages only replace its
     * text before it is shown again.
     */
    private Toast toast = null;
    /**
     * Color of the player controls; applyToolbarColors replaces this start value with the toolbar
     * theme's text color or the swatch color.
     */
    private int textColor = -536870913;
    /**
     * Derived in applyToolbarColors from textColor through the toolbar theme's tint.
     */
    private int toolbarTextColor = -536870913;
    /**
     * serviceBinding marks a bind request still waiting for onServiceConnected, so onStart and
     * playTrack do not bind a second time; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected;
     * with these start values only the track info and share entries appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps the share action in the options menu, shown as an always-visible icon; when false the
     * item is removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink timer applies on its next tick; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that constructs the activity, the main thread, so work posted through it
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from EXTRA_AUTO_PLAY_TRACK, read only on a fresh start; -1 means none. It is
     * consumed once, by onServiceConnected or setupAdapter, whichever first has both the service
     * and the playlist.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service. On connect it reconciles this screen's playlist with the
     * service's and then runs any pending auto-play; on disconnect it only clears serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        /* Called when the connection with the service is established */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through its reference; the null checks on
            // audioService further down cover a null result.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            // Title, time and buttons are refreshed first; syncPlaybackUi acts only when the
            // service is already playing this screen's list.
            syncPlaybackUi();
            // A player left paused on this list gets its blinking time display back when the
            // screen reconnects.
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                // Three cases follow: the service holds a non-empty list for which isSameAs is
                // true, so its instance is adopted; it holds a different non-empty list, which is
                // left alone; or it holds none or an empty one, so this screen's list is handed
                // over.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Exchange our internal playlist for the one held by the
                    // service if both describe the same playlist.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        // The adapter still holds the old instance, so it is pointed at the
                        // service's list as well.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Apply the playlist to the audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }
                // A track requested through the intent takes precedence over autoPlayPending and
                // clears both. While playlist is still null, nothing runs here and setupAdapter
                // performs the auto-play later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService itself is kept, so code that checks it for null can still reach the
            // earlier instance.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service, which serves downloads, cache flags and deletes.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /* Called when the connection with the service is established */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(FIRST_CACHE_FILE);
            // Migrate items from the old cache file
            audioCacheService.mergeAndDeleteCache(DOWNLOADED_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheBinding is dropped together with the flag; audioCacheService keeps its last
            // value.
            cacheBound = false;
            cacheBinding = null;
        }
    };
    // Toggles the elapsed time view on and off while the player is paused
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the view when blinkVisible is set and hides it otherwise, then flips
            // the flag, so successive ticks alternate; without the view the flag stays as it is.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Polls the player once a second to update the elapsed time
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing without a service. The seek bar branch and the text-only branch differ
            // only in whether the bar is updated and which view carries the next post.
            if (audioService != null) {
                int pos;
                if (seekBar != null) {
                    pos = audioService.getPosition();
                    // -1 means the player reports no position: the text falls back to 0:00 and the
                    // bar receives -1, which ProgressBar clamps to its minimum.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself one second later only while the player is
                    // playing, so polling ends on its own after a pause or stop; syncPlaybackUi
                    // starts it again.
                    if (audioService.isPlaying()) {
                        // Continue polling
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Continue polling
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * This builds the share text. For example, the title "Song", album "Live", year "1999" and a
     * remote uri give "Song (Live, 1999)", then a space and the uri, wrapped in the listening_to
     * string. Without a title only the uri is used, and an empty text, as for a null item, is
     * returned as "".
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Present parts are joined with ", " in the order album, artist, year. For
                // example, artist "Band" and year "2001" without an album give "Song (Band,
                // 2001)"; with none of the three the title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    // The meta data list begins with the title
                    String metaData = title + " (";
                    if (hasAlbum) {
                        metaData += album;
                        if (hasArtist) {
                            metaData += ", " + artist;
                        }
                        if (hasYear) {
                            metaData += ", " + year;
                        }
                    } else if (hasArtist) {
                        metaData += artist;
                        if (hasYear) {
                            metaData += ", " + year;
                        }
                    } else if (hasYear) {
                        metaData += year;
                    }
                    title = metaData + ")";
                }
                // Only downloadable items get their uri appended, so a non-downloadable item
                // shares just its title text.
                if (item.isDownloadable()) {
                    // Append the stream address to the meta data
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                // Without a title the uri alone becomes the text; a null or empty uri leaves the
                // text empty.
                String streamUri = item.uri;
                if (streamUri != null && streamUri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is inserted into the listening_to format string; callers treat the empty result
        // as a cue to fall back to the accent color's name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks for permission to write to external storage if needed, and then
     * sets the selected track as a system sound.
     *
     * @param requestCode  identifies the kind of system sound to be set
     * @param trackIndex   the index of the selected track
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // Stored first because the answer arrives later: the rationale dialog's OK button reads
        // pendingPermissionRequest, and onRequestPermissionsResult reads pendingPermissionValue.
        pendingPermissionRequest = requestCode;
        pendingPermissionValue = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the app's own OK/Cancel dialog runs first and
            // only OK leads to the system prompt; Cancel, Back or a touch outside clears the
            // pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is reused, so onRequestPermissionsResult
                                // can tell which sound type to set.
                                ActivityCompat.requestPermissions(Radio53001.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clean up our permissions request data
                                pendingPermissionRequest = -1;
                                pendingPermissionValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clean up our permissions request data
                        pendingPermissionRequest = -1;
                        pendingPermissionValue = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt appears at once; its answer arrives
                // in onRequestPermissionsResult under the same SET_* code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Already granted, so the sound is set now. A request code outside the three SET_*
                // values sets nothing, yet the pending state is still cleared below.
                case SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clean up our permissions request data
            pendingPermissionRequest = -1;
            pendingPermissionValue = -1;
        }
    }

    /**
     * Asks the playlist manager service to read PLAYLIST_FILE, passing maxAgeMillis along. The
     * outcome comes back asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver. Callers pass 86400000 ms (24 hours), or 0 from onCreate when track
     * info was showing or being collected.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53001.PlaylistManager.action.LOAD", null, this, Radio53001_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Invoked after the track info has been collected. The in-memory data
     * structure is updated and then the track info dialog box is displayed.
     *
     * @param item     the AudioItem that was processed
     * @param metaData the collected track meta data
     */
    void onTrackInfoReady(final AudioItem item, final ListenerStats metaData) {
        // The task references are cleared at once, so a later cancel of the progress dialog finds
        // no task to cancel.
        infoTask = null;
        pendingTrackItem = null;

        // The dialog work is posted to the main-thread handler, so this method can be called from
        // a task callback on another thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog so the next showDialog builds it
                    // anew. The scroll resets because the info is new, and showingTrackInfo must
                    // be true before showDialog, or onPrepareDialog leaves the views unfilled.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, metaData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode for both the player service and this activity.
     * <p>
     * The change in mode will also be stored in persistent storage.
     *
     * @param mode    the new shuffle mode
     * @param message an optional Toast message to tell the user what happened
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Both the local playlist and the service's playlist receive the mode, and they may be the
        // same object after onServiceConnected adopted the service's list. The name stored under
        // KEY_PLAYLIST_MODE is what getPlaylistMode reads back with valueOf.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode for both the player service and this activity.
     * <p>
     * The change in repeat mode will also be stored in persistent storage.
     *
     * @param mode    the new repeat mode
     * @param message an optional Toast message to tell the user what happened
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told through its setRepeatMode method, while the local playlist's field
        // is set directly; the mode's name is then stored under KEY_REPEAT_MODE in the same
        // preferences file as the shuffle mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Transfers collected track info to the in-memory data structures. This
     * method should only be called from the main (UI) thread.
     *
     * @param item     the AudioItem that was processed
     * @param metaData the collected track meta data, or null if the track info
     *                 is not available
     */
    private void applyTrackInfo(final AudioItem item, final ListenerStats metaData) {
        String shoutcastInfo;
        // ListenerStats.empty() is compared by reference, so only that instance or null selects
        // the plain branch, which uses the item's own title and no stream block.
        if (metaData != null && metaData != ListenerStats.empty()) {
            String sep = System.getProperty("line.separator");
            // A known song title goes below the item title after two line separators; item "Radio"
            // and song "Tune" give "Radio", an empty line, then "Tune".
            if (metaData.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + metaData.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Format the Shoutcast metadata
            shoutcastInfo = getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
            // The status line (online when status is non-zero), current and unique listeners,
            // peak, maximum and bitrate form five lines joined by the platform line separator,
            // with none after the last.
            shoutcastInfo += getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + sep;
            shoutcastInfo += getString(R.string.metadata_peak_listeners, metaData.peakListeners) + sep;
            shoutcastInfo += getString(R.string.metadata_max_listeners, metaData.maxListeners) + sep;
            shoutcastInfo += getString(R.string.metadata_bitrate, metaData.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always cleared, which makes onPrepareDialog hide those three
        // sections; a file's listener then sets the tags it read.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes straight from the item and may be null, which hides that section.
        trackInfoDescription = item.description;
    }

    /**
     * Displays a confirmation dialog with two buttons (OK/Cancel) which calls
     * the specified listener for either button click.
     *
     * @param message        the message to be shown to the user
     * @param lsnr           called when either button is pressed
     * @param cancelListener called when the dialog is cancelled
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener lsnr, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so callers switch on the button id. A cancel through
        // Back or an outside touch reaches only cancelListener, so callers must reset their state
        // in both places.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, lsnr);
        builder.setNegativeButton(android.R.string.cancel, lsnr);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Displays the appropriate player controls.
     *
     * @param togglePlayPause shows the Pause button instead of the Play button
     *                        if this activity's playlist is playing
     */
    private void updateControls(boolean togglePlayPause) {
        // Pause shows only when it is requested and the service plays this screen's list;
        // otherwise Play shows. For example, updateControls(true) while the player runs another
        // screen's list still shows Play.
        boolean showPause = togglePlayPause && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns whether a file is in the local application cache or not.
     *
     * @param filename the filename that is used to locate the file within the
     *                 local file system
     * @return true if the file exists in the cache, false otherwise
     */
    private boolean isFileCached(String filename) {
        // A missing cache service, a null or empty name, or no file at the path the service gives
        // for that name each yield false. The sync task calls this from its background thread, and
        // the check touches the file system.
        boolean error = audioCacheService == null || filename == null || filename.length() <= 0;
        if (!error) {
            if (!new File(audioCacheService.getFilePath(filename)).exists()) {
                error = true;
            }
        }
        return !error;
    }

    /**
     * Returns true if the status is different from the last bad HTML response.
     *
     * @param status the status to compare
     * @return true if the status differs from the last bad HTML response
     */
    private boolean isNewStatus(String status) {
        // A null status counts as not new, so a stream without a uri skips the query and opens the
        // dialog with empty stats.
        return status != null && !status.equals(lastBadHtml);
    }

    /**
     * First stage for system sounds when the app may not write settings. After OK the system
     * screen opens, and onActivityResult continues with requestRingtonePermission using the stored
     * values; Cancel, Back or a touch outside abandons the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionValue = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request permission from the user to change system settings.
                        // The activity result is passed via a call to onActivityResult().
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri names this app's package, so the settings screen opens
                        // on the entry for this app.
                        intent.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
                        startActivityForResult(intent, INSTALL_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clean up our permissions request data
                        pendingPermissionRequest = -1;
                        pendingPermissionValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Clean up our permissions request data
                pendingPermissionRequest = -1;
                pendingPermissionValue = -1;
            }
        });
    }

    /**
     * Transfers the loaded playlist to the player service, keeping the
     * service's current track selected if both share the same playlist.
     *
     * @param playlist the playlist to transfer to the player service
     */
    private void applyPlaylistToService(Playlist playlist) {
        // A hand-over happens when the service holds no list, holds an equal one, or holds one for
        // which isSameAs is true. A different playlist in the service is left alone and
        // nothing is handed over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Check if the service and activity are sharing the same playlist
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item the player
                    // is using. Otherwise the player's current item is searched in the new list,
                    // first as an item, then by uri; a service at index 3 whose track sits at 5 in
                    // the new list moves the new list to 5.
                    int trackPosition = servicePlaylist.getCurrentIndex();
                    if (trackPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackPosition), audioService.getCurrentItem())) {
                        // Look up the service's current track instead
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            trackPosition = playlist.indexOf(track);
                            if (trackPosition == -1) {
                                trackPosition = playlist.indexOf(track.uri);
                            }
                        } else {
                            trackPosition = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (playlist.isValidIndex(trackPosition)) {
                        playlist.setCurrentIndex(trackPosition);
                    }
                }
                // The new list takes over the service's playback state so that playerState stays
                // in step with the player.
                playlist.playerState = audioService.getState();
            }
            // Reached when the service held no list, an equal one or a matching one; the service
            // then plays from the new instance with this screen's player type.
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Displays a Toast message for a short duration.
     *
     * @param message the message to be displayed
     */
    private void showToast(String message) {
        // Null or empty messages are dropped. The Toast is created once with an empty text and
        // then only re-texted and shown again.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets up the foreground colors of the player controls.
     *
     * @param fgColor the foreground color, or -1 to use the color of the
     *                toolbar theme
     */
    private void applyToolbarColors(int fgColor) {
        // With -1 the color comes from the toolbar theme attribute; when the theme defines none,
        // textColor keeps its previous value.
        if (fgColor == -1) {
            int toolbarStyle = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, toolbarStyle));
            }
        } else {
            textColor = fgColor;
        }
        // toolbarTextColor starts as textColor and takes the theme's tint when the theme attribute
        // resolves.
        toolbarTextColor = textColor;
        int toolbarStyle = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            toolbarTextColor = ThemeAttrs.getTintColor(ThemeAttrs.resolveTheme(this, toolbarStyle), textColor);
        }
        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the text color.
            btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        btn = (ImageView) findViewById(R.id.stop);
        if (btn != null) {
            btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the selected track as a system sound.
     *
     * @param dataIndex the selected item's index in the playlist
     * @param type      identifies which type of ringtone is to be set. Valid
     *                  values are {@link RingtoneManager#TYPE_RINGTONE},
     *                  {@link RingtoneManager#TYPE_NOTIFICATION} or
     *                  {@link RingtoneManager#TYPE_ALARM}
     */
    private void setAsRingtone(int dataIndex, int type) {
        // The checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream and, for ringtones only, a device with telephony. Each failure shows a long Toast
        // and starts nothing.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(dataIndex)) {
                    item = playlist.getItem(dataIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The work runs in SetRingtoneService, given the item, the playlist
                            // folder and the type; its outcome is broadcast as RINGTONE_SET or
                            // ERROR to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Can't write to a device that is mounted read-only or is unmounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the current progress time indicator view to the specified value.
     *
     * @param elapsedTime the elapsed time in the form M:SS
     */
    private void setCurrentTimeText(String elapsedTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(elapsedTime);
        }
    }

    /**
     * Begins playing a specified track in the playlist.
     *
     * @param index the track to play within the currently active playlist
     */
    private void playTrack(int index) {
        // The current index moves first, even when the adapter or the service is missing and
        // nothing is started.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter's list only to check that the position exists; the
        // service receives the playlist and the index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);
            // A play intent carrying the track index goes out through startService; the same
            // intent is used to bind when the service is not yet bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes syncPlaybackUi reload the now playing text, because it sets
            // the title only while the view reference is null.
            titleView = null;
            // While unbound, the UI sync waits for onServiceConnected; while bound, it runs at
            // once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Sets the text view containing the now playing text to the specified
     * value and stores it in <code>statusText</code>.
     *
     * @param status the track's now playing text
     */
    private void setTrackTitle(String status) {
        // statusText is stored even when the view cannot be found, so the text is still saved and
        // restored.
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Returns the corresponding string for the ringtone type parameter.
     *
     * @param type identifies which type of ringtone is to be set. Valid values are:
     *             {@link RingtoneManager#TYPE_RINGTONE},
     *             {@link RingtoneManager#TYPE_NOTIFICATION} or
     *             {@link RingtoneManager#TYPE_ALARM}
     * @return the corresponding string for the ringtone type parameter
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            // Callers in this class pass only the three RingtoneManager types; any other value
            // throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Returns the name to be used for logging application events.
     *
     * @return the name to be used for logging application events
     */
    private static String getEventName() {
        // Lower-cases the literal and appends the suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the PlaylistManager to expand the default playlist from the track
     * resources and to save it afterwards.
     */
    private void expandPlaylist() {
        // The playlist descriptor reaches the manager through its static slot, which is filled
        // before startService so it is in place when the request is handled. The resource array
        // ids describe the tracks, and the manager broadcasts PLAYLIST_EXPANDED, which
        // PlaylistManagerReceiver handles.
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53001.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio53001_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = AUDIO_FOLDER;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle follows the stored preference while repeat always starts OFF; the id is this
        // class's name, the same id the direct build in onCreate uses.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio53001_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53001_track_files);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53001_track_titles);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53001_track_descriptions);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53001_track_types);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The animation runs until the expanded broadcast or an ERROR_EXPANDING status reaches
        // stopRefreshAnimation.
        startRefreshAnimation();
    }

    /**
     * Associates the playlist with the adapter.
     */
    private void setupAdapter() {
        // Without a list view nothing happens here, auto-play included.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as click and context menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio53001
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the list to its original position. The adapter must be
        // set before this call.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            // KEY_LIST_INDEX is written by savePlaybackState; without a stored value the list
            // starts at 0.
            int listIndex = sharedPreferences.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both the service and a playlist; without the service the pending values
        // stay for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the player is stopped, or paused on another list, so a
                // track paused from this screen is not restarted. The requested index is consumed
                // in either case.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Neither a requested track nor a pending flag, so there is nothing to play.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Returns a convenience reference to SharedPreferences.
     *
     * @return a convenience reference to SharedPreferences
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
    }

    /**
     * Returns the playlist mode.
     *
     * @return the playlist mode (SHUFFLE or SEQUENTIAL)
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Precedence: the stored name, then the local playlist's mode, then the service's mode,
        // then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored text names no
        // constant.
        Playlist.ShuffleMode currShuffleMode = null;
        SharedPreferences settings = getPrefs();
        String storedMode = settings != null ? settings.getString(KEY_PLAYLIST_MODE, null) : null;
        if (storedMode != null) {
            currShuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (currShuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            currShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return currShuffleMode;
    }

    /**
     * Saves the current list position and the current player state.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, returned when no row is fully visible,
            // becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        // The player state is stored by enum name next to the current index; both
                        // are written only while a playlist exists.
                        editor.putString(KEY_STATE_FLAG, playlist.playerState.name());
                        editor.putInt(KEY_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns if the player service is using this activity's playlist.
     *
     * @return true if playback is currently active, or false otherwise
     */
    private boolean isPlaybackActive() {
        // Central test for whether the player runs this screen's list: the controls, broadcasts,
        // prev/next and auto-play all depend on it. Identity is decided by isSameAs, not by object
        // equality.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stops the blinking of the elapsed time and leaves it visible.
     */
    private void stopBlink() {
        // Acts only when both exist; the view is forced visible so stopping never leaves the time
        // hidden in mid-blink.
        if (blinkRunnable != null && timeCurrentView != null) {
            blinkRunnable.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true if writing to system settings is allowed, false if not.
     * <p>
     * This method will always return true for any Android version before
     * Android 6.0.
     *
     * @return true if writing to system settings is allowed, false if not
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, a device
        // without a phone radio, returns false, which hides the ringtone entry and blocks setting
        // a ringtone.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Starts the refresh animation of the refresh menu item. If the menu item
     * has not been created yet, the <code>progressWhenReady</code> flag is set
     * so the animation starts once the options menu is created.
     */
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the animation; without the item the
        // request is deferred through progressWhenReady.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Resets the seek bar and the elapsed time to the beginning.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stops the refresh animation of the refresh menu item.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even without the menu item, so a deferred start is cancelled as
        // well.
        progressWhenReady = false;
    }

    /**
     * Syncs the music player controls to the current state of the player.
     */
    private void syncPlaybackUi() {
        // Does nothing unless the service plays this screen's list.
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                // The title is refreshed only while titleView is null, as it is after playTrack,
                // after onStop and before the first lookup.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Polling is posted on the time view and only while playing; progressRunnable
                // keeps it going from there.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Start polling
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // Pause shows while the player is playing, Play otherwise.
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Asks the PlaylistManager to write the playlist to a JSON file.
     */
    private void savePlaylist() {
        // The manager answers with a PLAYLIST_SAVED broadcast.
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53001.PlaylistManager.action.SAVE", null, this, Radio53001_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The playlist is handed over through static storage instead of the
        // Intent extras.
        Radio53001_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the blinking of the elapsed time.
     */
    private void startBlink() {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position
        // starts playback through playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty. Each entry uses the position as its item id
        // so onContextItemSelected can find the item again.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio53001_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues a pending system sound request once the user has returned
     * from the Write Settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here. Its result code is not consulted; the
        // permission is read again, and if it is granted the flow moves on to the storage
        // permission step with the stored values, otherwise the request is dropped.
        if (requestCode == INSTALL_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionValue != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionValue);
                }
            } else {
                // Clean up our permissions request data
                pendingPermissionRequest = -1;
                pendingPermissionValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;

            int id = v.getId();
            if (id == R.id.play) {
                // Play the current/selected track
                if (audioService != null) {
                    // Play hands the playlist over again and sends its current index, or 0 when
                    // there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass()
                    );
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause the player
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Stop the player
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the player runs this list, prev and next go to the service; otherwise only
                // the local selection moves and the list is redrawn, without starting playback.
                if (isPlaybackActive()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles on the stored or derived mode: SEQUENTIAL switches to SHUFFLE,
                // and any other value switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
                            R.string.audio_shuffle_is_on
                    ));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                            R.string.audio_shuffle_is_off
                    ));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through the repeat options
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF, so the first tap turns on ONE_TRACK.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                                R.string.repeating_current_song
                        ));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                                R.string.repeating_all_songs
                        ));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(
                                R.string.repeat_is_off
                        ));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items carry the playlist position as their id; -1 goes straight to the superclass.
        int position = item.getItemId();

        // Make sure we were passed a valid position first
        if (position != -1) {
            int groupId = item.getGroupId();
            // Track info only records the item and opens the progress dialog; onPrepareDialog then
            // starts the background task for it. The case reports true even when no item was
            // found.
            if (groupId == SHOW_TRACK_INFO) {
                // Collect the track info, then display it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            Intent intent = null;
            switch (groupId) {
                case SET_RINGTONE:
                    // Each sound type runs in two stages: without the write-settings permission
                    // the settings screen comes first, otherwise the storage permission step
                    // starts directly. A type that is not allowed breaks out and still returns
                    // true further down.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE, position);
                        }
                        return true;
                    }
                    break;
                case SET_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION, position);
                        }
                        return true;
                    }
                    break;
                case SET_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM, position);
                        }
                        return true;
                    }
                    break;
                case SHARE:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // An empty share text falls back to the listening_to string built
                                // from the accent color's name.
                                String text = getListeningToText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case DOWNLOAD_TRACK:
                    // Download the track and play it afterwards
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code for the PendingIntent keeps this download's
                            // play request from matching and replacing an earlier one, since
                            // extras alone do not distinguish PendingIntents.
                            int uniqueId = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            intent = new Intent("velvomex.dubstep.music.ru.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", position);
                            intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", PLAYER_TYPE);
                            if (playlist != null) {
                                intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio53001_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("velvomex.dubstep.music.ru.extra.TITLE", title);
                            }
                            // A PendingIntent that loads PLAYLIST_FILE travels inside the play
                            // request, under a request code of its own.
                            Intent loadIntent = Radio53001_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                            intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent playIntent = PendingIntent.getService(this, uniqueId, intent,
                                    0);
                            // A null result is reported with a Toast, and the selection still
                            // counts as handled.
                            if (playIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service downloads directly with the play request;
                            // otherwise a DOWNLOAD intent with AUTOPLAY set carries it. Either way
                            // this case returns true, even for an item that is not downloadable.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true,
                                        playIntent);
                            } else {
                                intent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", true);
                                intent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                case CACHE_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Caching downloads without playing: directly through the bound
                            // service, or through a DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it the case breaks out.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case PLAY_TRACK:
                case PREVIEW_TRACK:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case PAUSE_TRACK:
                    // Pause the player if the selected item is playing
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the selected row is the current track of
                        // the list the service is playing.
                        boolean isCurrentTrack = (
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)
                        );
                        if (isCurrentTrack) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case STOP_TRACK:
                    // Stop the player if the selected item is playing
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = (
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)
                        );
                        if (isCurrentTrack) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case RESET_TRACK:
                    // Rewind the track and reset its download progress
                    if (audioService != null && playlist != null) {
                        // For the current track, playback stops and, with a bound cache service,
                        // its download progress returns to 0; for other rows only the progress is
                        // reset, and only with a bound cache service. The redraw and the true
                        // return need an adapter.
                        boolean reset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setDownloadProgress(playlist.getItem(position).uri, 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getItem(position).uri, 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case DELETE_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // A bound cache service deletes the cached file directly; otherwise a
                            // DELETE intent to AudioCacheService asks for it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            intent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Cases that break out of the switch land here and still report the selection as
            // handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast receivers registered in onStart go through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio53001_activity_title);
        // The music controls placeholder is replaced with the radio layout; with NO_ID the
        // inflated root keeps the id from that layout, and a null inflate result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Fixed size tells the list that its own size does not depend on the adapter contents.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorNames.defaultColor(this);
        }
        // Handle any saved instance values
        boolean trackInfoOpen;
        // The saved keys must match those written in onSaveInstanceState, including the spelling
        // "LastBad7Html". A pending info item counts as an open dialog for the load decision
        // below.
        if (savedInstanceState != null) {
            trackInfoOpen = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoOpen;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoOpen = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title view shows the saved status text right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoOpen = false;
        }

        // Use intent data
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreation does not repeat an
        // auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(
                    EXTRA_AUTO_PLAY_TRACK, -1
            );
            intent.getBooleanExtra(
                    "fromNotification", false
            );
        }

        // autoPlayPending starts false on every create, so from here only a track index from the
        // intent leads to auto-play.
        autoPlayPending = false;

        // When the manager is not already loading, an expandable playlist is loaded asynchronously
        // from its file, while a plain one is built at once from the resource arrays and shown.
        if (!Radio53001_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio53001_track_types, R.array.Radio53001_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A maximum age of 0 is passed when the track info dialog was open or pending, and
                // 86400000 ms (24 hours) otherwise.
                loadPlaylist(!this.showingTrackInfo && !trackInfoOpen ? 86400000L : 0L);
            } else {
                // Build the playlist from the track resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = AUDIO_FOLDER;
                Playlist.PlaylistExpander tracks = builder.fromResources(
                        this, R.array.Radio53001_track_files, R.array.Radio53001_track_titles,
                        R.array.Radio53001_track_descriptions, R.array.Radio53001_track_types
                );
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();

                setupAdapter();
            }
        } else {
            // A load is already running, so no new request is sent; its broadcast delivers the
            // playlist, and an expansion in progress resumes the refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio53001_track_types, R.array.Radio53001_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio53001_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Adjust the hardware volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(
                this, (LinearLayout) findViewById(R.id.contentAdLayout)
        );
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme colors apply first; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and kept until removeDialog; onPrepareDialog fills
        // them each time they are shown.
        Dialog dlg;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Create a dialog box containing the track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is no longer
                        // treated as open when state is saved.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dlg = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Create a progress dialog box that is cancellable
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running task and removes the dialog;
                // without a task the dialog just closes and pendingTrackItem keeps its value.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dlg = progressDlg;
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareMenuVisible the share action is pinned to the toolbar with its own icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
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

        // The refresh item stays only for expandable playlists, and a deferred animation starts as
        // soon as the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled and the item and service references are dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        int id = item.getItemId();
        // Refresh stores the list position and player state, then rebuilds the playlist from
        // resources through the manager.
        if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.goto_current_track) {
            // Always just shows a Toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.repeat_mode_off) {
            // The repeat items need a playlist; without one they fall through to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle items apply the mode but leave handled false, so the superclass also
            // receives them.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.share) {
            // Share the current track
            String targetText = "";
            // Sharing prefers the player's current track, even one from another screen's list: the
            // now playing text is used unless it equals no_track, and a downloadable item's uri is
            // appended. Without a player track, the playlist's current item goes through
            // getListeningToText.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    targetText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isDownloadable()) {
                    if (targetText.length() > 0) {
                        targetText = targetText + " ";
                    }
                    targetText = targetText + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                targetText = getListeningToText(playlist.getCurrentItem());
            }
            if (targetText.length() == 0) {
                targetText = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, targetText);
            startActivity(shareIntent);
        } else {
            handled = false;
        }
        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are stored each time the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Hides the track info dialog's controls whose respective value is empty,
     * or sets their value if it has actual text. For the progress dialog,
     * starts collecting the track info.
     *
     * @param id  the id of the dialog that should be prepared
     * @param dlg the dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        View view;
        TextView textView;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs on every show; the views are filled only while showingTrackInfo is set and
                // the content view exists.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String metaData;
                            // An empty or missing title shows the track_has_no_title text instead.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                metaData = trackInfoTitle;
                            } else {
                                metaData = getString(R.string.track_has_no_title);
                            }
                            textView.setText(metaData);
                        }
                        // Artist, album, year, stream info and description each show or hide their
                        // heading, divider and text together.
                        view = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // If no album meta data was found, hide the heading
                        view = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // If no year meta data was found, hide the heading
                        view = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // If no Shoutcast data was found, hide the heading
                        view = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // If no description was found, hide the heading and text
                        view = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // Scroll the text view to the previously saved y coordinate
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog has laid
                                    // out its content, otherwise the offset could not yet be
                                    // reached.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Retrieve track info in a separate thread
                final AudioItem audioItem = pendingTrackItem;
                // The item comes from the field set by onContextItemSelected or restored in
                // onCreate.
                if (audioItem != null) {
                    // Live streams ask the server for listener stats unless the uri equals the
                    // last bad value; in that case empty stats open the dialog without a query.
                    if (audioItem.type.isLiveStream()) {
                        // Track info for a Shoutcast stream
                        if (isNewStatus(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            RemoteInfoTask2.DownloadListener streamLsnr = new RemoteInfoTask2.DownloadListener() {
                                @Override
                                public void onStatsLoaded(final ListenerStats metaData) {
                                    // onTrackInfoReady posts its work to the main thread, so the
                                    // thread of this callback does not matter.
                                    onTrackInfoReady(audioItem, metaData);
                                }

                                // A server with no status page, or a page that is not one, is not
                                // asked again: its address is kept in lastBadHtml.
                                @Override
                                public void onError(String html, int code) {
                                    // Only these two error codes record the value that later stops
                                    // repeated queries.
                                    if (code == RemoteInfoTask2.NO_PAGE || code == RemoteInfoTask2.NOT_STATS) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            RemoteInfoTask2 streamTask = new RemoteInfoTask2(streamLsnr);
                            infoTask = streamTask;
                            // The task is stored in infoTask so cancelling the progress dialog can
                            // stop it.
                            streamTask.execute(new String[]{audioItem.uri});
                        } else {
                            // No need to query the server
                            onTrackInfoReady(audioItem, ListenerStats.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        // A file's dialog shows the item's title and description and the tags
                        // read from the file (none when it cannot be read).
                        TrackInfoListener lsnr = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                infoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                // applyTrackInfo with empty stats clears the tags and takes the
                                // title and description, so the file's tags must be assigned after
                                // it.
                                applyTrackInfo(audioItem, ListenerStats.empty());
                                if (info != null) {
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                }
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (audioItem.isAsset()) {
                            // Track stored in the assets
                            AssetInfoTask assetTask = new AssetInfoTask(lsnr);
                            infoTask = assetTask;
                            try {
                                String path = audioItem.uri;
                                // Asset paths are relative to the playlist folder, or AUDIO_FOLDER
                                // without a playlist; a uri "song.mp3" becomes AUDIO_FOLDER +
                                // "/song.mp3", while an empty folder leaves the uri unchanged.
                                String audioFolder = playlist != null ? playlist.folder : AUDIO_FOLDER;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    path = audioFolder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the dialog still appears with
                                // the item's title and description only, through a posted
                                // runnable.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            applyTrackInfo(audioItem, ListenerStats.empty());
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Internet
                            RemoteInfoTask remoteTask = new RemoteInfoTask(lsnr);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Nothing to collect, close the progress dialog
                    if (handler != null) {
                        // No item to collect, so the progress dialog is removed; the removal is
                        // posted instead of being done inside the dialog's own prepare call.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the selected track as a system sound once the user has granted
     * permission to write to external storage.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        boolean granted;
        switch (requestCode) {
            case SET_RINGTONE:
                // The index comes from pendingPermissionValue, stored when the request began; a
                // denial or an empty result sets nothing.
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Clean up our permissions request data
        pendingPermissionRequest = -1;
        pendingPermissionValue = -1;
    }

    /**
     * Reloads or expands the playlist depending on the state of the
     * PlaylistManager.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists: an EXPANDED status starts a fresh expansion, a SAVED status
        // reloads the file with a 24-hour maximum age, and other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio53001_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a retention across a configuration change; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the item whose track info is being collected
        if (pendingTrackItem != null) {
            // The keys written here mirror those read back in onCreate.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the dialog shows; otherwise no offset is
        // written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Bind to the media player
        if (!serviceBound && !serviceBinding) {
            // Binding uses a START action with this screen's player type; serviceBinding blocks a
            // second bind until the connection arrives or onStop runs.
            serviceBinding = true;
            Intent intent = new Intent("velvomex.dubstep.music.ru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered in onStop, where its field
        // is set to null so the next start registers it again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.Radio53001.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53001.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53001.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService survives onStop, so this can refresh from the earlier instance before the
        // new connection arrives.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save loaded playlist
        if (playlistExpandable && !Radio53001_PlaylistManager.isSaving(this)) {
            // Only expandable playlists are saved, and not while the manager is already saving.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the media player
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind that has not connected yet.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        stopBlink();

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling these makes the next lookups find the views again and lets syncPlaybackUi reload
        // the title.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Applies the toolbar colors to the player controls.
     *
     * @param bkColor the background color, or -1 if none
     * @param fgColor the foreground color
     */
    @Override
    protected void onToolbarSwatchReady(int bkColor, int fgColor) {
        // -1 means no background color: the controls keep their background, but the foreground
        // colors are still applied.
        if (bkColor != -1) {
            toolbarColor = bkColor;

            // Match the background of the player controls to the toolbar
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the content view to the audio layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the broadcasts of the {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "velvomex.dubstep.music.ru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Invoked by the PlaylistManager service when a playlist has been loaded,
     * saved or expanded, or an error occurs.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode currRepeatMode;
            Playlist.ShuffleMode currShuffleMode;
            Playlist localPlaylist;

            if ("velvomex.dubstep.music.ru.Radio53001.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the player shares this screen's list when
                // it holds none or its list isSameAs the old local one.
                boolean sharingPlaylist = (
                        audioService != null && (
                                audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)
                        )
                );
                // A loaded list always starts with repeat OFF and the stored shuffle mode.
                currRepeatMode = Playlist.RepeatMode.OFF;
                currShuffleMode = getPlaylistMode();
                localPlaylist = Radio53001_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = currRepeatMode;
                    playlist.shuffleMode = currShuffleMode;
                    // The service is reconciled first, the adapter then shows the list, the file
                    // is saved again, and a sharing player receives the new instance before the
                    // controls sync.
                    applyPlaylistToService(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (sharingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    syncPlaybackUi();
                    // A player paused on this list resumes the blinking time.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("velvomex.dubstep.music.ru.Radio53001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Build the playlist from the track resources
                expandPlaylist();
            } else if ("velvomex.dubstep.music.ru.Radio53001.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as for a load, except the save, because the expand request
                // already asked the manager to save.
                boolean sharingPlaylist = (
                        audioService != null && (
                                audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)
                        )
                );
                currRepeatMode = Playlist.RepeatMode.OFF;
                currShuffleMode = getPlaylistMode();
                localPlaylist = Radio53001_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = currRepeatMode;
                    playlist.shuffleMode = currShuffleMode;
                    applyPlaylistToService(playlist);
                    setupAdapter();
                    if (sharingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                stopRefreshAnimation();

            } else if (!"velvomex.dubstep.music.ru.Radio53001.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "velvomex.dubstep.music.ru.Radio53001.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string maps to PlaylistStatus through valueOf; only an expansion
                // error needs action here, which stops the refresh animation.
                String status = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the broadcasts of the {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache changes need no handling here
        }
    }

    /**
     * Invoked by the {@link AudioService} when the player changes state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the player runs another list, so this screen's controls
            // stay as they are.
            if (!isPlaybackActive()) {
                // The player is not using this activity's playlist
                return;
            }
            if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
                intent.getIntExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);
                // The state name carried by the broadcast is converted with valueOf.
                AudioService.PlaybackState playstate = AudioService.PlaybackState.valueOf(state);
                switch (playstate) {
                    // Preparing shows the new title and the Pause button and resets the progress
                    // to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the progress, shows Play and blanks a real title, while the
                    // no_track text is kept.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing resyncs the UI, which restarts the one-second polling.
                    case Playing:
                        syncPlaybackUi();
                        updateControls(true);
                        stopBlink();
                        break;

                    // Paused shows Play and starts the blinking time.
                    case Paused:
                        updateControls(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                // The list is redrawn after each state change so the rows reflect the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int pos = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while the player is stopped, a new text is
                // replaced by "" when a real title is currently shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(action)
                    && "velvomex.dubstep.music.ru.broadcast.ERROR".equals(action)) {
                // An error message replaces the title.
                String msg = intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Synchronizes the cache state of the playlist items with the cache
     * service and the player in the background.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reaches the playlist and both
         * services through it.
         */
        Radio53001 activity;

        /**
         * Updates the cache flags and states of each item in the playlist.
         *
         * @param params unused
         * @return true if any cache item changed
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Needs both a playlist and a bound cache service; otherwise nothing changes and false
            // is returned.
            if (playlist != null && activity.audioCacheService != null) {
                boolean onWifi = NetworkState.isWifi();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the player runs another list, trackItem is AudioItem.empty(), so found
                    // reflects only this list's current track.
                    boolean syncPlayingTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem trackItem = syncPlayingTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    // The loop checks isCancelled on each item, so onStop's cancel ends it early.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean found = item.isSameAs(trackItem);

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A flagged item stays flagged only on Wi-Fi and while its file
                            // still exists in the cache. Otherwise the flag is cleared.
                            if (cacheItem.cached) {
                                if (!(onWifi && activity.isFileCached(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && activity.isFileCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading when downloads are allowed and the
                            // item is a downloadable non-stream; rows marked PLAYING or STREAMING
                            // that are not the player's current track become STOPPED.
                            if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!syncPlayingTrack || !found)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's player state takes priority
                        if (syncPlayingTrack && found) {
                            // Runs after the cache rules, so the player's state overwrites them
                            // with STREAMING, PLAYING or PAUSED; a stopped current track keeps its
                            // cache state.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the flag rules apply: an item that needs no change
                    // continues early, and every other item with a cache entry counts as a change.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (onWifi && activity.isFileCached(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (onWifi && activity.isFileCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The result is boxed because the task is declared without type parameters.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object arg) {
            Boolean b = (Boolean) arg;
            // Refresh the list with the latest cache data
            if (!isCancelled() && b && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
