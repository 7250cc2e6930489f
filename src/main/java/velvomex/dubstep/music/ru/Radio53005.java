/*
 * Hosts a radio playlist screen: a RecyclerView of tracks with play, pause and stop controls that
 * drive a bound AudioService, and context menus for track info, sharing, downloads and setting a
 * track as a system sound. onCreate either builds the playlist from resource arrays or asks
 * Radio53005_PlaylistManager to load it, and the result arrives later through
 * PlaylistManagerReceiver. onStart binds the audio service and registers three local broadcast
 * receivers, and onStop saves, unbinds and unregisters them again. When the service connects,
 * playlist, autoplay request and UI are reconciled, and from then on AudioServiceReceiver keeps
 * buttons, title and time in step with playback. Track info is fetched by background tasks while a
 * loading dialog is shown, and sound setting passes through write-settings and storage permission
 * steps before SetRingtoneService is started.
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
import android.support.v4.view.MenuItemCompat;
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
 * Main activity for the music player display.
 */
public class Radio53005 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * One helper is shared by every instance; isParentReachable asks it about reachability with
     * the string "material".
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    // Permission request codes
    private static final int RINGTONE_REQUEST_CODE = 1;
    /**
     * These codes serve twice: as the requestCode given to ActivityCompat.requestPermissions, so
     * onRequestPermissionsResult knows which sound type to set, and as the selector switched on in
     * checkStoragePermissionAndSetSound.
     */
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Request code for startActivityForResult on the system write-settings screen;
     * onActivityResult matches it to resume the stored sound request.
     */
    private static final int WRITE_SETTINGS_PERMISSION = 50;

    // Context menu group ids
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    /**
     * In every context menu item the group id picks the action and the item id carries the
     * playlist row, so onContextItemSelected can act without any other state.
     */
    private static final int NOTIFICATION_SOUND_MENU_GROUP_ID = 2;
    private static final int ALARM_SOUND_MENU_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_MENU_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
    private static final int TOGGLE_PLAY_GROUP_ID = 14;
    private static final int PLAY_MENU_GROUP_ID = 15;
    private static final int PAUSE_MENU_GROUP_ID = 16;
    private static final int STOP_MENU_GROUP_ID = 17;
    private static final int REDOWNLOAD_MENU_GROUP_ID = 18;
    private static final int DELETE_MENU_GROUP_ID = 19;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * DIALOG_LOADING is shown first and its onPrepareDialog starts the info fetch; when the fetch
     * reports back, showTrackInfo removes it and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_LOADING = 3;

    // Saved instance state keys
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Written in onSaveInstanceState and read back in onCreate; START_PROGRESS_WHEN_ACTION_READY
     * carries refreshSpinning, NEED_REFRESH_ACTION carries refreshPending, and
     * KEY_GETTING_TRACK_INFO carries the item whose info was still being fetched.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    // Playlist manager broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "velvomex.dubstep.music.ru.Radio53005.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * The five playlist actions are registered together in onStart through LocalBroadcastManager
     * and dispatched by PlaylistManagerReceiver.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "velvomex.dubstep.music.ru.Radio53005.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "velvomex.dubstep.music.ru.Radio53005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "velvomex.dubstep.music.ru.Radio53005.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "velvomex.dubstep.music.ru.Radio53005.PlaylistManager.broadcast.ERROR";
    /**
     * One file name is used by load, save and expand requests and by the playlist load intent
     * attached to download-and-play, so all of them address the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio53005_playlist.json";

    /**
     * Assigned in onCreate; playTrack, onClick and the receivers read it without a null check, so
     * they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;

    /**
     * Used both to restore the saved "listIndex" scroll position and to find the first fully
     * visible row when saving it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet resolved; onCreate fills it from ColorNames.
     */
    int accentColor = -1;

    /**
     * A sound request waiting on the write-settings screen or the storage permission dialog; -1 in
     * either field means nothing is pending, and every exit path resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    // Playback variables
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Kept and reused by showToast, so quick repeated mode changes replace the visible text
     * instead of queueing new toasts.
     */
    private Toast toast = null;

    // Track info
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position, so both do nothing until the dialog has been created.
     */
    private View trackInfoView;
    /**
     * The five text fields below are filled by setTrackInfo or restored from the bundle; an empty
     * or null value hides the matching heading, line and text in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only between choosing Track info and the result reaching showTrackInfo or a cancel;
     * saved in the bundle so a loading dialog restored with the activity has an item to fetch
     * again.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch; cancelled when the loading dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares stream URLs against this; a live stream whose URL equals it skips the
     * remote fetch and shows info without listener stats.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; OK and cancel clear it, onPrepareDialog fills the views
     * only when it is set, and onCreate loads the playlist with a zero max age when it was set.
     */
    boolean showingTrackInfo;

    // Colors of the player controls
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Last swatch colour from onToolbarSwatchReady, used as the music controls' background.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; saved across recreation and compared with the no_track
     * string to tell whether a real title is on screen.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; null until the first connection, so each
     * use checks it first.
     */
    private AudioService audioService;

    /**
     * serviceBound becomes true on connection and serviceBindRequested when bindService is called;
     * onStart binds only when both are false and onStop clears both after unbinding, which keeps
     * the activity to one binding at a time.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Ringtone, notification and alarm entries start disabled and sharing enabled;
     * populateContextMenu and onContextItemSelected both check these flags.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareButtonShown = true;
    /**
     * Flipped on each blinker tick; the tick applies the current value and then inverts it, so the
     * time view alternates between visible and invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheBinding pendingLoader;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created with the activity, so Runnables posted to it run on that thread; task callbacks use
     * it to remove and show dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Forced to false in onCreate; onServiceConnected and refreshPlaylistAdapter each clear it
     * once they have acted on it.
     */
    private boolean autoPlayOnStart;

    // The current screen rotation
    private int displayRotation = -1;

    // Track to play once the playlist and the service are ready
    private int autoPlayTrack = -1;

    /**
     * Set when a configuration instance is retained and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it switches
     * loading, saving and onRestart reloads to Radio53005_PlaylistManager instead of building from
     * resources.
     */
    private boolean playlistExpandable;

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
     * null therefore means not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * refreshPending keeps the refresh item in the options menu, and refreshSpinning marks an
     * animation that must start once refreshItem exists.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean refreshPending;
    /**
     * These views are looked up lazily; onStop nulls seekBar and trackTitleView so they are found
     * again, and a null trackTitleView makes updatePlaybackUi rewrite the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    //
    // Implement service connection and binder
    //

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service hands back its instance through the reference held in ServiceBinder;
            // get() may yield null, which is why the steps below check audioService again.
            audioService = ((AudioService) ((ServiceBinder) service).reference.get());
            serviceBound = true;

            // Returns early unless the service is already playing this playlist, so a connection
            // to a service busy with another list leaves the controls alone.
            updatePlaybackUi();

            // If this playlist is paused start the blinker
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If playlist data was already loaded synchronize its playback state.
            if (playlist != null && audioService != null) {
                // An empty service receives this playlist; a service holding the same list keeps
                // its own object, which becomes ours so current index and state come from the
                // service; a different list in the service is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Autoplay runs only when the playlist existed before the connection; when it
                // arrives later, refreshPlaylistAdapter performs the same check. A specific
                // AutoPlayTrack wins over autoPlayOnStart, and both are consumed here.
                if (autoPlayTrack >= 0) {
                    // AutoPlay provided a specific track.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // Autoplay the first item
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    //
    // Implement audio cache service connection
    //

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The shared cache file is selected first, and only then is the service told to merge
            // and delete this activity's own cache file.
            audioCacheService = ((AudioCacheService) ((ServiceBinder) service).reference.get());
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio53005_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Disconnection drops pendingLoader along with the bound flag.
            pendingLoader = null;
        }
    };

    // Toggles the visibility of the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing while the time view has not been looked up; stopBlinking forces it back
            // to VISIBLE when blinking ends.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run shows the current position and reposts itself after 1000 ms only while the
            // service is playing, so pausing or stopping ends the loop without an explicit cancel.
            // A position of -1 is shown as "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    //
    // Implement AudioCacheServiceReceiver
    //

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio53005_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getAnalyticsEventName() {
        // Yields "radio_event" for the "Radio" type name.
        return "Radio".toLowerCase() + "_event";
    }

    //
    // Implement ItemClickListener for RecyclerView
    //

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Only valid rows get a menu; the header is the track title when an item exists, otherwise
        // a fixed string, and the Track info entry is added only for a real item.
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_MENU_GROUP_ID, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony voice capability, which setAsSound checks
        // again before starting the service.
        if (ringtoneMenuEnabled && isVoiceCapable()) {
            menu.add(RINGTONE_MENU_GROUP_ID, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(NOTIFICATION_SOUND_MENU_GROUP_ID, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(ALARM_SOUND_MENU_GROUP_ID, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(SHARE_MENU_GROUP_ID, position, 0,
                    R.string.audio_context_menu_share);
        }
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored; canWriteSettings is asked directly because the system screen
        // reports the choice through the setting itself. On success the stored request continues
        // to the storage check, otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    checkStoragePermissionAndSetSound(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service every time, so the button switches a
                // service busy with another list over to this one. The index is the playlist's
                // current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, previous goes to the service; otherwise only the
            // local selection moves and the list is redrawn, and no playback starts.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SHUFFLE and SEQUENTIAL based on the mode getPlaylistMode reports,
            // which prefers the saved preference.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or repeat mode
            // counts as OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 means the item did not come from a playlist row, so it goes to the
        // superclass; otherwise the id is the row position.
        if (item.getItemId() == -1) return super.onContextItemSelected(item);
        Intent audioIntent = null;
        int position = item.getItemId();
        switch (item.getGroupId()) {
            case TRACK_INFO_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Show the 'getting info' dialog; the task starts in onPrepareDialog
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_LOADING);
                    }
                }
                return true;
            // When writing system settings is not yet allowed, the request is parked in the
            // permission fields and resumed from onActivityResult. A disabled group breaks out and
            // still returns true at the end.
            case RINGTONE_MENU_GROUP_ID:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSetSound(RINGTONE_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
                    }
                    return true;
                }
                break;
            case NOTIFICATION_SOUND_MENU_GROUP_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSetSound(NOTIFICATION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
                    }
                    return true;
                }
                break;
            case ALARM_SOUND_MENU_GROUP_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSetSound(ALARM_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
                    }
                    return true;
                }
                break;
            case SHARE_MENU_GROUP_ID:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // An empty text happens when the item has neither title nor URL; the
                            // fallback formats listening_to with the name ColorNames returns for
                            // accentColor.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                String myName = ColorNames.getName(this, accentColor);
                                text = getString(R.string.listening_to, myName);
                            }
                            audioIntent = new Intent(Intent.ACTION_SEND);
                            audioIntent.setType("text/plain");
                            audioIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (audioIntent != null) {
                        startActivity(audioIntent);
                        return true;
                    }
                }
                break;
            case DOWNLOAD_AND_PLAY_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent.getService call gets its own code from
                        // RequestCodes.next(); with flags 0 a matching earlier PendingIntent would
                        // be reused with its old extras, so fresh codes keep this row's index,
                        // title and playlist id.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("velvomex.dubstep.music.ru.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", position);
                        playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio53005_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("velvomex.dubstep.music.ru.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent that asks the playlist manager
                        // to load the saved playlist file, and the play intent itself becomes the
                        // autoplay intent of the download.
                        Intent loadIntent = Radio53005_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent
                        // as an extra.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                        } else {
                            audioIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            audioIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                            audioIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", true);
                            audioIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                            startService(audioIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case DOWNLOAD_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams and items that are not downloadable fall through, so the menu
                    // does nothing for them.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            audioIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            audioIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                            audioIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false);
                            startService(audioIntent);
                        }
                        return true;
                    }
                }
                break;
            case CANCEL_DOWNLOAD_MENU_GROUP_ID:
                // Cancelling needs the bound cache service; without it the case breaks out with no
                // intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case TOGGLE_PLAY_GROUP_ID:
            // Toggle and play share one path: playTrack starts the row even if it is already
            // playing.
            case PLAY_MENU_GROUP_ID:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case PAUSE_MENU_GROUP_ID:
                // Pause and stop act only when the chosen row is the current row of the playlist
                // the service is playing; for any other row nothing is sent.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case STOP_MENU_GROUP_ID:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case REDOWNLOAD_MENU_GROUP_ID:
                // Redownload resets the item's download progress to 0. When the row is the track
                // now playing, the service first drops it with stopPlayback.
                if (audioService != null && playlist != null) {
                    // When the cache service is unbound and the row is not the current track,
                    // nothing changes and no redraw happens.
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getItem(position).uri, 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.getItem(position).uri, 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case DELETE_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deleting uses the bound cache service when available and otherwise sends
                        // a DELETE intent carrying the item's URL.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            audioIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            audioIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                            startService(audioIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Handled cases and cases that break out both end here, so every known group reports the
        // item as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio53005_activity_title);

        // Hook up button presses of the control elements
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View stubbedView = stub.inflate();
            if (stubbedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons may be absent from the inflated layout, so each listener is attached only to
        // a button that was found.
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

        // Get the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView, which lets it skip relayout of its own
        // bounds.
        recyclerView.setHasFixedSize(true);

        // Specify the layout manager to be a LinearLayout
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorNames.defaultColor(this);
        }

        // Restore variables from savedInstanceState
        boolean keepTrackInfo;
        if (savedInstanceState != null) {
            keepTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = keepTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                keepTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // A restored title is put back on screen straight away instead of waiting for the
            // service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshPending = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            keepTrackInfo = false;
        }

        // Check the intent used to create this activity
        Intent audioIntent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreation after rotation does not start the
        // track again.
        if (audioIntent != null && savedInstanceState == null) {
            autoPlayTrack = audioIntent.getIntExtra("AutoPlayTrack", -1);
            audioIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = false;

        // If the manager is already loading, a fresh start recomputes expandability and uses the
        // same answer for refreshPending; a running expansion restarts the spinner, deferred until
        // the menu exists.
        if (Radio53005_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = refreshPending = Playlist.isExpandable(this,
                        R.array.Radio53005_track_types, R.array.Radio53005_track_files);
            }
            if (Radio53005_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio53005_track_types, R.array.Radio53005_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // With no info dialog involved the max age is 1000*60*60*24 = 86,400,000 ms, one
                // day; otherwise 0 is passed.
                long maxAgeMillisecs = !showingTrackInfo && !keepTrackInfo ? 1000 * 60 * 60 * 24 : 0;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays;
                // its id is the activity class name, the same id expandPlaylist gives the
                // manager's playlist.
                Playlist.PlaylistExpander playlistBuilder =
                        new Playlist.PlaylistExpander(this);
                playlistBuilder.name = "Radio53005/radio_playlist_327778_271569_53005";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Radio53005_track_files,
                        R.array.Radio53005_track_titles,
                        R.array.Radio53005_track_descriptions,
                        R.array.Radio53005_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch colour yet, so applyToolbarTheme falls back to the toolbar theme's
        // text colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Created once and reused by showDialog; the view is kept in trackInfoView so
            // onPrepareDialog can refill it for each track. Both OK and cancel clear
            // showingTrackInfo so a later recreation does not reopen it.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            }
            case DIALOG_LOADING: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next showDialog builds
                // a fresh one; with no task running nothing is cleared.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_LOADING);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the toolbar when shown and removed from the menu
        // otherwise.
        if (shareButtonShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeping refresh records refreshItem, so a deferred spin can start now; removing it nulls
        // refreshItem and later animation calls only set the flag.
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container used in onCreate.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled before the activity goes away, and the service reference is
        // dropped so later callbacks find no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion, so refreshPlaylistAdapter can
                // restore it when the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // A started service provides the text, skipped when it equals the no_track string,
                // and a downloadable item's URL is appended after a space; for title "Song" and
                // URL u that is listening_to("Song") plus " u". Without playback the selected row
                // is used instead.
                if (audioService != null && audioService.hasTrack()) {
                    // Playback is started, create now playing text
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Playback not started, but a track is selected from the playlist
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    String myName = ColorNames.getName(this, accentColor);
                    text = getString(R.string.listening_to, myName);
                }
                Intent audioIntent = new Intent(Intent.ACTION_SEND);
                audioIntent.setType("text/plain");
                audioIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(audioIntent);
                handled = true;
                break;
            // Shuffle items leave handled false, so after changing the mode they are also passed
            // to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; otherwise the
                // superclass gets them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        // Unhandled items return whatever the superclass decides.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing stores scroll position, player state and current track, so they persist even if
        // the process is later ended.
        savePlaylistPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the five sections is shown when its text is non-empty and hidden with
                // its heading and divider otherwise; a missing title is replaced by
                // track_has_no_title.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            String title = "";
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title = trackInfoTitle;
                            } else {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleView.setText(title);
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            // Show artist info
                            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Hide artist info
                            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                            if (artistLine != null) artistLine.setVisibility(View.GONE);
                            if (artistText != null) artistText.setVisibility(View.GONE);
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            // Show album info
                            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Hide album info
                            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                            if (albumLine != null) albumLine.setVisibility(View.GONE);
                            if (albumText != null) albumText.setVisibility(View.GONE);
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            // Show year info
                            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Hide year info
                            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                            if (yearLine != null) yearLine.setVisibility(View.GONE);
                            if (yearText != null) yearText.setVisibility(View.GONE);
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            // Show shoutcast info
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Hide shoutcast info
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            // Show description info
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll is posted because the dialog has not been laid out
                                // yet, and scrolling before layout would have nothing to move.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Restore previous scroll position
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Hide description info
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_LOADING:
                if (trackInfoItem != null) {
                    // Live streams fetch remote listener info unless their URL equals lastBadHtml,
                    // in which case info is shown at once with ListenerStats.empty(). The break
                    // keeps streams out of the file-based tasks below.
                    if (trackInfoItem.type.isLiveStream()) {
                        // Stream track info is handled differently than that of cached items
                        if (isNewHtml(trackInfoItem.uri)) {
                            // New URL, fetch track info
                            RemoteInfoTask2.DownloadListener streamListener = new Radio53005$15(this, trackInfoItem);
                            RemoteInfoTask2 streamTask = new RemoteInfoTask2(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackInfoItem.uri});
                        } else {
                            // URL is the same, show the track info without listener stats
                            showTrackInfo(trackInfoItem, ListenerStats.empty());
                        }
                        break;
                    }
                    TrackInfoListener listener = new Radio53005$16(this, trackInfoItem);
                    // Assets are read through a file descriptor opened on the main thread; other
                    // items are fetched by URL in RemoteInfoTask.
                    if (trackInfoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = trackInfoItem.uri;
                            String prefix = playlist != null ? playlist.folder : null;
                            // With folder "music" and URI "a.mp3" the asset path becomes
                            // "music/a.mp3"; a null or empty folder leaves the URI unchanged.
                            if (prefix != null && !"".equals(prefix)) {
                                fileName = prefix + "/" + fileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Removal is posted so it runs after the current showDialog call has
                            // finished preparing the dialog.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_LOADING);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackInfoItem.uri});
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_LOADING);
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only a grant on the first result continues with the stored row; whatever the outcome,
        // including an unknown code passed to the superclass, the pending request is cleared.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded: EXPANDED status requests a fresh expansion, and
        // SAVED reloads with a one-day (86,400,000 ms) max age.
        if (playlistExpandable) {
            // Reload the playlist if the background task may have updated it
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio53005_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Updated playlist ready
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload only if more than one day old
                loadPlaylist(1000 * 60 * 60 * 24);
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
    public Object onRetainCustomNonConfigurationInstance () {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fetch item is written only while a fetch is pending, so a restore finds null
        // otherwise.
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is written only while the dialog is showing; otherwise the key is
        // absent and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshPending);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the service, start it if not running
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent i = new Intent("velvomex.dubstep.music.ru.audio.action.START", null, this, AudioService.class);
            i.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
            bindService(i, playbackConnection, BIND_AUTO_CREATE);
        }

        // Register to receive audio service broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register to receive ringtone broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register to receive playlist broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the UI according to current state
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio53005_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel the cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Stop listening
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        stopBlinking();

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister from receiving playlist broadcasts
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views cached in these fields are dropped so the next start looks them up again, which
        // also makes updatePlaybackUi restore the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int headlineTextColor) {
        // -1 means no swatch colour; the controls background changes only for a real colour, and
        // the theme is applied in both cases.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
            if (mc!= null) {
                mc.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(headlineTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyToolbarTheme(int headlineTextColor) {
        // Without a headline colour the toolbar theme's text colour is used; if the theme
        // attribute cannot be resolved (0), textColor keeps its previous value.
        if (headlineTextColor == -1) {
            // No swatch color yet, fall back to the toolbar theme's text color
            int themeAttr = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                headlineTextColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, themeAttr));
                textColor = headlineTextColor;
            }
        } else {
            textColor = headlineTextColor;
        }
        tintColor = textColor;
        // tintColor starts equal to textColor and is replaced by the theme's tint colour when the
        // attribute resolves.
        int themeAttr = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            tintColor = ThemeAttrs.getTintColor(ThemeAttrs.resolveTheme(this, themeAttr), textColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(textColor);
        }
        // The local lookup shadows the currentTimeView field, so applying colours does not cache
        // the view.
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs over every playlist row in the background, matching the cache service's records with
     * files on disk and with the player's state; the Boolean result says whether any record
     * changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services the task reads and writes.
         */
        Radio53005 owner;

        @Override
        protected Object doInBackground(Object[] inParams) {
            Playlist currentPlaylist = owner.playlist;
            boolean anyAction = false;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                boolean currentWifiState = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // When another playlist is playing, AudioItem.empty() stands as the current
                    // item so no row is treated as current.
                    boolean isPlayingPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    anyAction = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // First make sure the cache item matches the file system
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                // A cached flag survives only on Wi-Fi with its file present; on a
                                // non-Wi-Fi network or with a missing file it is cleared.
                                if (cacheItem.cached) {
                                    if (!(currentWifiState && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        anyAction = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (currentWifiState && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        // Clear the downloaded state
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    anyAction = true;
                                }

                                // On an unmetered network, a QUEUED remote, non-live item is handed
                                // to download again; that alone does not count as a change. A
                                // PLAYING or STREAMING state left on a row that is not the current
                                // track becomes STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Restart the queued download
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrentItem)) {
                                    // Set cache item state to stopped
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    anyAction = true;
                                }
                            }

                            // Then synchronize with the state of the audio player
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                anyAction = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, with the same Wi-Fi and
                    // file rules as above.
                    int trackCount = owner.playlist.size();
                    anyAction = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (currentWifiState && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (currentWifiState && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                anyAction = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return new Boolean(anyAction);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task or one with no changes leaves the list as it is.
            boolean anyAction = ((Boolean) result).booleanValue();
            if (!isCancelled() && anyAction && owner.recyclerView != null) {
                // Notify the adapter that changes are ready
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean needToSetAudioService = false;
            // The service check compares against the old playlist before it is replaced: the
            // service is updated when it has no playlist or holds the same list. Repeat resets to
            // OFF and shuffle comes from getPlaylistMode.
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    needToSetAudioService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio53005_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Refreshing the adapter also restores the scroll position and may start a
                    // pending autoplay, so it must come after playlist is replaced.
                    refreshPlaylistAdapter();

                    // Save the updated playlist
                    savePlaylist();

                    if (needToSetAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // If this playlist is paused start the blinker
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A playlist that could not be loaded from its file is built again by expansion.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    needToSetAudioService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio53005_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (needToSetAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusString = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name it does
                    // not know. Only ERROR_EXPANDING changes the UI, by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("velvomex.dubstep.music.ru.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist, so another
            // screen's playback never changes these controls.
            if (!isPlayingThisPlaylist()) {
                // Ignore broadcasts while another playlist is playing
                return;
            }
            if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
                intent.getIntExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; a missing or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // Track is preparing, such as buffering streams. getNowPlayingText() will show that.
                        if (audioService != null) {
                            String message = audioService.getNowPlayingText();
                            setTrackTitle(message);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets progress and clears a real title, leaving the no_track
                        // text in place.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so per-row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0.
                int position = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                    String formattedTime = TimeFormatter.format(position);
                    setCurrentTimeText(formattedTime);
                } else {
                    String formattedTime = TimeFormatter.format(position);
                    setCurrentTimeText(formattedTime);
                }
            } else if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped with a real title on screen,
                // incoming text is blanked instead.
                if (nowPlayingText == null  || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    boolean trackTitleSet = statusText != null && !statusText.equals(getString(R.string.no_track));
                    if (state == AudioService.PlaybackState.Stopped && trackTitleSet) {
                        // A now-playing text arriving while stopped with a title shown is blanked
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("velvomex.dubstep.music.ru.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; an error without a message changes nothing.
                String message = intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager service receives the shared file name and a max age; the answer comes back
        // as a LOADED or NOT_LOADED broadcast.
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53005.PlaylistManager.action.LOAD", null, this, Radio53005_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53005.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio53005_PlaylistManager.class);
        // The manager's current playlist is seeded with an empty playlist carrying name, id and
        // modes, and the four resource array ids tell it what to expand; the result comes back as
        // EXPANDED.
        Playlist.PlaylistExpander playlistBuilder =
                new Playlist.PlaylistExpander(this);
        playlistBuilder.name = "Radio53005/radio_playlist_327778_271569_53005";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio53005_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53005_track_files);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53005_track_titles);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53005_track_descriptions);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53005_track_types);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts now or, if the menu has no refresh item yet, once onCreateOptionsMenu
        // runs.
        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        // The adapter is created once and later given the new playlist, so the RecyclerView keeps
        // one adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio53005));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // A missing "listIndex" scrolls to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start a pending autoplay once both the playlist and the service are available
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // AutoPlay provided a specific track.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so autoplay runs when the service is stopped, or when
                // it is paused on a different playlist; a paused track of this same list is left
                // paused. The requested track is consumed either way.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            // Once playlist and service are both present, autoPlayOnStart is consumed whether or
            // not playback started.
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("velvomex.dubstep.music.ru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE preference wins, then the playlist's mode, then the service's, and
     * SEQUENTIAL when none exist; a stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences settings = getPlayerPreferences();
        String savedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null
                ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode != null) return shuffleMode;
        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaylistPosition() {
        if (layoutManager == null) return;
        int firstCompletelyVisiblePos =
                layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, so 0 is stored.
        if (firstCompletelyVisiblePos == -1) {
            firstCompletelyVisiblePos = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstCompletelyVisiblePos);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Task and item are cleared at once so a later save or cancel sees no fetch running; the
        // dialog swap is posted onto the handler's thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String info;
        // Compared with ListenerStats.empty() by identity, so only real stats add listener lines.
        if (stats != null && stats != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                // Title "Radio" with song title "Tune" becomes "Radio", two line separators, then
                // "Tune"; an empty song title leaves only "Radio".
                trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status selects the online text; the info block then lists current and
            // unique listeners, peak, maximum and bitrate, one per line.
            String statusLine = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            info = statusLine + separator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                    + separator + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                    + separator + getString(R.string.metadata_max_listeners, stats.maxListeners)
                    + separator + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        // Artist, album and year are set empty so their sections hide; the description comes from
        // the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that switches on which button was pressed.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void checkStoragePermissionAndSetSound(int requestCode, int trackIndex) {
        // The request is stored before checking, because the permission result arrives later in
        // onRequestPermissionsResult.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage permission granted the sound is set at once and the pending request is
        // cleared.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            int ringTonetActionType;
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    ringTonetActionType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(trackIndex, ringTonetActionType);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    ringTonetActionType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(trackIndex, ringTonetActionType);
                    break;
                case ALARM_REQUEST_CODE:
                    ringTonetActionType = RingtoneManager.TYPE_ALARM;
                    setAsSound(trackIndex, ringTonetActionType);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        } else {
            // When a rationale should be shown, the dialog asks first; declining or cancelling
            // clears the pending request, and accepting asks for permission with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio53005.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is bound and holds a playlist isSameAs ours.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) apps could write system settings without asking, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isVoiceCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as voice capable; only PHONE_TYPE_NONE reports a
        // device without voice.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isNewHtml(String url) {
        // A null URL is never new, so it also never starts a remote fetch here.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFilePresent(String fileName) {
        // Needs a bound cache service and a non-empty name; the path comes from the cache service.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service without a playlist takes the new one as is. A service holding a different
        // list, by isSameAs, is left untouched and nothing is set.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it points at the item the service is
                    // playing; otherwise the new list is searched for that item, then for its URL,
                    // and an index that is still invalid is not applied.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Search by URL instead
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist before handing it
                // over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The request is stored before the dialog so onActivityResult can resume it after the
        // settings screen.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                                Intent i = new Intent(action);
                                // The system screen is opened for this app's own package; the
                                // outcome is read in onActivityResult under
                                // WRITE_SETTINGS_PERMISSION.
                                i.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
                                startActivityForResult(i, WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    private void startRefreshAnimation() {
        // With a menu item the spin starts now and the pending flag clears; without one the flag
        // asks onCreateOptionsMenu to start it.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            // Start once the menu item is available
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        // The flag is cleared in every case so a menu created later does not start a spin.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping waits until the time view exists, then forces it visible so the time is not
        // left hidden mid-blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up here if onStop had dropped it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    void updatePlaybackUi() {
        // Does nothing unless the service is playing this playlist.
        if (audioService == null || !isPlayingThisPlaylist()) return;

        if (audioService.hasTrack()) {
            // Restore current track title view, fetch current time from audio service.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                String formattedTime = TimeFormatter.format(position);
                setCurrentTimeText(formattedTime);
            } else {
                setCurrentTimeText("0:00");
            }
            // While playing, the progress loop is started after 1000 ms; it then keeps
            // rescheduling itself.
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setCurrentTimeText("0:00");
        }
        boolean playing;
        if (audioService.isPlaying()) {
            playing = true;
        } else {
            playing = false;
        }
        updatePlayPauseButtons(playing);
    }

    private void savePlaylist() {
        // The playlist is handed to the manager before the SAVE request starts, so the service
        // finds it waiting.
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53005.PlaylistManager.action.SAVE", null, this, Radio53005_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio53005_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying){
        boolean showPause;
        // The pause button appears only when playing and the service holds this playlist;
        // otherwise play is shown.
        if (isPlaying && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton== null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton== null) {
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
     * Both our playlist and the service's get the mode, and PLAYLIST_MODE is stored so
     * getPlaylistMode returns it first next time. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service, our playlist and the REPEAT_MODE preference all get the new mode; menu callers
     * pass null and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() == 0) return;
        // One toast is created lazily and reused for each message.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Builds the listening_to text. Title Song with album Album and artist Band gives "Song
     * (Album, Band)"; with only artist Band it gives "Song (Band)". A shareable URL is appended
     * after a space. An empty title uses the URL alone, and with neither, an empty string is
     * returned without listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // Only the year gives "Song (1999)"; album and year give "Song (Album, 1999)";
                // artist and year give "Song (Band, 1999)".
                if (showAlbum || showArtist || showYear) {
                    String details = title + " (";
                    if (showAlbum) {
                        details += album;
                        if (showArtist) details += ", " + artist;
                        if (showYear) details += ", " + year;
                    } else if (showArtist) {
                        details += artist;
                        if (showYear) details += ", " + year;
                    } else if (showYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (audioItem.isDownloadable()) {
                    // The title is non-empty at this point, so a space always separates it from
                    // the URL.
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                String streamUrl = audioItem.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // A non-empty result is wrapped in listening_to; callers treat an empty string as "nothing
        // to say" and use their own fallback.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    private void setAsSound(int index, int ringtoneType) {
        // The checks run in order: mounted storage, a playlist, a valid row, not a live stream,
        // and voice capability for ringtones. Each failure shows a toast and stops.
        String storageState = Environment.getExternalStorageState();
        if (!"mounted".equals(storageState)) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isVoiceCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // The service gets the item, the playlist folder and the ringtone type; its outcome comes
        // back through SetRingtoneReceiver broadcasts.
        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", audioItem);
        i.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(i);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void playTrack(int playlistPosition) {
        if (playlist != null) {
            // The index is set first, so even when playback cannot start, the selection has moved.
            playlist.setCurrentIndex(playlistPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
                (AudioItem) adapter.getItem(playlistPosition) :
                null;
        // Playback needs both an adapter item for the row and a bound service; otherwise the
        // method returns here.
        if (audioItem == null || audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        i.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", playlistPosition);
        startService(i);

        // Clearing the cached title view makes updatePlaybackUi write the new track's title.
        trackTitleView = null;
        // Without a connection the same PLAY intent is used for binding, and onServiceConnected
        // refreshes the UI once it arrives.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded even when the view is missing, so it is saved and restored with the
        // activity.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // The time view is looked up lazily and cached in the field the blinker also uses.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

}
