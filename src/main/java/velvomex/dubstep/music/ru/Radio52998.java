/*
 * Shows one radio playlist in a list with play, pause and stop controls, drives a bound
 * AudioService through explicit intents, and keeps the controls in step with the service through
 * local broadcasts. The playlist is either built at once from resource arrays in onCreate or, when
 * those arrays hold expandable entries, loaded, expanded and saved by Radio52998_PlaylistManager,
 * whose broadcasts reach PlaylistManagerReceiver and replace the shared playlist field. onStart
 * binds the service and registers three receivers; onStop saves the playlist and undoes both.
 * Track info uses two managed dialogs: a context-menu pick stores pendingItem and shows a progress
 * dialog, and its onPrepareDialog starts a background task that fills the trackInfo fields and
 * swaps in the info dialog. Setting a track as ringtone, notification or alarm sound records the
 * request in the pendingPermission fields, goes through the write-settings and storage permission
 * steps, then hands the item to SetRingtoneService.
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
 * The activity is its own click listener for the player buttons and the row and context-menu
 * listener for PlaylistAdapter, so rows, buttons and menus all call back into the methods below.
 */
public class Radio52998 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean DEBUG = true;

    // Activity type used to build the event name
    public static final String ACTIVITY_TITLE = "Radio";

    // ------------------------------------------------------------------------
    // Saved instance state keys
    // ------------------------------------------------------------------------

    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle key for lastBadHtml, so a value recorded by a failed stats request survives
     * recreation and the same request is still skipped afterwards.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Bundle key for refreshAnimating; restoring it lets onCreateOptionsMenu restart the refresh
     * animation once the refresh item exists again.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY =
                                                    "StartProgressWhenActionReady";
    /**
     * Bundle keys for the refresh-action flag, the expandable flag and the title text, all read
     * back in onCreate when a saved state is present.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Bundle keys for the track info dialog fields, so a dialog that was open during recreation is
     * shown again with the same text and description scroll.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    // ------------------------------------------------------------------------
    // Intent extras
    // ------------------------------------------------------------------------

    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Intent extra names read in onCreate; AutoPlayTrack carries the index of a track to start as
     * soon as the service is bound, and is only read on a fresh start.
     */
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Same file name in every LOAD, SAVE and EXPAND intent and in the download-and-play load
     * intent, so all of them work on one stored copy of the playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio52998_playlist.json";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86400000; it is the maximum age passed with
     * the load request on a normal start and on restart.
     */
    private static final long INTERVAL_DAY = 86400000L;
    /**
     * Written to audioService.playerType and sent as the PLAYER_TYPE extra each time this activity
     * hands the service a playlist or asks it to play.
     */
    private static final int RADIO_PLAYER_TYPE = 3;

    // ------------------------------------------------------------------------
    // Dialog IDs
    // ------------------------------------------------------------------------

    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog IDs; GETTING_TRACK_INFO_DIALOG is shown while a track info task runs and is
     * then removed and replaced by TRACK_INFO_DIALOG.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // ------------------------------------------------------------------------
    // Permission request codes
    // ------------------------------------------------------------------------

    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * Request codes for the storage permission; they are also kept in pendingPermissionRequest and
     * mapped to a RingtoneManager type when the grant arrives.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Used as the startActivityForResult code for the system write-settings screen and checked in
     * onActivityResult; it differs from the storage codes above.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    // ------------------------------------------------------------------------
    // Context menu groups
    // ------------------------------------------------------------------------

    private static final int RINGTONE_MENU = 1;
    /**
     * Context menu group IDs pick the action in onContextItemSelected, while each item's ID
     * carries the track position, as populateContextMenu passes the position as the item ID.
     */
    private static final int NOTIFICATION_MENU = 2;
    private static final int ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    private static final int MUSIC_TRACK_INFO = 6;
    /**
     * Download-related groups are handled in onContextItemSelected through AudioCacheService,
     * either the bound instance or an intent that starts it.
     */
    private static final int MUSIC_TRACK_DOWNLOAD_DOWNLOAD_AND_PLAY = 11;
    private static final int MUSIC_TRACK_DOWNLOAD_DOWNLOAD = 12;
    private static final int MUSIC_TRACK_DOWNLOAD_CANCEL = 13;
    private static final int MUSIC_TRACK_PLAY = 14;
    private static final int MUSIC_TRACK_DOWNLOAD_PLAY = 15;
    private static final int MUSIC_TRACK_PAUSE = 16;
    private static final int MUSIC_TRACK_STOP = 17;
    private static final int MUSIC_TRACK_DOWNLOAD_RESET_PLAY_POSITION = 18;
    private static final int MUSIC_TRACK_DOWNLOAD_DELETE = 19;


    /**
     * The list of tracks; its adapter is the PlaylistAdapter created in refreshPlaylistView, and
     * several methods cast getAdapter() to that type.
     */
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * Created and registered with localBroadcastManager in onStart only while null, and
     * unregistered and set back to null in onStop, so each start registers each receiver once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop so a running sync does not outlive the started state.
     */
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView; saved with the state and reapplied by a
     * posted scrollTo once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Track info texts shown by onPrepareDialog; a null or empty value hides that row, and all of
     * them are saved in the Bundle so a recreated dialog shows the same data.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null while the progress dialog stands, and saved as a
     * Parcelable so onCreate can tell that a fetch was interrupted.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a string in isNewBadHtml to skip a repeated stats request; volatile, so a
     * write made on any thread is visible to the thread that later reads it.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable finds expandable entries in the track arrays; then the
     * playlist comes from the PlaylistManager, is saved in onStop and may be reloaded in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first track is played as soon as the service connects or the playlist view is
     * refreshed with a bound service; cleared once used.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * True when a refresh animation was requested before refreshMenuItem existed;
     * onCreateOptionsMenu starts it then, and the value is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the options menu keeps the refresh action; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be visible; cleared by its OK button or by
     * cancelling it, and saved so recreation shows it again.
     */
    boolean showingTrackInfo;

    /**
     * The list this activity shows and plays; it may be replaced by the service's own copy when
     * both have the same tracks, and CacheSyncTask reads it through its owner.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared in onDestroy; may be null at any UI callback, so
     * callers check it first.
     */
    private AudioService audioService;
    private boolean serviceBound = false;

    /**
     * Bound cache service used by the download, cancel and delete menu actions and by
     * CacheSyncTask; when null the actions start AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;
    private CacheBinding cacheSource;
    private boolean cacheBound;

    /**
     * True from the bindService call in onStart or playTrack until onStop, so onStart doesn't bind
     * twice and onStop unbinds even if the connection never arrived.
     */
    private boolean serviceStarting = false;

    /**
     * Gate both the context menu entries and their handlers; a disabled action neither appears nor
     * runs.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * -1 means not yet chosen; onCreate replaces it with ColorNames.defaultColor, and its name
     * fills the share text when no track text exists.
     */
    int accentColor = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and compared with the no_track string.
     */
    private String statusText;
    /**
     * Recorded permission request and track, -1 meaning none; read after the rationale dialog, the
     * write-settings screen or the permission callback, and reset to -1 once handled or refused.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Swatch from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Color filter and text color for the player controls, replaced by applyToolbarColors from the
     * text color or the toolbar theme.
     */
    private int toolbarTint = 0xdfffffff;
    private int toolbarTintActive = 0xdfffffff;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToast and reused, so a new message updates the same Toast object.
     */
    private Toast toast = null;
    /**
     * Display rotation read at creation, -1 when no display is available.
     */
    private int rotation = -1;
    /**
     * True keeps the share action always on the toolbar; false removes it from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Refresh action of the options menu, null until the menu is built with that action; the
     * refresh animation expands and collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Next visibility the blink step applies to the current time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks change
     * dialogs and fields on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the AutoPlayTrack extra, -1 for none; consumed once, either in
     * onServiceConnected or in refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    /**
     * One ParentHelper shared by all instances and used to answer isParentReachable.
     */
    private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();

    /**
     * A callback for the service
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the bind from onStart or playTrack completes; it syncs the controls,
        // reconciles our playlist with the one the service holds, and then starts any requested
        // auto play.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {

            // The binder wraps a reference to the service; the checks below still test
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;

            // Syncing first shows whatever the service already plays for this playlist before the
            // playlists are reconciled below.
            syncPlaybackUi();

            // Start blinking if this playlist is in a Paused state
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // An empty or missing service playlist counts as none, so ours is installed; for
                // example a served playlist of size 0 goes to the else branch and is replaced.
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    if (playlist.isSameAs(currentPlaylist)) {

                        // Other playlist is being served and they have the same
                        // tracks so use the served one and update the list
                        playlist = currentPlaylist;
                        // Each handover sets the radio player type and turns the service's auto
                        // play off, the same pair used wherever this activity hands over a
                        // playlist.
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {

                    // No playlist so set ours here
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }

                // If we have a track to auto play then do so
                if (autoPlayTrack >= 0) {
                    // An explicit track wins over autoPlayPending; both flags are cleared and the
                    // return skips the first-track play, so a later reconnect doesn't start
                    // playback again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    // Without a requested index, pending auto play always starts at track 0.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Only the flag is cleared; audioService keeps its last value and serviceStarting
            // stays set, so onStart does not bind again until onStop resets both.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; once connected, the service is stored for the download
     * actions and CacheSyncTask and pointed at the shared cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;

            // Set the cache file and preference file names
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Hands the service this activity's own cache file name after the shared file has been
            // chosen, so the two are combined under audio_cache.dat.
            audioCacheService.mergeAndDeleteCache("Radio52998_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag and cacheSource are cleared; audioCacheService keeps its last value.
            cacheBound = false;
            cacheSource = null;
        }
    };

    /**
     * Used to animate the current time while paused
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current time view between visible and invisible; stopBlinking forces
        // it visible again, so stopping never leaves the time hidden.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Player views looked up lazily; seekBar and trackTitleView are set to null in onStop and
     * looked up again on next use.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Used to regularly update the SeekBar progress and current playing time
     */
    private Runnable progressRunnable = new Runnable() {
        // Reads the position from the service and posts itself again every 1000 ms only while the
        // service is playing, so the loop ends on its own once playback pauses or stops.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int progress = audioService.getPosition();

                    // If we have a valid position the update the timer text
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        // A position of -1 means none; it is passed to the SeekBar as it is, while
                        // the text shows 0:00.
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    // If we are playing then set a timer to call this method
                    // again
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a SeekBar the loop reposts on the time view instead, relying on
                        // setCurrentTimeText having looked that view up just before.
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
     * bound, is ignored; any other row is played through playTrack.
     */
    @Override
    public void onTrackClicked(int position) {

        // If we have an invalid position then just return
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row; each entry uses its action as group ID and the row
     * position as item ID, which onContextItemSelected reads back as the track index.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {

        if ((playlist != null) && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            // The info entry is offered only when the row has an item; otherwise the header falls
            // back to a generic title.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MUSIC_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone according to hasPhone. Notification and
            // alarm sounds don't.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_MENU, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_MENU, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Analytics title comes from the same string resource as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Radio52998_activity_title);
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

        // Asks the shared helper whether the parent activity can be reached for this activity.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * Runs on return from the system write-settings screen; the result code is ignored and
     * canWriteSettings is checked again, so only an actual grant continues to the storage
     * permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both recorded values are needed; -1 in either means the request was cleared
                // meanwhile, and nothing is set.
                if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1)) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                // Without the write-settings grant the recorded request is dropped, so a later
                // grant for another reason cannot set an old track.
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Routes the player buttons: play, pause and stop go to the service as intents, prev and next
     * move within the service or only within the local list, and the two indicators cycle shuffle
     * and repeat.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            int buttonId = v.getId();
            if (buttonId == R.id.play) {
                // Until the service is bound, pressing play does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Plays the playlist's current index, or track 0 when there is no playlist;
                    // prev and next move that index while the service isn't on this playlist.
                    int playTrack = 0;
                    if (playlist != null) {
                        playTrack = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", playTrack);
                    startIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (buttonId == R.id.prev) {
                // When the service is serving this playlist the step is done by the service;
                // otherwise only the local index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    // The service isn't told here; the next press of play starts from the moved
                    // index through getCurrentIndex.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles
                // between the two.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // A missing playlist or mode counts as OFF, so the first press gives ONE_TRACK;
                // the cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item ID is the track index and the group ID the action; any known group that breaks out
     * returns true even if nothing could be done, and only an unknown group is passed on to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();

        // -1 is the item ID of entries not added by populateContextMenu, so they go straight to
        // the superclass.
        if (trackIndex == -1) {

            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Only stores the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog for that dialog.
            case MUSIC_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        boolean isStream = selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Write-settings access is asked first when missing; with it, the storage permission
            // step follows, and either way the request is recorded for later.
            case RINGTONE_MENU:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                    }
                    return true;
                }
                break;
            case NOTIFICATION_MENU:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                    }
                    return true;
                }
                break;
            case ALARM_MENU:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, trackIndex);
                    }
                    return true;
                }
                break;
            // The share text comes from buildNowPlayingText; an item with no title and no URI
            // gives "", which is replaced by the listening_to text built from the accent color
            // name.
            case SHARE_MENU:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {

                            String shareText = buildNowPlayingText(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ColorNames.getName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {

                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {

                        startActivity(intent);

                        // Return true as we have handled the menu item
                        return true;
                    }
                }
                break;
            // Downloads a downloadable, non-live track and starts it when done: the play request
            // is wrapped in a PendingIntent that goes to the cache service along with the
            // download.
            case MUSIC_TRACK_DOWNLOAD_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), so the
                        // system doesn't return an existing PendingIntent for an equal intent that
                        // still carries older extras.
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent playTrack = new Intent("velvomex.dubstep.music.ru.audio.action.PLAY", null,
                                this, AudioService.class);
                        playTrack.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", trackIndex);
                        playTrack.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                        if (currentPlaylist != null) {
                            playTrack.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playTrack.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio52998_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            playTrack.putExtra("velvomex.dubstep.music.ru.extra.TITLE", trackTitle);
                        }

                        // Create the load playlist intent
                        Intent load = Radio52998_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playTrack.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), load, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                requestCode, playTrack, 0);

                        // Without a PendingIntent nothing can start playback later, so the user is
                        // told and the download isn't started.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // If we have the AudioCacheService then use it to
                        // download and play
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false, true,
                                    autoPlayIntent);
                        } else {
                            // Without a bound cache service the same download and auto-play
                            // request is sent as an intent to AudioCacheService.
                            Intent serviceIntent = new Intent(
                                    "velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI",
                                    audioItem.uri);
                            serviceIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                            startService(serviceIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Plain download without auto play, through the bound cache service when present or
            // else through an intent.
            case MUSIC_TRACK_DOWNLOAD_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent serviceIntent = new Intent(
                                "velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI",
                                audioItem.uri);
                        serviceIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            case MUSIC_TRACK_DOWNLOAD_CANCEL:
                // Cancelling needs the bound cache service; without it the action does nothing but
                // still counts as handled.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both play entries play the row the same way a tap does.
            case MUSIC_TRACK_PLAY:
            case MUSIC_TRACK_DOWNLOAD_PLAY:
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MUSIC_TRACK_PAUSE:
                // Pause and stop apply only when the service holds this playlist and the row is
                // its current track; otherwise nothing is sent.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);

                    // Return true as we have handled the menu item
                    return true;
                }
                break;
            case MUSIC_TRACK_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);

                    // Return true as we have handled the menu item
                    return true;
                }
                break;
            // For the track the service is on, playback is stopped and the download progress is
            // set to 0; for any other track only the progress is reset, and only with a bound
            // cache service.
            case MUSIC_TRACK_DOWNLOAD_RESET_PLAY_POSITION:
                if ((audioService != null) && (playlist != null)) {
                    boolean needUpdate = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getItem(trackIndex).uri, 0);
                        }
                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.getItem(trackIndex).uri, 0);
                        needUpdate = true;
                    }
                    // Rows are redrawn so the reset progress shows at once.
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound cache service, or through a DELETE intent
            // when it isn't bound.
            case MUSIC_TRACK_DOWNLOAD_DELETE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                            return true;
                        }
                        Intent serviceIntent = new Intent(
                                "velvomex.dubstep.music.ru.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI",
                                selectedItem.uri);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Return true as we have handled the menu item
        return true;
    }

    /**
     * Order matters: controls and list are set up before any saved state is restored, the restored
     * flags decide how the playlist is loaded, and the toolbar colors are applied last to views
     * that now exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio52998_activity_title);

        // The stub in the main layout is replaced by the radio controls; NO_ID lets the inflated
        // root keep its own ID.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {

            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Cache references to the play, pause and stop buttons so that
        // we can set the listener
        if (playButton == null) {
            // Looked up once and cached; updatePlayControls uses the same lazy lookup.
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

        // Set up the RecyclerView
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size doesn't change with its content, so adapter updates don't trigger a
        // relayout of the RecyclerView itself.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (accentColor == -1) {
            accentColor = ColorNames.defaultColor(this);
        }

        // If we have a saved instance state then retrieve info from it
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // gettingTrackInfo becomes true when the info dialog was showing or an info fetch was
            // interrupted; either way the playlist load below gets a maximum age of 0 instead of a
            // day.
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored status text is shown at once, before the service reports anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        // Check if we have an Intent with a track to auto play
        Intent intent = getIntent();
        // Only a fresh start reads the auto-play extra, so a rotation doesn't start the same track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        // Auto play of the first track is never requested from here; only an explicit
        // AutoPlayTrack index is.
        autoPlayPending = false;

        // If the PlaylistManager hasn't got an incomplete task then deal with
        // expanding ourselves
        if (!Radio52998_PlaylistManager.isLoadingOrExpanding(this)) {

            // Determine whether we have any expandable files in the playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio52998_track_types, R.array.Radio52998_track_files);

            // Expandable arrays are loaded by the manager, and the result comes back as a
            // broadcast; plain arrays are turned into a playlist right here.
            if (playlistExpandable) {

                // Set the flag to show the refresh action
                needRefreshAction = true;

                // Load the playlist unless we are showing or getting track info
                loadPlaylistIfStale(!showingTrackInfo && !gettingTrackInfo ? INTERVAL_DAY : 0L);

            } else {

                // Use the file names to create the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Matches the name used in loadPlaylistFromResources, so both paths build
                // playlists under the same name.
                expander.name = "Radio52998/radio_playlist_327778_271569_52998";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Radio52998_track_files,
                        R.array.Radio52998_track_titles,
                        R.array.Radio52998_track_descriptions,
                        R.array.Radio52998_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the stored preference, while repeat starts OFF on every
                // build.
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();

                // Refresh the list view after creating the playlist
                refreshPlaylistView();
            }
        } else {

            // Set the flag to show the refresh action only if we don't have
            // a Bundle as this means we are starting new
            if (savedInstanceState == null) {
                // Only a fresh start computes these; with a Bundle, the restored values stay.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio52998_track_types, R.array.Radio52998_track_files);
            }

            // If we are expanding then animate the refresh action
            if (Radio52998_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the volume control stream type so that the volume keys control
        // media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the initial rotation if we can
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // A display may be missing, in which case rotation stays -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs once; the framework keeps them until removeDialog, and
     * onPrepareDialog fills or drives them on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case TRACK_INFO_DIALOG:

                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Both OK and cancel clear the flag, so
                                        // onSaveInstanceState stops saving the dialog as open.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog ends the fetch: the task is cancelled with
                // interruption allowed and the dialog is removed, so the next request builds a
                // fresh one.
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            }
                        });

                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is pinned to the toolbar or removed, and the refresh action is kept only
     * when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If we are expanding then the refresh animation couldn't be
            // started before the Menu was created so start it now
            if (refreshAnimating) {

                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {

        // After the superclass handles the delayed load, the content ad is loaded into the same
        // layout as in onCreate.
        super.onDelayedAdLoad();

        // Show the ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {

        // The running info task is cancelled and the pending item and service reference are
        // dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Options that count as handled return true; shuffle items leave handled false, so the
     * superclass also sees them after the mode has been set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Only a toast is shown for this option.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.refresh:
                // Stores the list position and playback state before asking the manager to expand
                // the playlist again.
                savePlaybackState();
                loadPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat options need a playlist to count as handled; without one they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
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
            // Share text prefers the service's now-playing text, skipping the no_track text, plus
            // the URI of a downloadable current item; for example "Song" and URI u give
            // listening_to("Song") followed by " u".
            case R.id.share: {
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if ((playingItem != null) && playingItem.isDownloadable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += playingItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to the listening_to text built from the accent color name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ColorNames.getName(this, accentColor));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(i);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        // Unhandled items go to the superclass, whose result is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {

            return true;
        }
    }

    /**
     * The list position and playlist state are stored on every pause, so refreshPlaylistView can
     * scroll back to them.
     */
    @Override
    protected void onPause() {

        super.onPause();

        // Save the current scroll position and playlist state
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs before each show: the info dialog is filled from the trackInfo fields, and the progress
     * dialog starts the fetch that will replace it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The info view is filled only while the dialog should show and after
                // onCreateDialog has inflated it.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleTextView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        titleTextView.setText((
                                (trackInfoTitle != null) &&
                                    (trackInfoTitle.length() > 0)) ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                    }

                    // Each optional row has a heading, a divider and a text; all three show when
                    // the text is non-empty and are all hidden otherwise, and album, year, stats
                    // and description below follow the same rule.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastInfoView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // Stats text is filled only by setTrackInfo with real listener stats; the
                    // file-tag path sets it to "", which hides the row.
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastInfoView != null) {
                            shoutcastInfoView.setText(trackInfoShoutcast);
                            shoutcastInfoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastInfoView != null) {
                            shoutcastInfoView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the scroll position after the text has been laid out
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting waits until the new text has been laid out; scrolling
                                // earlier would be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                break;
            // Three routes: a live stream asks for listener stats, an asset is read through a file
            // descriptor, and any other item is read remotely; without a pending item, the stored
            // fields are shown.
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // False when the URI is null or equals lastBadHtml, in which case no
                        // request is made and only the item's own info is shown.
                        if (isNewBadHtml(item.uri)) {
                            // pendingItem stays set while the request runs, so a recreation in
                            // between saves it in the Bundle.
                            pendingItem = item;
                            RemoteInfoTask2 shoutcastTask = new RemoteInfoTask2(
                                    new RemoteInfoTask2.DownloadListener() {
                                        @Override
                                        public void onStatsLoaded(ListenerStats stats) {
                                            showTrackInfo(item, stats);
                                        }

                                        @Override
                                        public void onError(String html, int code) {
                                            // A missing page or one that is no status page is not asked for again.
                                            if (code == RemoteInfoTask2.NO_PAGE || code == RemoteInfoTask2.NOT_STATS) {
                                                lastBadHtml = html;
                                            }
                                        }
                                    });
                            // Kept so cancelling the progress dialog or destroying the activity
                            // can cancel the request.
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            return;
                        }
                        // With the request skipped, empty stats make setTrackInfo use only the
                        // item's title and description.
                        showTrackInfo(item, ListenerStats.empty());
                        return;
                    }

                    pendingItem = item;
                    // Takes file tags from the task and switches dialogs on the handler; the title
                    // falls back to the item's own title, while the stats row is cleared and the
                    // description comes from the item.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // an unreadable file (null) shows the item's own title
                            final String title = info != null ? info.title : null;
                            final String album = info != null ? info.album : null;
                            final String artist = info != null ? info.artist : null;
                            final String year = info != null ? info.year : null;
                            // Task state is cleared as soon as the result arrives, so a save after
                            // this point no longer stores the item as pending.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The progress dialog is removed before the info dialog
                                        // shows, so the next fetch builds a new one.
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        trackInfoTitle = ((title != null) && (title.length() > 0))
                                                ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };

                    // Asset names get the playlist folder as a prefix when it is non-empty; for
                    // example folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetName = item.uri;
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            if ((assetFolder != null)
                                    && !"".equals(assetFolder)) {
                                assetName = assetFolder + "/" + assetName;
                            }
                            // openFd throws IOException when the asset can't be opened as a
                            // descriptor, which leads to the fallback below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            // On failure the info the item already has is shown through
                            // setTrackInfo with empty stats, instead of leaving the progress
                            // dialog up.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // Show the info we already have for the item
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        setTrackInfo(item, ListenerStats.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                        return;
                    }

                    // Any other item is read through RemoteInfoTask using its URI, with the same
                    // listener as assets.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                } else {
                    // No pending item, as when the dialog was restored after its fetch ended, so
                    // the stored fields are shown without a new fetch.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The first grant result decides; an empty array, as when the request is interrupted, sets
     * nothing, and the recorded request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The track comes from pendingPermissionTrack, recorded before the request was
                    // made.
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only expandable playlists are checked: an EXPANDED status leads to expanding again, a SAVED
     * status to a reload if older than a day, and any other status does nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        // If we are expandable then determine the state of
        // Radio52998_PlaylistManager and expand or load if needed
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus readStatus = Radio52998_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {

                loadPlaylistFromResources();
                return;
            }
            if (readStatus == PlaylistStatus.SAVED) {

                // Reload playlist if last loaded longer than a day ago
                loadPlaylistIfStale(INTERVAL_DAY);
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

        // The flag is set before the superclass supplies the retained object.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything needed to restore the two info dialogs and the refresh state; the
     * description scroll is read from the live dialog only while it shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // If we are getting track info store the pendingItem
        // and the track info dialog state
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO,
                    pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // Get the ScrollView's current scrolling position
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The scroll is read at save time so trackInfoScrollY matches what the user last
                // saw.
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY,
                        trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Set the progress settings and needRefreshAction on the Bundle
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
                refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the player service once, registers the three local receivers, and syncs the controls
     * with whatever the service already plays.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type go
            // with the bind intent.
            Intent playerIntent = new Intent("velvomex.dubstep.music.ru.audio.action.START", null, this,
                    AudioService.class);
            playerIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
            bindService(playerIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Set up the receiver
        if (audioServiceReceiver == null) {
            // Filter for the five AudioService broadcasts handled by AudioServiceReceiver; local
            // broadcasts reach only receivers in this process.
            IntentFilter intentFilter = new IntentFilter(
                    "velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
            intentFilter.addAction("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");

            // Add category for "default"
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        // Set up the receiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");

            // Add category for "default"
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }

        // Set up the PlaylistManager broadcast receiver
        if (playlistManagerReceiver == null) {
            // Filter for the PlaylistManager outcomes handled by PlaylistManagerReceiver,
            // including PLAYLIST_SAVED, which that receiver ignores.
            IntentFilter intentFilter = new IntentFilter(
                    "velvomex.dubstep.music.ru.Radio52998.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("velvomex.dubstep.music.ru.Radio52998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("velvomex.dubstep.music.ru.Radio52998.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("velvomex.dubstep.music.ru.Radio52998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("velvomex.dubstep.music.ru.Radio52998.PlaylistManager.broadcast.ERROR");

            // Add category for "default"
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, intentFilter);
            }
        }

        // Sync UI with playback
        syncPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, unbinds, and unregisters receivers so onStart can register fresh ones.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // Save the playlist unless we are saving or expanding
        if (playlistExpandable && !Radio52998_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from player service
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        stopBlinking();

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title view also makes syncPlaybackUi rewrite the title from the
        // service on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the control background unchanged; the text color goes on to
     * applyToolbarColors, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {

        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls =
                    (LinearLayout) (findViewById(R.id.music_controls));
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        // Set the appropriate layout for this activity
        setContentView(R.layout.audio_main);
    }

    /**
     * A BroadcastReceiver to receive SetRingtoneService Intents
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
     * A BroadcastReceiver to receive PlaylistManager Intents
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's outcomes: a loaded or expanded playlist replaces ours, not loaded
         * leads to an expansion, and an expansion error stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("velvomex.dubstep.music.ru.Radio52998.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the service is serving no playlist or the current one
                boolean handToService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist));
                // Every playlist from the manager starts with repeat OFF and the stored shuffle
                // mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio52998_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and state into the new list and installs
                    // it on the service when that is allowed.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Save the playlist after refreshing
                    savePlaylist();

                    // Hands the new playlist to the service when it served no playlist or the one
                    // just replaced.
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }

                    // Sync the UI before deciding whether to blink
                    syncPlaybackUi();

                    // Start blinking if this playlist is in a Paused state
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("velvomex.dubstep.music.ru.Radio52998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand the track files into a playlist
                loadPlaylistFromResources();
                return;
            }

            // Same handling as a load except that nothing is saved here, since the expand request
            // already asks for a save, and the refresh animation stops even without a playlist.
            if ("velvomex.dubstep.music.ru.Radio52998.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean handToService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio52998_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // PLAYLIST_SAVED needs no action; an error carries a PlaylistStatus name, and
            // Enum.valueOf throws IllegalArgumentException for a name that isn't one of its
            // constants.
            if (!"velvomex.dubstep.music.ru.Radio52998.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "velvomex.dubstep.music.ru.Radio52998.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra(
                        "velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error stops the refresh animation; save and load
                            // errors leave the UI as it is.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A BroadcastReceiver to receive AudioCacheService Intents
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A BroadcastReceiver to receive AudioService Intents
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service is serving this playlist; state changes
         * drive the controls and blinking, and position, text and error broadcasts update the time
         * and title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore broadcasts except when we are working with this playlist
            if (!isPlayingThisPlaylist()) {

                return;
            }

            if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent
                        .getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
                intent.getIntExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);

                // The state extra has to hold a PlaybackState constant name; Preparing and Playing
                // show pause, Stopped and Paused show play.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button and resets the time to 0:00
                        // before playback starts.
                        updatePlayControls(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();

                        updatePlayControls(false);

                        stopBlinking();

                        // Clear the track title unless it already shows no track
                        if ((statusText != null)
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:

                        // Syncing restarts the once-a-second progress loop for the now playing
                        // track.
                        syncPlaybackUi();

                        updatePlayControls(true);

                        stopBlinking();
                        break;
                    case Paused:

                        updatePlayControls(false);

                        // Paused leaves the last time shown and blinks it until another state
                        // stops the blinking.
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change so row state matches the service.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Shows the reported seek position, 0 when the extra is missing, on the SeekBar if
            // present and always in the time text.
            if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra(
                        "velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
                return;
            }

            // An empty text shows no_track; a non-empty one is blanked while the service is
            // stopped unless the title already shows no_track.
            if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent
                        .getStringExtra("velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
                return;
            }

            // Only ERROR needs work here: its message replaces the title, while TRACK_CHANGED is
            // ignored.
            if (!"velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(action)
                    && "velvomex.dubstep.music.ru.broadcast.ERROR".equals(action)) {

                String errorMessage = intent
                        .getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {

                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Used to sync the cache state of the playlist's tracks
     */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {

        /**
         * Owning activity; it has to be set before execute, as doInBackground reads the playlist
         * and both services through it.
         */
        Radio52998 owner;

        /**
         * Reconciles each cache record with its file and with the service's playback, and returns
         * true when any record changed.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {

            Playlist playlist = owner.playlist;
            boolean dirty = false;

            if ((playlist != null) && (owner.audioCacheService != null)) {
                // Network state is read once per run, so every track in the run uses the same
                // answer.
                boolean onWifi = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // Outside the served playlist a placeholder item is compared, so no track is
                    // treated as playing.
                    AudioItem playingItem = isCurrentPlaylist
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = owner.playlist.size();
                    // The loop checks isCancelled each step, so cancelling in onStop ends it
                    // early.
                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled();
                                                                           trackIndex++) {
                        AudioItem audioItem = owner.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                // A cached flag is kept only on Wi-Fi with the file present; off
                                // Wi-Fi it is cleared even when the file still exists.
                                if (cacheItem.cached) {
                                    // The cached file is gone so clear the flag
                                    if (!(onWifi && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued download is restarted only while downloads are allowed, and
                                // never for streams or tracks that can't be downloaded.
                                if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                                || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentPlaylist || !isPlayingItem)) {
                                    // Only the item the service is playing may show as playing
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // If it is the current item of the AudioService
                            // then show its state
                            if (isCurrentPlaylist && isPlayingItem) {
                                // The playing row shows STREAMING or PLAYING as the service
                                // reports, or PAUSED; any other state leaves its record as it is.
                                if (owner.audioService.isPlaying()) {
                                    owner.audioCacheService.setItemStatus(
                                            url, owner.audioService.isStreaming()
                                                      ? CacheItem.CacheState.STREAMING
                                                      : CacheItem.CacheState.PLAYING
                                    );
                                    dirty = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(
                                            url, CacheItem.CacheState.PAUSED
                                    );
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs; rows with no change
                    // continue, and every other handled record marks the run dirty.
                    int trackCount = owner.playlist.size();
                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = owner.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (onWifi && owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            // The boxed flag is handed to onPostExecute.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean dirty) {

            // If we are not cancelled and something changed then refresh the list
            if (!isCancelled() && dirty && (owner.mRecyclerView != null)) {
                // The list is redrawn only when a record changed, and only if the task wasn't
                // cancelled and the list still exists.
                RecyclerView.Adapter adapter = owner.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * This builds the share text for an item: the title, then album, artist and year in brackets,
     * then the URI for shareable links. For example, title "Song", artist "Band" and year "2001"
     * give "Song (Band, 2001)". Without a title the URI is used alone. A non-empty result goes
     * through the listening_to format; an empty one, as for a null item, is returned as "".
     */
    private String buildNowPlayingText(AudioItem item) {
        // No text to share until we have a track
        String itemPlaying = "";

        if (item != null) {
            // If we have a title then use it to start the string
            if ((item.title != null)
                    && (item.title.length() > 0)) {

                // Determine whether to show album, artist and year
                String album = item.album;
                boolean hasAlbum = (album != null)
                        && (album.length() > 0);
                String artist = item.artist;
                boolean hasArtist = (artist != null)
                        && (artist.length() > 0);
                String year = item.year;
                boolean hasYear = (year != null)
                        && (year.length() > 0);
                // Brackets list album, artist and year in that order, joined by ", "; for example
                // title "Song", album "A" and year "2001" give "Song (A, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    itemPlaying = item.title + " (";
                    if (hasAlbum) {
                        itemPlaying += album;
                        if (hasArtist) {
                            itemPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            itemPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        itemPlaying += artist;
                        if (hasYear) {
                            itemPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        itemPlaying += year;
                    }
                    itemPlaying += ")";
                } else {
                    itemPlaying = item.title;
                }
                // Downloadable items also get their URI after a space, so the shared text points
                // at the file.
                if (item.isDownloadable()) {
                    if (itemPlaying.length() > 0) {
                        itemPlaying += " ";
                    }
                    itemPlaying += item.uri;
                }
            } else {
                // Without a title the URI alone is used, and it isn't appended a second time.
                String fileName = item.uri;
                if ((fileName != null)
                        && (fileName.length() > 0)) {
                    itemPlaying = item.uri;
                }
            }
        }

        // Base the message on the item text stored above
        return itemPlaying.length() > 0 ? getString(R.string.listening_to, itemPlaying) : "";
    }

    /**
     * The request is recorded first because the rationale dialog and the permission callback read
     * it back later. When storage access is already granted, the sound is
     * set at once and the record is cleared.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        // WRITE_EXTERNAL_STORAGE is checked first; only when it is already granted does the code
        // reach the direct setting step below.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio52998.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Each request code maps to its RingtoneManager type; any other code sets nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the manager to load the saved playlist under PLAYLIST_FILENAME with the given maximum
     * age; PlaylistManagerReceiver listens for the outcome.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio52998.PlaylistManager.action.LOAD",
                null, this,
                Radio52998_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Clears the task state at once and posts the dialog change to the main thread, where the
     * progress dialog is replaced by the filled info dialog with the scroll at the top.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fill the track info fields from the item and the stream's listener stats
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcastInfo;
        if ((stats != null) && (stats != ListenerStats.empty())) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + separator + separator + stats.getSongTitle()
                    : item.title;
            // A status of 0 is shown as offline, any other value as online.
            shoutcastInfo = getString(stats.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator + getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners)
                    + separator + getString(R.string.metadata_peak_listeners,
                            stats.peakListeners)
                    + separator + getString(R.string.metadata_max_listeners,
                            stats.maxListeners)
                    + separator + getString(R.string.metadata_bitrate,
                            stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Tags are cleared, so the artist, album and year rows are hidden for info built here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the file is looked up
     * at the path the cache service gives for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Installs a new playlist on the service; when the service holds a different object with the
     * same tracks as the new list, its current track is carried over, while a playlist with other
     * tracks is left alone and nothing is installed.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Other playlist is being served and they have the same
                    // tracks so switch our current track
                    int currentTrackIndex = currentPlaylist.getCurrentIndex();
                    // The served index is kept only if its item is still the service's current
                    // item; otherwise the new list is searched by item, then by URI, and -1
                    // remains when neither matches.
                    if ((currentTrackIndex == -1)
                            || !AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // For example a served index of 3 whose track sits at index 5 in the new list
                    // makes 5 current; an invalid index leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The service's playback state is copied whenever it holds a playlist, including
                // our own.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value; BUTTON_POSITIVE
     * is OK and anything else is a refusal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener
                                                       onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Playing counts only while the service serves this playlist; then pause is shown and play
     * hidden, otherwise the reverse, and the stop button is never changed.
     */
    private void updatePlayControls(boolean playing) {
        if (playing && isPlayingThisPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml, so while lastBadHtml is null any
     * non-null value counts as new.
     */
    private boolean isNewBadHtml(String content) {
        return (content != null) &&
                       !content.equals(lastBadHtml);
    }

    /**
     * Records the request, then explains; OK opens the system write-settings screen for this
     * package, whose return reaches onActivityResult, and any other button or cancelling clears
     * the record.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored; one short Toast is created on first use and its text
     * replaced on later calls.
     */
    private void showToast(String message) {

        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {

                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A text color of -1 takes the toolbar theme's text color when the theme attribute resolves,
     * and otherwise keeps the current tint; the tint then colors play, pause and stop and the
     * title and time texts.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            // Use the primary text color for the current style
            int toolbarThemeResId = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, toolbarThemeResId));
                toolbarTint = textColor;
            }
        } else {
            toolbarTint = textColor;
        }

        // The active tint starts from the plain tint and is replaced by the theme's tint color
        // when the toolbar theme resolves.
        toolbarTintActive = toolbarTint;
        int toolbarThemeResId = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarTintActive = ThemeAttrs.getTintColor(
                    ThemeAttrs.resolveTheme(this, toolbarThemeResId), toolbarTint);
        }

        ImageView playItem = (ImageView) findViewById(R.id.play);
        if (playItem != null) {
            playItem.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseItem = (ImageView) findViewById(R.id.pause);
        if (pauseItem != null) {
            pauseItem.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTint);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarTint);
        }
        ImageView stopItem = (ImageView) findViewById(R.id.stop);
        if (stopItem != null) {
            stopItem.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index with an item, not a
     * live stream, and for ringtones a phone; each failure shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones can only be set on devices with a phone
                        if (hasPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            // The item, its playlist folder and the sound type go to
                            // SetRingtoneService, which does the actual setting.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily and cached; without it the text is dropped.
     */
    private void setCurrentTimeText(String text) {

        if (timeCurrentView == null) {
            timeCurrentView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup, so it stays up to date for saving and
     * comparisons even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The current index is set first, so even without an adapter or a bound service the list
     * remembers the chosen track; playback starts only when both exist.
     */
    private void playTrack(int index) {
        // Set the Playlist's current index
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)
                mRecyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter.getItem(index);
        }
        if ((selectedItem != null) && (audioService != null)) {
            // Set the playlist on the service
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;
            audioService.setAutoPlay(false);

            // Start the service playing the selected track
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            // The index in the intent tells the service which track to play from the playlist
            // installed just above.
            startIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX",
                    index);
            startService(startIntent);
            // Clearing the cached title view makes syncPlaybackUi fill the title from the
            // service's now-playing text.
            trackTitleView = null;

            // Update the UI
            if (!serviceBound) {
                serviceStarting = true;

                // onServiceConnected will update the UI
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * For "Radio" this gives "radio_event".
     */
    private static String getEventName() {
        return ACTIVITY_TITLE.toLowerCase() + "_event";
    }

    /**
     * Have the PlaylistManager expand the track files into a playlist
     */
    private void loadPlaylistFromResources() {
        // The manager first receives a playlist built with the name and modes but without
        // fromResources, then the four resource array IDs to expand, and is asked to save the
        // result under PLAYLIST_FILENAME.
        Intent intent = new Intent(
                "velvomex.dubstep.music.ru.Radio52998.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio52998_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.name = "Radio52998/radio_playlist_327778_271569_52998";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();
        Radio52998_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio52998_track_files);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio52998_track_titles);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio52998_track_descriptions);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio52998_track_types);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation runs until PLAYLIST_EXPANDED or an expansion error arrives.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the saved row
     * and, with a bound service, may start pending auto play.
     */
    private void refreshPlaylistView() {
        if (mRecyclerView == null) {
            return;
        }

        // If we have no adapter then create one
        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio52998));
        } else {
            // Else update the adapter
            PlaylistAdapter adapter =
                    (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scroll the list to the last saved position
            int savedListIndex = preferences.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(savedListIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {

            // Auto play the requested track or the first track if the
            // service isn't busy with this playlist
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist
                        .isSameAs(audioService.getPlaylist());
                // Auto play starts only if the service is stopped, or paused on another playlist;
                // for example with track 2 requested and the service paused on this playlist
                // nothing starts, but the request is still cleared.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Clear the flag
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist
                        .isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto play, the early return skips clearing autoPlayPending.
                return;
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Shared preference file holding the PLAYLIST_MODE and REPEAT_MODE entries written below.
        return getSharedPreferences("velvomex.dubstep.music.ru.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get the Activity's default ShuffleMode
     *
     * @return The Activity's default ShuffleMode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Order of lookup: the stored preference, then the playlist's mode, then the service's,
        // then SEQUENTIAL; Enum.valueOf throws IllegalArgumentException for a stored name that
        // isn't a constant.
        Playlist.ShuffleMode value = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                value = Playlist.ShuffleMode.valueOf(modeName);
            }
        }

        if (value == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return value;
    }

    /**
     * Set the ShuffleMode in playlist, the service's playlist and preferences
     *
     * @param shuffleMode The ShuffleMode to set
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast) {
        // Both our playlist and the service's are changed, as they can be different objects.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        // Commit the ShuffleMode to preferences
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before any toast.
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Set the RepeatMode in playlist, audioService and preferences
     *
     * @param repeatMode The RepeatMode to set
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        // The service is told first, then our playlist, then the preference, and a non-empty toast
        // text is shown last.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Stores the first fully visible row, 0 for NO_POSITION, plus the playlist's player state name
     * and current index, all in this activity's own preferences.
     */
    private void savePlaybackState() {
        if (mLayoutManager != null) {
            // Get the first completely visible item of the RecyclerView
            int firstItemVisible = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemVisible == RecyclerView.NO_POSITION) {
                firstItemVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching ours, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null)
                        && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Works only once the time view is known; it stops the timer and makes the time visible.
     */
    private void stopBlinking() {
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The write-settings grant exists from API 23; older versions are treated as always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device without a TelephonyManager counts as having a phone; otherwise any phone type other
     * than NONE does.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
                        (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * With the menu item present the action view is expanded at once; otherwise the request is
     * deferred through refreshAnimating to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // We will animate when we create the Menu
            refreshAnimating = true;
        }
    }

    /**
     * The SeekBar is looked up lazily before being set to 0, and the time text is reset to 0:00.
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
     * The flag is cleared even without the menu item, so a deferred start is dropped as well.
     */
    private void stopRefreshAnimation() {

        // If we have the refresh menu action item then stop the animation
        // on it
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Sync the UI with the AudioService state
     */
    private void syncPlaybackUi() {

        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Initialize our UI for the current track
                int progress = audioService.getPosition();
                // A position of -1 shows 0:00.
                setCurrentTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");

                // Start the progress timer if playing
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * The playlist itself goes to the manager through setCurrentPlaylist; the SAVE intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent save = new Intent(
                "velvomex.dubstep.music.ru.Radio52998.PlaylistManager.action.SAVE", null,
                this, Radio52998_PlaylistManager.class);
        save.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio52998_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Blinking goes through BlinkTimer; stopBlinking ends it and makes the time visible again.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }
}
