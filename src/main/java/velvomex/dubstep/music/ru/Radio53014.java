/*
 * Plays a fixed radio track list through a bound audio service, and keeps the on-screen controls,
 * list and title in step with that service. onCreate builds the playlist from resource arrays or
 * asks the playlist manager service to load or expand it, and the result comes back as a local
 * broadcast. onStart binds the audio service and registers three receivers, and onStop saves,
 * unbinds and unregisters them. Once connected, the service gets this playlist, and any pending
 * autoplay starts. Track info uses managed dialogs: the context menu sets pendingTrack, a progress
 * dialog's prepare step starts a background fetch, and showTrackInfo swaps in the info dialog.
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
 *
 * Audio activity
 *
 */

public class Radio53014 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /*========================================================================================
     * Constants
     *========================================================================================*/

    // Request codes
    private static final int FILE_PERMISSION_REQUEST_CODE = 1;
    /**
     * The codes 1 to 3 do two jobs: they pick the kind of sound in setSoundWithPermission, and
     * they are the runtime permission request code. onRequestPermissionsResult and
     * setSoundWithPermission each map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen. Because it
     * differs from 1 to 3, onActivityResult resumes a pending sound request only on that screen's
     * result.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    // Playlist loading
    private static final String ARG_MAX_AGE_MILLISECS = "velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 * 60 * 60 = 86,400 seconds, so MILLISECS_PER_DAY is 86,400,000. That value goes to
     * loadPlaylist as the max-age extra for the saved playlist file.
     */
    private static final long SECS_PER_DAY = 24 * 60 * 60;
    private static final long MILLISECS_PER_DAY = SECS_PER_DAY * 1000;
    // Resource array with the track files
    private static final String ARG_FILES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID";
    // Likewise, titles for them
    private static final String ARG_TITLES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID";
    // Or descriptions
    private static final String ARG_DESCRIPTIONS_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Or also types
    private static final String ARG_TRACK_TYPES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // The name of file from which to load or save the playlist
    private static final String ARG_FILENAME = "velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME";
    // To save the playlist to file after expanding it
    private static final String ARG_SAVE_AFTER_EXPANDING = "velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Ids for the managed dialogs. showDialog creates them in onCreateDialog and fills them in
     * onPrepareDialog; removeDialog throws the instance away so the next showDialog builds a new
     * one.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_INFO_DIALOG = 3;

    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it
     * about up navigation.
     */
    private static AndromoActivity.ParentHelper andromoHelper = new AndromoActivity.ParentHelper();

    /*========================================================================================
     * Member variables
     *========================================================================================*/

    // The full playlist
    private Playlist playlist;
    // Ground color for music controls
    private int toolbarColor;
    // Accent color
    int accentColor = -1;
    // Current status text shown in the player
    private String statusText;
    // Player UI
    private ImageButton playButton;
    /**
     * updatePlayPauseButtons keeps exactly one of play and pause visible; onCreate,
     * updatePlayPauseButtons, setTimeText and setTrackTitle each look up a view lazily when its
     * field is null.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    // Track info dialog
    private View trackInfoView;
    /**
     * The track info fields are filled by setTrackInfo, written to the saved state in
     * onSaveInstanceState, read back in onCreate and shown by onPrepareDialog. trackInfoScrollY is
     * the description scroll offset that is restored after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog is pending, and
     * it is parcelled across recreation so onCreate can tell a fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * Running info task; the progress dialog's cancel listener and onDestroy cancel it through
     * this field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the value handed to a stream task's onError for a missing page or a non-status page.
     * isDifferentHtml compares a stream's uri with it, so that uri is not fetched again. It is
     * saved in and restored from the instance state.
     */
    volatile String lastBadHtml;
    // Pending sound request
    private int pendingRingtoneType = -1;   // If > -1 then on hold for permission check
    private int pendingTrackIndex = -1;     // Track waiting for the permission result
    // Playlist management
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays as soon as both the service and the playlist are ready;
     * onServiceConnected and refreshTrackList clear it once it is used.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    // The list itself
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Progress indication
    private MenuItem refreshMenuItem;
    /**
     * refreshSpinning records that the refresh spinner was requested before its menu item existed.
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item. Both are saved
     * across recreation.
     */
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is showing; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    // Options
    private PlayerType playerMode = PlayerType.STREAM;
    // Transient
    private Toast toast = null;
    /**
     * Starting colors for the controls, which applyThemeColors replaces with the toolbar theme's
     * text and tint colors.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set once onServiceConnected runs. serviceBinding is set as soon as
     * bindService is called. Together they stop onStart from binding twice and tell onStop whether
     * to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which context menu entries populateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private boolean timeVisible = false; // For blinking the time display
    // References to service
    private AudioService audioService;
    /**
     * Cache service reference, set by cacheConnection; every use checks it for null and falls back
     * to startService intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheBinding cacheBinding;

    /*========================================================================================
     * Other members
     *========================================================================================*/

    // Broadcast receivers and related
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is non-null only while it is registered. onStart creates and registers only a
     * null one, and onStop unregisters and nulls it.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;

    /*========================================================================================
     * Runnables
     *========================================================================================*/

    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate. autoPlayIndex is the track index from the launching
     * intent's AutoPlayTrack extra; -1 means none, and it is reset to -1 once played.
     */
    private int rotation = -1;
    private int autoPlayIndex = -1;

    /**
     * Connection for the audio service bound in onStart and playTrack. The connect callback
     * fetches the service, redraws the controls, shares the playlist and runs any pending
     * autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The later null checks allow the binder's reference to yield null; serviceBound is
            // still set in that case.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused track on this list makes the time display blink, just as a Paused broadcast
            // does.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service has no list, or an empty one, it gets this activity's list. If its
            // list matches ours, the activity adopts the service's instance and gives it to the
            // adapter, so both share one current index and player state. A different list in the
            // service is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit index from the intent wins over autoPlayPending. Both run only when
                // a playlist exists here, so an autoplay request waits until refreshTrackList sees
                // the playlist arrive.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Connection for the audio cache service. On connect it points the service at the shared cache
     * file, then merges the file named for this activity into it and deletes it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            // setCurrentFile runs before the merge, so entries from the activity's own file land
            // in the shared one.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio53014_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache binding is dropped with the service connection.
            cacheBinding = null;
        }
    };

    // Blinks the "current time" field
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick flips the time view between visible and invisible. BlinkTimer paces the
            // ticks, and every stop() caller sets the view visible again so it never stays hidden.
            if (timeView != null) {
                timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Redraws the seek bar and time, then posts itself again after 1000 ms while the service is
     * playing. It stops rescheduling as soon as playback stops or pauses, so updatePlaybackUi must
     * post it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            int seekPosition;
            if (audioService != null) {
                if (seekBar != null) {
                    seekPosition = audioService.getPosition();
                    // A position of -1 means the service has no position; the time shows "0:00"
                    // and -1 goes to the seek bar. For example, 65000 is handed to
                    // TimeFormatter.format.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Without a seek bar, only the time text is updated, and the next run is
                    // posted through timeView.
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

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
     * Updates the player UI from the audio service's local broadcasts about state, position, title
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this activity's playlist, so another
            // playlist's events leave this screen unchanged.
            if (!isPlaylistActive()) {
                return;
            }

            if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action)) {
                String serviceState = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
                intent.getIntExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant; valueOf
                // throws for any other string and for null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(serviceState);
                switch (playbackState) {
                    // Preparing shows the title at once, shows the pause button, stops blinking
                    // and zeroes the progress before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // zeroed.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track text.
                        // For example, "Song A" becomes "", while the no_track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws time and title through updatePlaybackUi, which also posts
                    // progressUpdater to keep the time moving.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking; time and progress stay
                    // where they were.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so the per-track state icons follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0, so a missing value shows "0:00".
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekPosition = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. A non-empty text while the
                // service is stopped becomes "", unless the title already shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("velvomex.dubstep.music.ru.broadcast.ERROR".equals(action)) {
                // A null ERROR_MESSAGE leaves the title unchanged.
                String errorMessage = intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles replies from the playlist manager service. The loaded or expanded list is read from
     * the manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean startPlayback;
            if ("velvomex.dubstep.music.ru.Radio53014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist field is replaced, so it compares the
                // service's list with the old list. The service is given the new list only if it
                // has none or was playing the old one.
                startPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is always reset to OFF on load. Shuffle is read by getPlaylistShuffleMode
                // while this.playlist still holds the old list, so the current shuffle setting
                // carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newList = Radio53014_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithServicePlaylist must run after playlist is replaced, because it
                    // checks the service's list against the field. After it, the list is redrawn
                    // and saved back through the manager.
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("velvomex.dubstep.music.ru.Radio53014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved file to load, the list is rebuilt from the resource arrays by an
                // expand request.
                expandPlaylist();
            }
            else if ("velvomex.dubstep.music.ru.Radio53014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except there is no savePlaylist call here;
                // expandPlaylist already asked the manager to save after expanding.
                startPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist expanded = Radio53014_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager has no list to give.
                stopRefreshAnimation();
            }
            else if ("velvomex.dubstep.music.ru.Radio53014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("velvomex.dubstep.music.ru.Radio53014.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name, and valueOf throws for any other value. Only
                // an expanding error stops the spinner, since only expandPlaylist starts it.
                String response = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");
                if (response != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(response);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*========================================================================================
     * Lifecycle
     *========================================================================================*/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar or removed, depending on showShareAction. The
        // refresh item is kept only when needRefreshAction is set, and a spin requested before the
        // menu existed starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument menu hook with the already inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * handled is set only where this method consumes the item. Otherwise the base class gets the
     * item, and false is returned if it declines too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        Intent intent;
        boolean handled = false;
        switch (item.getItemId()) {
            // Always only shows the no_current_track toast; it does not move the list.
            case R.id.goto_current_track:
                Toast.makeText(Radio53014.this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the expand request, so refreshTrackList can
                // scroll back to it when PLAYLIST_EXPANDED arrives.
                savePlaybackPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Shares plain text. If the service has a track, its now-playing text is used, with
            // the uri added for a live stream; otherwise the playlist's current item is described.
            // With neither, the text names the accent color.
            case R.id.share:
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String value = audioService.getNowPlayingText();
                    // The service's no_track text is not shared. For example, "Song A" on a live
                    // stream with uri "u" gives listening_to("Song A") + " u".
                    if (value != null && value.length() > 0 && !value.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, value);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.type.isLiveStream()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeNowPlaying already wraps its result in listening_to, or returns ""
                    // when there is nothing to say.
                    description = describeNowPlaying(playlist.getCurrentItem());
                }
                String sendTitle;
                if (description.length() == 0) {
                    sendTitle = getString(R.string.listening_to,
                            ColorNames.getName(this, accentColor));
                }
                else {
                    sendTitle = description;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sendTitle);
                startActivity(intent);
                handled = true;
                break;

            // Stopping goes through the service's stop action sent by startService, not a direct
            // call on the bound service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // The repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // The shuffle items set the mode with no toast. handled stays false, so the item is
            // also passed to the base class.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first; later lookups such as findViewById for the controls stub
        // need the content view to be in place.
        super.onCreate(savedInstanceState);

        // All receivers, and the broadcasts from the audio and playlist services, go through this
        // in-process LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio53014_activity_title);

        // Music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // The stub is filled with the radio controls layout. NO_ID leaves the inflated root
            // with the id from its own layout.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View main = musicControlsStub.inflate();
            if (main == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Music controls
        if (playButton == null) {
            // The buttons are looked up only after the controls stub is inflated, because they
            // live inside it.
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

        // Recyclerview
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView must exist in the layout; it is used without a null check here and in
        // later methods.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no accent color is set yet.
        if (accentColor == -1) {
            accentColor = ColorNames.defaultColor(this);
        }

        // Track info shown or being fetched before the activity was recreated
        boolean trackInfoPending;
        // trackInfoPending is true if the dialog was showing or a fetch was running, and it
        // shortens the playlist load age below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Each key here must match the one written in onSaveInstanceState, including
            // "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown again at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        // Created from intent may have autoplay
        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, so recreation after a rotation does not restart
        // the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only the intent's autoplay index can start a track after creation; the pending flag
        // always starts out false here.
        autoPlayPending = false;

        // Make a new track list, no saved file exists
        if (!Radio53014_PlaylistManager.isLoading(this)) {
            // An expandable list is loaded from the manager's saved file. Otherwise the list is
            // built here, directly from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio53014_track_types, R.array.Radio53014_track_files);
            if (playlistExpandable) {
                // A fresh start passes 86,400,000 ms as the max age. If track info was showing or
                // being fetched before recreation, 0 is passed instead.
                long idleTime = !showingTrackInfo && !trackInfoPending ? MILLISECS_PER_DAY : 0L;
                needRefreshAction = true;
                loadPlaylist(idleTime);
            }
            else {
                // The name, source, modes and owner class match those in expandPlaylist, so both
                // paths build lists that describe the same source.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio53014/radio_playlist_327778_271569_53014";
                Playlist.PlaylistExpander resources = expander.fromResources(
                        this,
                        R.array.Radio53014_track_files,
                        R.array.Radio53014_track_titles,
                        R.array.Radio53014_track_descriptions,
                        R.array.Radio53014_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getPlaylistShuffleMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.ownerClass = getClass().getName();
                playlist = resources.build();
                refreshTrackList();
            }
        }
        // Already have track list in our app files
        else {
            // The manager is already loading, so the list arrives later through PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED once onStart registers the receiver. On a fresh start only the
            // refresh need is worked out here; after recreation it comes from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio53014_track_types, R.array.Radio53014_track_files);
            }
            // If the manager is mid-expand, the spinner resumes; it shows once onCreateOptionsMenu
            // creates the refresh item.
            if (Radio53014_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a content ad into the layout slot; onDelayedAdLoad repeats this later.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Remember the current rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case rotation stays -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text color from the toolbar theme;
        // onToolbarSwatchReady later reapplies the colors with the swatch's title color.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled with interruption, and the pending item is dropped before the
        // base class tears the activity down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated through a configuration change; onPause
        // clears the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so refreshTrackList can
        // scroll back to the same row later.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return. EXPANDED asks for a new expand, SAVED
        // reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio53014_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is parcelled only when a fetch is pending; onCreate treats its presence as a
        // pending fetch.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // These three let a recreated activity restore the refresh item and spinner without asking
        // the manager again.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the player type preference each time the activity starts.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Bind AudioService
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so a second onStart before the connection
            // arrives does not bind again.
            serviceBinding = true;
            // The START action with PLAYER_TYPE 3 is the intent used for binding; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("velvomex.dubstep.music.ru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Register for notifications
        if (audioReceiver == null) {
            // All five audio service actions share one receiver. The DEFAULT category is added to
            // each filter registered in this method.
            IntentFilter intentFilter = new IntentFilter("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
            intentFilter.addAction("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        // Registers for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Registers for every reply the playlist manager can send: loaded, not loaded, saved,
        // expanded and error.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("velvomex.dubstep.music.ru.Radio53014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("velvomex.dubstep.music.ru.Radio53014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("velvomex.dubstep.music.ru.Radio53014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("velvomex.dubstep.music.ru.Radio53014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("velvomex.dubstep.music.ru.Radio53014.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Redraws from the service right away if it is already connected; otherwise
        // onServiceConnected does it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save if not already
        if (playlistExpandable && !Radio53014_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is saving or expanding, and for non-expandable
            // lists.
            savePlaylist();
        }
        // Any running cache sync is cancelled, since its results would only redraw this screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whether the connection arrived or is still pending, then clears both flags so
        // the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onServiceConnected starts the blinking again for a paused track.
        if (blinker != null) {
            // The timer is stopped and the time is left visible, so it does not stay hidden while
            // the activity is stopped.
            blinker.stop();
        }
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
        }
        // Receivers are unregistered and nulled, so onStart registers fresh ones.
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
        // The cached views are dropped so the next use looks them up again. updatePlaybackUi
        // resets the title only while titleView is null.
        titleView = null;
        seekBar = null;
        // Collapses the spinner and clears refreshSpinning, so a pending spin is also forgotten.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's result is handled here; every result still goes on to
        // the base class.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                // If the permission is now granted, the stored sound request resumes in
                // setSoundWithPermission, which checks storage permission next. Otherwise the
                // pending pair is cleared.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reloads the content ad when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleColor) {
        // -1 means no swatch color; the controls keep their background, but the text colors are
        // still applied.
        if (rgb != -1) {
            toolbarColor = rgb;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether a parent screen of the given theme is reachable for up
        // navigation.
        return andromoHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Lists the class names the base class treats as parent screens.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio53014_activity_title);
    }

    /**
     * Called by the base class to set the audio layout, which holds the controls stub, list and ad
     * slot.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so recreation does
                                // not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_INFO_DIALOG:
                // An indeterminate spinner. Cancelling it cancels the fetch and drops
                // pendingTrack; with no task running, only the dialog is dismissed.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            // removeDialog discards the instance, so the next showDialog creates
                            // it again and onPrepareDialog starts a new fetch.
                            removeDialog(GETTING_INFO_DIALOG);
                        }
                    }
                });
                // Returned directly, so the progress dialog skips the shared assignment to dialog.
                return progressDialog;
            default:
                // Unknown ids go to the base class.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog, so the info dialog is refilled from the fields
        // each time it is shown.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled unless showingTrackInfo is set and the view was inflated in
                // onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title string.
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    // Each section below (artist, album, year, listener statistics, description)
                    // has a heading, a rule line and a text. All three are shown only when its
                    // string is non-empty, and hidden as GONE otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // This section shows the listener statistics text that setTrackInfo builds
                    // from the stream's stats; it is "" for files and for streams without stats.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restoring the scroll is posted so it runs after the new text is laid
                            // out. It happens only when a description exists, since only then is
                            // there much to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_INFO_DIALOG: {
                // Picks the fetch path for the pending item. For a stream, it fetches remote stats
                // unless the uri matches lastBadHtml. For an asset, it reads the file's tags. For
                // anything else, it reads remote tags. Each path ends in showTrackInfo.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // A null uri, or one recorded in lastBadHtml, skips the fetch and shows
                        // the dialog with empty stats.
                        if (isDifferentHtml(track.uri)) {
                            pendingTrack = track;
                            RemoteInfoTask2.DownloadListener listener =
                                    new RemoteInfoTask2.DownloadListener()
                                    {

                                        @Override
                                        public void onStatsLoaded(ListenerStats stats) {
                                            showTrackInfo(track, stats);
                                        }

                                        @Override
                                        public void onError(String html, int code) {
                                            // A missing page or one that is no status page is not asked for again.
                                            if (code == RemoteInfoTask2.NO_PAGE || code == RemoteInfoTask2.NOT_STATS) {
                                                lastBadHtml = html;
                                            }
                                        }
                                    };
                            // Starts AsyncTask
                            RemoteInfoTask2 streamTask = new RemoteInfoTask2(listener);
                            // The task is stored before it runs, so cancelling the dialog or
                            // onDestroy can stop it.
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{track.uri});
                            return;
                        }
                        // The stream's page is known to be bad, so the info dialog opens at once
                        // without stats.
                        showTrackInfo(track, ListenerStats.empty());
                        return;
                    }
                    pendingTrack = track;
                    // The listener copies the tags onto the item, so describeNowPlaying and
                    // setTrackInfo see them later.
                    TrackInfoListener listener =
                            new TrackInfoListener()
                            {

                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    // The file's tags go on its item, where setTrackInfo reads them.
                                    track.artist = info != null ? info.artist : "";
                                    track.album = info != null ? info.album : "";
                                    track.year = info != null ? info.year : "";
                                    showTrackInfo(track, ListenerStats.empty());
                                }
                            };
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = track.uri;
                            // The asset path is the playlist folder joined to the uri. For
                            // example, folder "f" and uri "a.mp3" give "f/a.mp3"; a null or empty
                            // folder gives "a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            String fileName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            return;
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the task is dropped. The dismissal
                            // and the tagless info dialog are posted, so they run after this
                            // prepare call returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_INFO_DIALOG);
                                        showTrackInfo(track, ListenerStats.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Starts AsyncTask
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    // Any other item, such as a remote file, has its tags read from the uri by a
                    // background task.
                    remoteTask.execute(new String[]{track.uri});
                    return;
                }
                // With no pending item, for example after a fetch was cancelled, the progress
                // dialog is removed on the next turn of the handler's loop.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(GETTING_INFO_DIALOG);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /*========================================================================================
     * Event handlers
     *========================================================================================*/

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position that populateContextMenu passed to menu.add, and
        // the group id picks the action. -1 goes straight to the base class.
        int itemId = item.getItemId();

        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Group 6 stores the item and shows the progress dialog; that dialog's
                // onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(GETTING_INFO_DIALOG);
                        }
                    }
                    return true;
                case 1:
                    // The ringtone, notification and alarm groups pass request codes 1, 2 and 3.
                    // If settings can't be written yet, the pair is parked while the user is
                    // asked, and onActivityResult resumes it.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(FILE_PERMISSION_REQUEST_CODE, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(FILE_PERMISSION_REQUEST_CODE, itemId);
                        }
                    }
                    return true;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, itemId);
                        }
                    }
                    return true;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_PERMISSION_REQUEST_CODE, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, itemId);
                        }
                    }
                    return true;
                // Shares the chosen track's description, or the accent-color text when the
                // description is empty. A toast shows instead when the item or the playlist is
                // missing.
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String description = describeNowPlaying(audioItem);
                                String sendTitle = description.length() == 0
                                        ? getString(R.string.listening_to, ColorNames.getName(this, accentColor))
                                        : description;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, sendTitle);
                            }
                            else {
                                Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                // Group 11 downloads a file and plays it when done. It builds a PLAY intent for
                // this index and playlist, wrapped in a PendingIntent that the cache service fires
                // after the download. Live streams and items that can't be downloaded are ignored.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // PendingIntent must be different per URI
                            int requestCode = RequestCodes.next();
                            Playlist musicPlaylist = playlist;
                            String musicTitle = audioItem.title;
                            Intent audioIntent = new Intent(
                                    "velvomex.dubstep.music.ru.audio.action.PLAY",
                                    null, this, AudioService.class);
                            audioIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", itemId);
                            audioIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                            if (musicPlaylist != null) {
                                audioIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID", musicPlaylist.id);
                            }
                            // The manager prefix and a load PendingIntent let the audio service
                            // reload this playlist file and find the item again.
                            audioIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX", Radio53014_PlaylistManager.getPrefix());
                            if (musicTitle != null && !musicTitle.isEmpty()) {
                                audioIntent.putExtra("velvomex.dubstep.music.ru.extra.TITLE", musicTitle);
                            }
                            // Add pending intent for reloading playlist where we can extract this item from
                            Intent getListIntent =
                                    Radio53014_PlaylistManager.buildLoadIntent(
                                            this,
                                            "Radio53014_playlist.json");
                            audioIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            getListIntent,
                                            0));
                            // Each PendingIntent gets a new request code from RequestCodes.next(),
                            // so two downloads do not share or overwrite one intent.
                            PendingIntent autoPlayIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    audioIntent,
                                    0);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the DOWNLOAD
                                // action with the same extras goes through startService.
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                                    // This break leaves the switch, so the path ends at the shared
                                    // analytics calls and returns true.
                                    break;
                                }
                                Intent cacheIntent = new Intent(
                                        "velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                                break;
                            }
                            // Reached only when PendingIntent.getService returns null.
                            Toast.makeText(this, getString(R.string.error_unable_to_start_audio_service), Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                // Group 12 queues a download with AUTOPLAY false, so nothing plays when it
                // finishes.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                case 13:
                    // Group 13 cancels a download, but only through a bound cache service; there
                    // is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the track, then break to the shared analytics
                    // calls.
                    playTrack(itemId);
                    break;
                case 16:
                    // Pause and stop act only when this list is the service's list and the item is
                    // its current track, so a stale menu can't pause some other track.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;
                case 18:
                    // Group 18 stops the service and zeroes the cache progress when the item is
                    // the current track. For any other item it only zeroes the progress, and only
                    // when the cache service is bound. Rows are redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setDownloadProgress(playlist.getItem(itemId).uri, 0);
                            }
                            refresh = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setDownloadProgress(playlist.getItem(itemId).uri, 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Group 19 deletes the cached copy, either directly or through the DELETE action
                // when the cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "velvomex.dubstep.music.ru.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                // Unknown groups are left to the base class.
                default:
                    return super.onContextItemSelected(item);
            }
            // Reached only by cases that break instead of returning: the play groups and the
            // download-with-autoplay paths.
            buildEventName();
            getActivityTitleForAnalytics();
            return true;
        }

        return super.onContextItemSelected(item);
    }

    // Player control buttons
    @Override
    public void onClick(View view) {
        // Handles the player buttons; the ids compared here come from the controls layout.
        if (view != null) {
            int id = view.getId();

            // Play
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always gives the service this list, replacing whatever it held, then
                    // starts the current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause) {
                // Pause and stop send the service's own actions; the Paused and Stopped broadcasts
                // then update the UI.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            }

            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }

            else if (id == R.id.prev) {
                // While the service plays this list, the service moves the track. Otherwise only
                // the local cursor moves and the rows are redrawn; nothing starts playing.
                if (isPlaylistActive()) {
                    Intent previousIntent = new Intent(
                            audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(previousIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio53014.this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    // MANUAL is the advance mode for a user's skip on the local list.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio53014.this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL. A toast confirms the new mode.
                Playlist.ShuffleMode currMode = getPlaylistShuffleMode();
                if (currMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist, OFF
                // is assumed, so the first press gives ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code names the sound kind. A grant runs setTrackAsSound for the parked
        // index, and a denial or an empty result (a cancelled request) does nothing.
        switch (requestCode) {
            case FILE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case ALARM_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                // Unknown codes go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared after every result, whatever the code.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id names the action that
     * onContextItemSelected runs, and the item id is the row position.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        // An invalid position adds nothing, not even a header.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info entry appears only when the item exists; the header then shows its
                // title instead of the generic one.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a device with telephony as well as the ringtone flag.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /*========================================================================================
     * Utils (activity specific)
     *=========================================================================================*/

    private String describeNowPlaying(AudioItem item) {
        // Example: title "T", album "A", artist "R", year "Y", uri "u" gives "T (A, R, Y) u".
        // With no title, only the uri is used. A non-empty result passes through the listening_to
        // string; an empty one is returned as "".
        String description = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle == null || itemTitle.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            }
            else {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist =
                        itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null
                        && itemYear.length() > 0;
                // Only the fields present are listed, in the order album, artist, year. For
                // example, only artist "R" and year "Y" give "T (R, Y)", and no fields give just
                // "T".
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += itemAlbum;
                        if (hasArtist) {
                            itemTitle += ", " + itemArtist;
                        }
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    }
                    else if (hasArtist) {
                        itemTitle += itemArtist;
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    }
                    else if (hasYear) {
                        itemTitle += itemYear;
                    }
                    itemTitle += ")";
                }
                description = itemTitle;
                // For a live stream the uri follows the title after a space, so the shared text
                // includes the stream address.
                if (item.type.isLiveStream()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Sends one track to the ringtone service for the given RingtoneManager type. Each failed
     * check shows a toast and stops: external storage mounted, a playlist, a valid index, not a
     * live stream, and telephony for ringtones.
     */
    private void setTrackAsSound(int index, int ringtoneType) {

        // getSoundTypeName throws for a type other than the three RingtoneManager ones; every
        // caller in this class passes one of those.
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(
                    this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
            return;
        }

        // Invoke IntentService
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        // The item, the playlist's asset folder and the type are handed to the service, which does
        // the work in the background.
        ringtoneIntent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(ringtoneIntent);
    }

    /**
     * A textColor of -1 means "take the text color from the toolbar theme". If that theme
     * attribute is missing (id 0), the stored color stays as it was. The color then tints the
     * play, pause and stop icons and the title and time texts.
     */
    private void applyThemeColors(int textColor) {

        // Player controls take the toolbar's text color
        if (textColor == -1) {
            int themeResId = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, themeResId));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }

        // secondaryColor starts as the text color and becomes the theme's tint color for it when
        // the toolbar theme resolves.
        secondaryColor = this.textColor;
        int themeResId = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeAttrs.getTintColor(ThemeAttrs.resolveTheme(this, themeResId), this.textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Puts the current playlist into the list, scrolls to the saved position and runs any pending
     * autoplay. The adapter is created once; later calls only swap its playlist.
     */
    private void refreshTrackList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this,
                            playlist, R.layout.audio_list_row_radio53014));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last remembered list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by savePlaybackPosition, 0 if none, is scrolled to on every refresh.
            int first = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(first);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean serviceLoaded = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or paused on some other list.
                // Because && binds tighter than ||, a service paused on this same list is left
                // paused, and the index is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !serviceLoaded) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else {
                // With no request pending, the method returns here, leaving autoPlayPending
                // untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean serviceLoaded = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceLoaded) {
                    playTrack(0);
                }
            }
            // Either way the pending request is consumed, whether or not a track was started.
            autoPlayPending = false;
        }
    }

    // Hands the new playlist to the service, keeping the service's current track
    private void syncWithServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // This compares the service's list with the list shown, which the callers have
                // already set to newList. If the service holds some other list that does not match
                // the new one either, the service is left untouched.
                if (serviceList != playlist) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    // The service's index is trusted only if its item is the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // object and then by uri. For example, a uri found at position 4 gives index
                    // 4.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1) {
                                index = newList.indexOf(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so savePlaybackPosition and the
                // rows report it.
                newList.playerState = audioService.getState();
            }
            // Any service that was not left alone by the return above gets the new list, including
            // one that held no list before.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Redraws the title, time and buttons from the service, but only when it plays this list.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            int seekPosition;
            if (audioService.hasTrack()) {
                // The title is reset only while titleView is null. playTrack and onStop clear it
                // so the next call shows the service's now-playing text.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    setTimeText("0:00");
                }
                // Starts the once-a-second progress updater when the service is playing.
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // The pause button shows only when the service is playing this list; otherwise play shows.
        // Exactly one of the two is visible.
        boolean isVisible = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Hide play button if we are playing, show it otherwise
            if (isVisible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // Toggle pause button when switching between play and pause
            if (isVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service is connected and holds a list matching this one; most UI updates
     * from the service depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The cache service turns a cache file name into a path; null, empty or an unbound cache
     * service counts as absent.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view can't be found, so the text still gets saved
        // in onSaveInstanceState.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private boolean canWriteSettings() {
        // Below API 23, writing system settings needs no runtime grant, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // A device without a TelephonyManager counts as phone capable; one reporting
        // PHONE_TYPE_NONE does not.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast instance is made and reused, with only its text changed; null or empty
            // messages are skipped.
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
     * One listener handles both buttons and must tell them apart by the which argument; back or
     * touching outside goes to cancelListener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False for null, so a stream with no uri skips the stats fetch.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds "radio_event" from the fixed activity type.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int ringtoneType) {
        String soundType;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            default:
                // Any type other than ringtone, notification or alarm throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundType;
    }

    /**
     * ringtoneType here is one of the request codes 1 to 3. It is parked with the index, then
     * storage write permission is checked; if it is granted, the code is mapped to a
     * RingtoneManager type at once.
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, a confirm dialog comes first; OK asks for the
            // permission with the parked code as the request code, and any other outcome clears
            // the pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio53014.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // Without a rationale the system prompt appears directly, and the result arrives
                // in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            switch (ringtoneType) {
                case FILE_PERMISSION_REQUEST_CODE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST_CODE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // After a direct grant the pair is cleared, since no result callback will come.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Parks the request, then asks the user to open the system write-settings screen for this
     * package; onActivityResult resumes or clears the request when the screen closes.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
                                // Code 50 is the value onActivityResult checks to recognise this
                                // screen's result.
                                startActivityForResult(permissionIntent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void savePlaylist() {
        Intent playlistIntent =
                new Intent("velvomex.dubstep.music.ru.Radio53014.PlaylistManager.action.SAVE", null, this, Radio53014_PlaylistManager.class);
        playlistIntent.putExtra(ARG_FILENAME, "Radio53014_playlist.json");
        // The list itself goes through the manager's static holder, not the intent; only the file
        // name travels as an extra.
        Radio53014_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void loadPlaylist(long maxAge) {
        Intent playlistIntent =
                new Intent("velvomex.dubstep.music.ru.Radio53014.PlaylistManager.action.LOAD", null, this, Radio53014_PlaylistManager.class);
        playlistIntent.putExtra(ARG_FILENAME, "Radio53014_playlist.json");
        // The manager compares the saved file's age with this limit in milliseconds, for example
        // 86,400,000 for one day.
        playlistIntent.putExtra(ARG_MAX_AGE_MILLISECS, maxAge);
        startService(playlistIntent);
    }

    private void expandPlaylist() {
        // Uses the application context; the reply still arrives as a PLAYLIST_EXPANDED or ERROR
        // broadcast.
        Intent playlistIntent =
                new Intent("velvomex.dubstep.music.ru.Radio53014.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Radio53014_PlaylistManager.class);
        // The seeded list carries only name, source, modes and owner; the manager fills the tracks
        // from the four resource array ids sent below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio53014/radio_playlist_327778_271569_53014";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();
        Radio53014_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra(ARG_FILES_RES_ID, R.array.Radio53014_track_files);
        playlistIntent.putExtra(ARG_TITLES_RES_ID, R.array.Radio53014_track_titles);
        playlistIntent.putExtra(ARG_DESCRIPTIONS_RES_ID, R.array.Radio53014_track_descriptions);
        playlistIntent.putExtra(ARG_TRACK_TYPES_RES_ID, R.array.Radio53014_track_types);
        playlistIntent.putExtra(ARG_FILENAME, "Radio53014_playlist.json");
        // Asks the manager to write the expanded list to the same file that loadPlaylist reads.
        playlistIntent.putExtra(ARG_SAVE_AFTER_EXPANDING, true);
        startService(playlistIntent);
        // The spinner keeps turning until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or onStop
        // runs.
        startRefreshAnimation();
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, for example with an empty list,
            // is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current index are stored only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes to disk synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int index) {
        PlaylistAdapter adapter;
        if (playlist != null) {
            // The playlist cursor moves even when playback can't start, so the rows still show the
            // choice.
            playlist.setCurrentIndex(index);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing plays unless the adapter has an item at this index and the service is connected.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service gets this list and plays this index, with its own autoplay turned off.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing titleView makes the next updatePlaybackUi call show the new track's title.
            titleView = null;
            // If the service is not bound, it binds with the play intent and the connection
            // callback redraws the UI; otherwise the UI is redrawn now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Can be called from a fetch callback. It clears the task and the pending item at once, then
     * on the handler's thread swaps the progress dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {

        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(GETTING_INFO_DIALOG);
                    setTrackInfo(item, stats);
                    // The scroll is reset so new info opens at the top; saved offsets matter only
                    // after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog shows. Stats are used only when they are not the empty
     * placeholder.
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String separator = System.getProperty("line.separator");
        if (stats != null && stats != ListenerStats.empty()) {
            String name = stats.getSongTitle();
            // With a current song name, the title reads the track title, a blank line, then the
            // song. For example, "Radio X" and "Song A" give "Radio X", separator, separator,
            // "Song A".
            trackInfoTitle = name.length() > 0 ? item.title + separator + separator + name : item.title;
            // A status of 0 reads offline; any other value reads online.
            String status = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
            String current = getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + separator;
            String peak = getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) + separator;
            String max = getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) + separator;
            String rate = getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
            // Five lines, each ending with the system line separator except the bitrate line. For
            // example, 5 current and 3 unique listeners fill the current-listeners line.
            trackInfoShoutcast = status + current + peak + max + rate;
        }
        else {
            // Without stats the title is the item's own, and the statistics section is hidden
            // because its text is empty.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are the file's tags that its tag reader put on the item; a stream
        // has none, so those sections stay hidden.
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoDescription = item.description;
    }

    /**
     * Takes the shuffle mode from the playlist first, then from the connected service, and falls
     * back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // Both the activity's list and the service's list get the mode, since after a reload they
        // may be different objects.
        Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
        }

        // Remember the mode
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by name under "PLAYLIST_MODE" in the shared playback prefs
                // file.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat goes to the service through its setter and to the local list as a field, then is
        // stored under "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Remember the mode
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One prefs file holds the shuffle and repeat modes written by this activity.
     */
    private SharedPreferences getPlaybackPrefs() {
        return getSharedPreferences("velvomex.dubstep.music.ru.AudioActivity", MODE_PRIVATE);
    }

    private void startRefreshAnimation() {
        boolean spinning;
        // With the menu item present, its action view is expanded at once. Otherwise
        // refreshSpinning is set, so onCreateOptionsMenu starts the spinner when it creates the
        // item.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spinning = false;
        }
        else {
            // Start once the menu item exists
            spinning = true;
        }
        refreshSpinning = spinning;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a spin requested earlier won't start later.
        refreshSpinning = false;
    }

    // Brings the cache states of the playlist items in line with files and playback
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads while it runs.
         */
        Radio53014 activity;

        /**
         * Runs off the main thread and returns whether any cache state changed. The loop stops
         * early when the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // The network checks are read once per run and used for every item.
                boolean onWifi = NetworkState.isWifi();
                boolean downloadsAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The list counts as active only when the service's list matches it; only then
                    // can an item be the current track.
                    boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A flagged item loses its flag when its file is gone or the
                                // device is not on Wi-Fi. A DOWNLOADED item is flagged if its file
                                // exists, and otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(onWifi && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state used here comes from the cacheItem read at the start
                                // of this pass.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued download starts only when downloads are allowed and the
                                // item is a file that can be downloaded, not a live stream.
                                if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!active || !isCurrent)) {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the service's current track is set to STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track on the active list is marked STREAMING or PLAYING
                            // while the service plays, and PAUSED while paused.
                            if (active && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        // A stopped current track keeps its status, and this pass
                                        // does not count it as a change.
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no audio service connected, only the cached flags and DOWNLOADED states
                    // are reconciled; playback states are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (onWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Handed to onPostExecute, which casts it back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn on the main thread only if the task was not cancelled and something
            // changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
