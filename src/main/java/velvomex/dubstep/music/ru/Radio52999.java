/*
 * Runs a radio playlist screen: it obtains a playlist either directly from resource arrays or
 * through Radio52999_PlaylistManager, shows it in a RecyclerView, and turns button, menu and row
 * actions into intents for AudioService once that service is bound. The playlist manager replies
 * through a static shared playlist slot and local broadcasts handled by PlaylistManagerReceiver,
 * while AudioServiceReceiver mirrors the service's state into the title, time label, seek bar and
 * play/pause buttons. Context-menu actions set a track as ringtone, notification or alarm sound
 * after a write-settings step and a storage permission step, share it, manage its cached download,
 * or fetch its details into a progress dialog that hands over to an info dialog. The service
 * binding and receivers are set up in onStart and released in onStop, and the list position, modes
 * and dialog state are kept in preferences and the saved-instance bundle.
 */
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
 * The activity is its own button click listener and is passed three times to PlaylistAdapter in
 * refreshList, which calls back through onTrackClicked for row taps and populateContextMenu for
 * long presses. Its state lives in instance fields shared by lifecycle callbacks, two service
 * connections, three broadcast receivers and background tasks, and views, the playlist and both
 * services may be null whenever any of these run.
 */
public class Radio52999 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Name of the playlist file handed to Radio52999_PlaylistManager for the LOAD, SAVE and EXPAND
     * requests and for the load PendingIntent built in the download-and-play menu action; they all
     * use this one name so they reach the same stored playlist.
     */
    private static final String PLAYLIST_FILE = "Radio52999_playlist.json";
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
    /**
     * The track-info fetch started for progress dialog 3, or null. It is cancelled when that
     * dialog is cancelled or the activity is destroyed, and cleared when a file result, listener
     * stats or an asset failure is handled.
     */
    TrackInfoTask currentTask;
    private int displayRotation = -1;
    /**
     * True when the resource arrays need expansion by the playlist manager rather than a direct
     * build. It decides whether onRestart reloads or re-expands and whether onStop saves the
     * playlist, and it is kept across recreation in the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes the item
     * when this is false and otherwise keeps a reference to it for the spinner.
     */
    private boolean needsRefresh;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * The last text passed to setTitleText, restored from the bundle in onCreate.
     * AudioServiceReceiver compares it with the no_track string to decide whether a stop or a new
     * now-playing text blanks the title.
     */
    private String statusText;
    /**
     * Replaced by applyThemeColors when the toolbar theme attribute resolves or a swatch color
     * arrives through onToolbarSwatchReady; it tints the play, pause and stop icons and colors the
     * title and time labels.
     */
    private int textColor = -536870913;
    /**
     * Copied from textColor and then, when the toolbar theme resolves, replaced by that theme's
     * tint color.
     */
    private int secondaryColor = -536870913;
    private int toolbarColor;
    private TextView currentTimeView;
    /**
     * When true and both a playlist and the bound service exist, refreshList or onServiceConnected
     * plays track 0 and clears it; onCreate starts it at false.
     */
    private boolean autoPlayPending;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the refresh menu item exists, so
     * onCreateOptionsMenu can start the spinner once it finds the item; saved in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * The stream URL whose listener-stats fetch last failed with NO_PAGE or NOT_STATS. Dialog 3
     * skips the network fetch for that URL and shows title-only info at once. It is written from a
     * task callback and saved in the bundle under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, read from its ScrollView in onSaveInstanceState
     * and reapplied with a posted scrollTo in onPrepareDialog; each new set of info resets it to
     * 0.
     */
    int trackInfoScrollY;
    /**
     * The track whose information dialog 3 is fetching. The context-menu track-info action sets it
     * before showDialog(3), onPrepareDialog reads it to choose the fetch, and it is saved as a
     * Parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The six trackInfo strings are the content of dialog 2. showTrackInfo or the file-info
     * callback fill them before showDialog(2), onPrepareDialog copies them into the views and
     * hides any empty section, and all six travel in the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be visible; onPrepareDialog fills the views only when it is
     * set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private boolean retainingInstance;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The bound playback service, taken from the binder in playerConnection; null until binding
     * completes and set back to null in onDestroy. Controls that need it skip the service call, or
     * act on the local playlist, while it is null.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. While it is null the download and delete menu actions
     * send intents to AudioCacheService instead; cancelling a download and the cache sync task
     * need it bound.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheBinding cacheBinding;
    private CacheSyncTask cacheSyncTask;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and row position of a sound action waiting
     * on a permission step; -1 in both means none is waiting. The group doubles as the runtime
     * permission request code, so onRequestPermissionsResult can tell the sound types apart.
     */
    private int pendingRequestID = -1;
    private int pendingPositionID = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, read only on a fresh start; -1 means no
     * autoplay. It is consumed once, by refreshList or onServiceConnected, whichever first finds
     * both the playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of creating another toast.
     */
    private Toast toast = null;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu: populateContextMenu adds the ringtone, notification, alarm
     * and share entries only when their switch is on, and onContextItemSelected checks the same
     * switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Keeps the share action in the options menu, pinned to the toolbar; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blinking time label, flipped by blinker on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; the track-info paths use it to remove and show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate replaces it with ColorNames.defaultColor; its color name fills the share
     * text when no track text can be built.
     */
    int themeColor = -1;

    /**
     * Request code 50 comes back from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted and a sound action is still
     * pending, the flow continues to the storage permission step with the same group and position;
     * if it was refused, the pending action is dropped. Every result is still passed to super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode ==50) {
            if (canWriteSettings()) {
                if (pendingRequestID != -1 && pendingPositionID != -1) {
                    requestRingtonePermission(pendingRequestID, pendingPositionID);
                }
            }else{
                pendingRequestID = -1;
                pendingPositionID = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onTrackClicked(final int position) {
        // A negative position names no row, so nothing is played.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. Track info (group 6) is offered only when the row has an
     * item, the ringtone entry also needs a phone radio, and nothing at all is added for an
     * invalid position or a missing playlist.
     */
    @Override
    public final void populateContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes the control buttons. Play hands the activity's playlist to the service and starts it
     * at the playlist's current index, or 0 without a playlist; pause and stop only send intents.
     * Previous and next go through the service only while it holds this playlist; otherwise they
     * move the local playlist's current index and redraw the list without starting playback.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // The same player type value, 3, goes into the service field here and into the
                    // PLAYER_TYPE extra below.
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
                        .getClass());
                    intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsPrefix();
                    getActivityTitleForAnalytics();
                }
            }else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
                        .getClass());
                    startService(intent);
                }
            }else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
                        .getClass());
                    startService(intent);
                }
            }else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService
                        .getClass());
                    startService(intent);
                }else{
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }else{
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
            }else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService
                        .getClass());
                    startService(intent);
                }else{
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }else{
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
            }else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, with a toast naming the new state.
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }else{
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF, so the first tap then selects ONE_TRACK.
                final Playlist.RepeatMode mode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
     * The group id picks the action and the item id is the row position set in
     * populateContextMenu. Item id -1 and unlisted groups go to super. Every listed group returns
     * true even when its action was skipped, because a break falls through to the final return.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        final int category = item.getGroupId();
        switch (category) {
        default:
            return super.onContextItemSelected(item);
        // A sound action first needs permission to write system settings; with it the flow moves
        // to the storage permission step, without it the user is asked to open the settings page
        // and onActivityResult resumes from there.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(1, id);
                }else{
                    requestWriteSettingsPermission(1, id);
                }
                return true;
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(2, id);
                }else{
                    requestWriteSettingsPermission(2, id);
                }
                return true;
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(3, id);
                }else{
                    requestWriteSettingsPermission(3, id);
                }
                return true;
            }
            break;
        case 4:
            if (shareEnabled) {
                // Share text comes from formatNowPlaying; when that is empty, listening_to with
                // the theme color's name is used instead.
                Intent shareIntent = null;
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        String nowPlayingText = formatNowPlaying(track);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    }else{
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                    }
                }else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
        // The item is remembered and progress dialog 3 shown; onPrepareDialog for that dialog
        // starts the actual fetch.
        case 6:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        // Download then play: a PLAY intent for this row is wrapped in a PendingIntent and handed
        // to the cache service, either directly or in the AUTOPLAY_INTENT extra of a DOWNLOAD
        // intent when the cache service is not bound. Live streams and tracks that are not
        // downloadable are skipped.
        case 11:
            if (playlist != null) {
                final AudioItem track = playlist.getItem(id);
                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    final int requestCode = RequestCodes.next();
                    final Playlist activePlaylist = playlist;
                    final String trackTitle = track.title;
                    final Intent playIntent = new Intent("velvomex.dubstep.music.ru.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", id);
                    playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                    if (activePlaylist != null) {
                        playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID", activePlaylist.id);
                    }
                    playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX", Radio52999_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("velvomex.dubstep.music.ru.extra.TITLE", trackTitle);
                    }
                    final Intent loadIntent = Radio52999_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                    final PendingIntent loadPlaylist = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);
                    final PendingIntent pi
                        = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pi != null) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri, false, true, pi);
                        } else {
                            Intent intent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", track.uri);
                            intent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", true);
                            intent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        getAnalyticsPrefix();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                            .show();
                    }
                }
            }
            break;
        // Download only: live streams and tracks that are not downloadable are ignored, and the
        // AUTOPLAY extra is false on the intent fallback.
        case 12:
            if (playlist != null) {
                final AudioItem track = playlist.getItem(id);
                if (track != null && track.isDownloadable()) {
                    if (!track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            Intent intent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", track.uri);
                            intent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
            }
            break;
        // Cancelling works only with the cache service bound; there is no intent fallback.
        case 13:
            if (playlist != null && audioCacheService != null) {
                final AudioItem track = playlist.getItem(id);
                if (track != null) {
                    audioCacheService.cancelDownload(track.uri);
                    return true;
                }
            }
            break;
        // Deleting the cached copy uses the bound cache service when present, otherwise a DELETE
        // intent to AudioCacheService.
        case 19:
            if (playlist != null) {
                final AudioItem track = playlist.getItem(id);
                if (track != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(track.uri);
                    } else {
                        Intent intent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", track.uri);
                        startService(intent);
                    }
                    return true;
                }
            }
            break;
        // Both groups play the row, as a tap on it does.
        case 14:
        case 15:
            playTrack(id);
            getAnalyticsPrefix();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop act only when the row is the current track of the playlist the service
        // holds; autoplay is turned off before the intent is sent.
        case 16:
            if (audioService != null) {
                boolean match = false;
                if (playlist != null) {
                    match = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                }
                if (match) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
        case 17:
            if (audioService != null) {
                boolean match = false;
                if (playlist != null) {
                    match = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                }
                if (match) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
        // Resets a track: if it is the service's current track playback stops, and with the cache
        // service bound the track's download progress is set to 0; the list is redrawn when either
        // happened.
        case 18:
            if (audioService != null) {
                boolean update = false;
                if (playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getItem(id).uri, 0);
                        }
                        update = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.getItem(id).uri, 0);
                        update = true;
                    }
                }
                if (update) {
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        }
        return true;
    }

    /**
     * Builds the screen in order: inflate the controls stub, wire the buttons, set up the list,
     * restore the bundle, read the autoplay extra, then obtain a playlist. When the playlist
     * manager is idle, expandable playlists are requested from it and others are built directly
     * from the resource arrays; when it is busy, no request is made and its broadcast later
     * delivers the playlist.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio52999_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps the id it declares.
            viewStub.setInflatedId(View.NO_ID);
            // An inflate that returns null leaves no controls, so the stub is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
        // Row changes do not change the list's own size, so RecyclerView can skip resizing itself
        // when items change.
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        if (themeColor == -1) {
            themeColor = ColorNames.defaultColor(this);
        }
        // Keys here must match those written in onSaveInstanceState; missing keys give null, false
        // or 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent activityIntent = this.getIntent();
        // The extra is read only on a fresh start, so recreation after a configuration change does
        // not restart autoplay.
        if (activityIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Radio52999_PlaylistManager.isLoadingOrExpanding(this)) {
            final Context context = this;
            // Whether expansion is needed is decided from the track type and file arrays.
            this.playlistExpandable = Playlist.isExpandable(context, R.array.Radio52999_track_types, R.array.Radio52999_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // The manager gets a maximum age of 0 when the info dialog is open or a fetch is
                // pending, and 86400000 ms otherwise.
                this.loadPlaylist((this.showingTrackInfo || this.pendingItem != null) ? 0L : 86400000L);
            }else{
                // Non-expandable playlists are built straight from the resource arrays. The name
                // string must match the one in expandPlaylist so the two builds are the same
                // playlist.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
                expander.name = "Radio52999/radio_playlist_327778_271569_52999";
                final Playlist.PlaylistExpander builder = expander.fromResources(context, R.array.Radio52999_track_files, R.array.Radio52999_track_titles, R.array.Radio52999_track_descriptions, R.array.Radio52999_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClass = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        }else{
            // On a fresh start while the manager is already busy, the expandable flag is still
            // computed so the refresh action appears.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio52999_track_types, R.array.Radio52999_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            // Shows the spinner while an expansion already runs.
            if (Radio52999_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        // The volume keys change music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the text color from the toolbar theme.
        this.applyThemeColors(-1);
    }
    /**
     * Dialog 2 shows track information and dialog 3 a progress spinner while it is fetched. Dialog
     * 2's view is kept in trackInfoView so onPrepareDialog can fill it each time it opens.
     * Cancelling dialog 3 cancels the running fetch, drops pendingItem and removes the dialog, so
     * the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
        case 2: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    Radio52999.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    Radio52999.this.showingTrackInfo = false;
                }
            }).create();
        }
        case 3: {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    if (Radio52999.this.currentTask != null) {
                        Radio52999.this.currentTask.cancel(true);
                        Radio52999.this.currentTask = null;
                        Radio52999.this.pendingItem = null;
                        Radio52999.this.removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        default: {
            return super.onCreateDialog(id);
        }
        }
    }

    /**
     * Inflates the radio menu, then adjusts it: share is pinned to the toolbar or removed, and
     * refresh is kept only when needsRefresh. The kept refresh item is stored for the spinner
     * methods, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }else{
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshSpinner();
            }
        }else{
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad into the same layout as onCreate after the base class's delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info fetch and drops the service reference; unbinding itself happens in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * handled set to true means the item is dealt with here; when it is false, super receives the
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        final int id = item.getItemId();
        // This item only shows the no_current_track message.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                .show();
        }else if (id == R.id.refresh) {
            // The list position is saved before the expansion replaces the list.
            this.savePlaybackState();
            this.expandPlaylist();
            getAnalyticsPrefix();
            this.getActivityTitleForAnalytics();
        }else if (id == R.id.share) {
            // Share text is built from the service first when it has a track: listening_to with
            // its now-playing text, unless that text is empty or the no_track placeholder,
            // followed by the URI of a downloadable item. For example text "X" and URI "u" give
            // listening_to("X") plus " u". Without a service track the playlist's current item is
            // formatted, and if all of this is empty the theme color name is used.
            String nowPlayingText = "";
            if (audioService != null && audioService.hasTrack()) {
                final String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, trackTitle);
                }
                final AudioItem track = audioService.getCurrentItem();
                if (track != null && track.isDownloadable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += track.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
            }
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(sendIntent);
        }else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
                    .getClass());
                startService(intent);
            }
        }else if (id == R.id.shuffle_mode_on) {
            // Shuffle menu items change the mode without a toast and still let super see the item.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }else if (id == R.id.repeat_mode_off) {
            // Repeat items need a playlist; without one the item goes to super.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        }else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        }else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        }else{
            handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Example: title "A", artist "B", year "C", no album gives "A (B, C)". Without a title the URL
     * is used instead. showUrl appends the URL after a space. A non-empty result goes through
     * listening_to; an empty one is returned as "".
     */
    private String formatNowPlaying(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear =  year != null && year.length() > 0;
                // Parentheses appear only when at least one of artist, album and year is present;
                // a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear ) {
                    trackTitle = title + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                } else {
                    trackTitle = title;
                }
                if (item.isDownloadable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + item.uri;
                }
            } else {
                // Without a title, only a non-empty URI is used, whether or not the item is
                // downloadable.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Each pause saves the list position, player state and current track to the activity's
     * preferences.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        retainingInstance = false;
    }
    /**
     * Runs each time a managed dialog is shown. For dialog 2 it copies the trackInfo strings into
     * the views, falling back to track_has_no_title for a missing title and hiding the heading,
     * line and text views of any empty section. For dialog 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2: {
            if (this.showingTrackInfo && trackInfoView != null) {
                // Title
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackTitle = this.trackInfoTitle;
                    if (trackTitle == null || trackTitle.length() <= 0) {
                        trackTitle = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackTitle);
                }
                // Artist
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }else{
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Album
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }else{
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Year
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }else{
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Shoutcast
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }else{
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Description
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted to the view's queue rather than applied while
                            // the dialog is being prepared, and restores the offset held in
                            // trackInfoScrollY.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio52999.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }else{
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
        // The fetch is chosen by item kind. A live stream gets a listener-stats request unless its
        // URL is the last one that failed, in which case title-only info is shown at once; an
        // asset file is read through AssetInfoTask; any other item goes through RemoteInfoTask.
        // Without a pendingItem the progress dialog is just removed.
        case 3: {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        final RemoteInfoTask2 shoutcastTask = new RemoteInfoTask2(new RemoteInfoTask2.DownloadListener() {
                            @Override
                            public void onStatsLoaded(final ListenerStats info) {
                                Radio52999.this.showTrackInfo(item, info);
                            }

                            // Any other error code leaves lastBadHtml unchanged, so the same
                            // stream can be asked again.
                            @Override
                            public void onError(final String html, final int code) {
                                // A missing page or one that is no status page is not asked for again.
                                if (code == RemoteInfoTask2.NO_PAGE || code == RemoteInfoTask2.NOT_STATS) {
                                    lastBadHtml = html;
                                }
                            }
                        });
                        this.currentTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                    }else{
                        this.showTrackInfo(item, ListenerStats.empty());
                    }
                    break;
                }
                this.pendingItem = item;
                final TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // a file: its title and description, as for a stream without stats, and
                        // the tags read from it (blank when it could not be read)
                        Radio52999.this.currentTask = null;
                        Radio52999.this.pendingItem = null;
                        // The field updates and the swap from dialog 3 to dialog 2 are posted
                        // through handler to run on the activity's thread; a null info leaves
                        // artist, album and year empty.
                        Radio52999.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Radio52999.this.removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                Radio52999.this.showDialog(2);
                            }
                        });
                    }
                };
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.currentTask = assetTask;
                    try {
                        String assetPath = item.uri;
                        // With a folder, the asset path is folder plus "/" plus the URI, so folder
                        // "music" and URI "a.mp3" give "music/a.mp3"; a null or empty folder
                        // leaves the URI as it is.
                        final String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        final AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                        assetTask.execute(new AssetFileDescriptor[] { afd });
                    }catch (IOException exception) {
                        exception.printStackTrace();
                        this.currentTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio52999.this.removeDialog(3);
                                    Radio52999.this.showTrackInfo(item, ListenerStats.empty());
                                }
                            });
                        }
                    }
                    break;
                }
                final RemoteInfoTask streamTask = new RemoteInfoTask(callback);
                this.currentTask = streamTask;
                streamTask.execute(new String[] { item.uri });
                break;
            }else{
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio52999.this.removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only for expandable playlists: the manager's status decides the action, EXPANDED triggering
     * a new expansion and SAVED a reload with a maximum age of 86400000 ms; other statuses leave
     * the current playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio52999_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys onCreate reads. pendingItem is written only when set, and the scroll offset
     * is read from the live dialog and written only while it is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with a START intent unless a binding exists or is pending, registers the
     * three local receivers that onStop removed, and syncs the controls. If the service is not
     * bound yet, syncPlaybackUi does nothing and onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                final Intent intent = new Intent("velvomex.dubstep.music.ru.audio.action.START", null, this, AudioService.class);
                intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so registrations stay paired with onStart and onStop.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.Radio52999.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("velvomex.dubstep.music.ru.Radio52999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("velvomex.dubstep.music.ru.Radio52999.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("velvomex.dubstep.music.ru.Radio52999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("velvomex.dubstep.music.ru.Radio52999.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        this.syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds the service, stops blinking with the time label left visible, and
     * unregisters the receivers. The cached title view and seek bar are dropped so they are looked
     * up again; with trackTitleView null, the next syncPlaybackUi rewrites the title from the
     * service.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio52999_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        blinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        this.hideRefreshSpinner();
    }

    /**
     * A color of -1 means no swatch color, so the controls keep their background; the text color
     * is applied either way, with -1 again falling back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        if (color != -1) {
            toolbarColor = color;
            final LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Records the menu group and the track position so the action can resume after a system
     * permission prompt. Groups 1, 2 and 3 become types 1, 2 and 4, the values getRingtoneTypeName
     * accepts.
     */
    private void requestRingtonePermission(final int requestCode, final int position) {
        this.pendingRequestID = requestCode;
        this.pendingPositionID = position;
        // Without storage permission the action waits: either an explanation dialog whose OK asks
        // for the permission, or a direct request, and onRequestPermissionsResult finishes it with
        // pendingPositionID. With the permission the sound is set now and the pending state
        // cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // Any other value also drops the pending request.
                        switch (which) {
                        default: {
                            Radio52999.this.pendingRequestID = -1;
                            Radio52999.this.pendingPositionID = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            Radio52999.this.pendingRequestID = -1;
                            Radio52999.this.pendingPositionID = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            // pendingRequestID equals the menu group here, so the result arrives
                            // with request code 1, 2 or 3.
                            ActivityCompat.requestPermissions(Radio52999.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio52999.this.pendingRequestID);
                            break;
                        }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Radio52999.this.pendingRequestID = -1;
                        Radio52999.this.pendingPositionID = -1;
                    }
                });
            }else{
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }else{
            switch (requestCode) {
            case 1: {
                this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            }
            this.pendingRequestID = -1;
            this.pendingPositionID = -1;
        }
    }
    /**
     * Explains the need to write system settings; OK opens the system page for this package with
     * request code 50, which onActivityResult handles, while the negative button, any other button
     * or a dismissal drops the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        this.pendingRequestID = requestCode;
        this.pendingPositionID = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                default: {
                    Radio52999.this.pendingRequestID = -1;
                    Radio52999.this.pendingPositionID = -1;
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    Radio52999.this.pendingRequestID = -1;
                    Radio52999.this.pendingPositionID = -1;
                    break;
                }
                case DialogInterface.BUTTON_POSITIVE: {
                    final Intent intentAllowSettings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intentAllowSettings.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
                    Radio52999.this.startActivityForResult(intentAllowSettings, 50);
                    break;
                }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Radio52999.this.pendingRequestID = -1;
                Radio52999.this.pendingPositionID = -1;
            }
        });
    }
    /**
     * One listener serves both buttons, so callers switch on which; a dismissal goes to the
     * separate cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener buttonHandler, final DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonHandler).setNegativeButton(android.R.string.cancel, buttonHandler).setOnCancelListener(cancelHandler).create().show();
    }
    /**
     * Null or empty messages show nothing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    /**
     * Applies the shuffle mode to the local playlist and to the one the service holds, then stores
     * its enum name under PLAYLIST_MODE. commit writes synchronously, so getPlaylistMode can read
     * it back at once. The toast appears only for a non-empty message.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    /**
     * Applies the repeat mode through the service, to the local playlist and under REPEAT_MODE in
     * preferences; a tap on the repeat indicator while OFF, for example, stores "ONE_TRACK" and
     * toasts repeating_current_song.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    /**
     * A textColor of -1 means take it from the toolbar theme; if that theme attribute does not
     * resolve, the previous textColor stays. The play, pause and stop icons are tinted with
     * SRC_IN, which keeps their shape and replaces their color, and the title and time labels are
     * colored.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            final int toolbarTheme = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, toolbarTheme));
                this.textColor = textColor;
            }
        }else{
            this.textColor = textColor;
        }
        this.secondaryColor = this.textColor;
        final int toolbarTheme = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeAttrs.getTintColor(
ThemeAttrs.resolveTheme(this, toolbarTheme), this.textColor);
        }
        final ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }
        final TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.textColor);
        }
        final ImageView stopImage = (ImageView)this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The layout must contain the recycler view, since onCreate uses it without a null check, and
     * the music_controls stub.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    /**
     * Checks run in order: external storage must be mounted, a playlist and an item at the
     * position must exist, live streams are refused, and the ringtone type needs a phone radio.
     * Then SetRingtoneService gets the item, the playlist folder and the type. getRingtoneTypeName
     * throws for other types, so type must be one of the three RingtoneManager values.
     */
    private void setAsRingtone(final int position, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                            .show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }else{
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            }else{
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        }else{
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                .show();
        }
    }
    /**
     * The time label is looked up on first use and kept in currentTimeView.
     */
    private void setTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    /**
     * Every info task calls back here. Task state is cleared at once, and the swap from dialog 3
     * to dialog 2 is posted through handler. A null or ListenerStats.empty() result shows only the
     * title, and the empty Shoutcast text makes onPrepareDialog hide that section.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats result) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio52999.this.removeDialog(3);
                    String shoutcast;
                    // Stats count only when they are not the shared ListenerStats.empty()
                    // instance, compared by identity. With a song title, the title becomes item
                    // title, two line separators and the song, so "Radio" and "Song" give "Radio",
                    // a blank line, then "Song". The Shoutcast text lists online state (status not
                    // 0), current and unique listeners, peak, maximum and bitrate, one per line.
                    if (result != null && result != ListenerStats.empty()) {
                        final String eol = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                        }else{
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + eol + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + eol + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + eol + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + eol + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    }else{
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio52999.this.showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Publishes a playlist built with the same name, source, modes and owner as in onCreate
     * through the manager's shared slot, then asks the manager to expand the four resource arrays
     * and save the result to PLAYLIST_FILE. The spinner runs until a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("velvomex.dubstep.music.ru.Radio52999.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio52999_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio52999/radio_playlist_327778_271569_52999";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClass = this.getClass().getName();
        Radio52999_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52999_track_files);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52999_track_titles);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52999_track_descriptions);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52999_track_types);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }
    /**
     * Installs the playlist in the list, creating the adapter on first use, and scrolls to the
     * listIndex saved by savePlaybackState. Autoplay runs only with both a playlist and a bound
     * service: a pending autoPlayTrack wins and is consumed, otherwise autoPlayPending plays track
     * 0. Without the service both stay set for onServiceConnected.
     */
    private void refreshList() {
        final RecyclerView trackList = this.trackList;
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio52999));
        }else{
            PlaylistAdapter adapter;
            if ((adapter = (PlaylistAdapter)trackList.getAdapter()) != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. A paused session of this playlist is left alone.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    this.playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }else{
                if (!this.autoPlayPending) {
                    // Nothing is pending, so the method ends here with autoPlayPending unchanged.
                    return;
                }
                final boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }
    /**
     * The local index is set even when nothing can play. Playback starts only when the adapter has
     * an item at index and the service reference exists; if serviceBound is false the PLAY intent
     * is reused to bind again and onServiceConnected syncs the controls. Clearing trackTitleView
     * makes syncPlaybackUi rewrite the title.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            this.syncPlaybackUi();
        }
    }
    /**
     * Shared preference file for the shuffle and repeat modes, separate from the activity-private
     * preferences from getPreferences that hold the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("velvomex.dubstep.music.ru.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Order of precedence: the local playlist's mode, then the service's, then the stored
     * PLAYLIST_MODE. Any stored value other than "SHUFFLE", including none, gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode sm = null;
        if (sm == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            sm = Playlist.ShuffleMode.SHUFFLE.name().equals(this.getPrefs().getString("PLAYLIST_MODE", null))
                ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return sm;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * stored as 0. The player state and current index are saved only when a playlist exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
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
     * The intent carries only the file name; the playlist itself travels through the manager's
     * static shared slot, which is set before the service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("velvomex.dubstep.music.ru.Radio52999.PlaylistManager.action.SAVE", null, this, Radio52999_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio52999_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }
    /**
     * Installs target in the service. When the service holds a different playlist that isSameAs
     * target, the current position is carried over: the old index is kept if it still points at
     * the service's current item, otherwise target is searched by item and then by URI. For
     * example, if the service's current item is found at index 2 of target, target's index becomes
     * 2. A playlist that is not the same makes the method return and leave the service alone.
     */
    private void syncServicePlaylist(final Playlist target) {
        if (audioService != null && target != null) {
            final Playlist existing = audioService.getPlaylist();
            if (existing != null) {
                // When the service's playlist equals this activity's playlist, the index mapping
                // is skipped and only the state is copied.
                if (!existing.equals(this.playlist)) {
                    if (!existing.isSameAs(target)) {
                        return;
                    }
                    int matchIndex = existing.getCurrentIndex();
                    if (matchIndex == -1 || !AudioItem.areSame(existing
                            .getItem(matchIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            matchIndex = target.indexOf(item);
                            if (matchIndex == -1) {
                                matchIndex = target.indexOf(item.uri);
                            }
                        } else {
                            matchIndex = -1;
                        }
                    }
                    if (target.isValidIndex(matchIndex)) {
                        target.setCurrentIndex(matchIndex);
                    }
                }
                // The service's playback state is copied into target before target replaces the
                // service's playlist.
                target.playerState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.playerType = 3;
        }
    }
    /**
     * True only with the cache service bound and a non-empty name whose path from getFilePath
     * exists on disk.
     */
    private boolean cacheFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }
    /**
     * True when the service is bound and holds a playlist that isSameAs this one; it does not
     * check whether audio is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    /**
     * Exactly one of play and pause is visible: pause only while playing this screen's playlist,
     * play otherwise.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPause = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Settings.System.canWrite exists from API 23; earlier versions report true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * PHONE_TYPE_NONE marks a device without a phone radio, which cannot take the ringtone action.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * With the refresh item present, its action view is expanded as the spinner; otherwise
     * progressWhenReady remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        boolean startProgress = true;
        final MenuItem refreshItem = this.refreshMenuItem;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        this.progressWhenReady = startProgress;
    }
    /**
     * Also cancels any request remembered in progressWhenReady.
     */
    private void hideRefreshSpinner() {
        final MenuItem refreshItem = this.refreshMenuItem;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * True for any non-null URL other than the last failing one; a null URL gives false, which
     * shows title-only info without a fetch.
     */
    private boolean isNewBadHtml(final String loadedURL) {
        return loadedURL != null && !loadedURL.equals(lastBadHtml);
    }

    // Toggles the current-time label on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Each tick shows or hides the label and flips the phase; it does nothing before
                // the label has been found.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service position, with -1 shown as "0:00", and
     * posts itself again after 1000 ms while the service is playing, so it stops once playback
     * stops. It is posted on the seek bar when present, otherwise on the time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Request codes 1, 2 and 3 come from requestRingtonePermission. A grant sets the sound for the
     * remembered position; a refusal does nothing. The pending action is cleared for every code,
     * including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPositionID, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPositionID, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPositionID, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestID = -1;
        pendingPositionID = -1;
    }
    /**
     * statusText keeps the text so onSaveInstanceState can store it and onCreate restore it.
     */
    private void setTitleText(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }
    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio52999_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Class names of the parent screens come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the shared helper with the material key whether a parent screen is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }
    /**
     * Maps the three RingtoneManager types to display strings; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int stringID = -1;
        switch (type) {
        default: {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        case RingtoneManager.TYPE_RINGTONE: {
            stringID = R.string.ringtone;
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION: {
            stringID = R.string.notification_sound;
            break;
        }
        case RingtoneManager.TYPE_ALARM: {
            stringID = R.string.alarm_sound;
            break;
        }
        }
        return this.getString(stringID);
    }
    /**
     * Asks the manager to load PLAYLIST_FILE, passing maxAgeMillisecs; the answer comes back as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        final Intent intent = new Intent("velvomex.dubstep.music.ru.Radio52999.PlaylistManager.action.LOAD", null, this, Radio52999_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }
    /**
     * Acts only when the service holds this playlist. With a track it shows the position, sets the
     * title only while no title view is cached, and starts progressUpdater one second later while
     * playing; without a track the time reads "0:00". The play and pause buttons follow the
     * service's playing state.
     */
    private void syncPlaybackUi() {
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            }else{
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * On connection the service is taken from the binder's reference and the controls synced; a
     * paused session of this playlist starts the blinker. An empty service playlist receives this
     * one, and a playlist that isSameAs this one is adopted so activity, adapter and service share
     * one instance. Then a pending autoPlayTrack, or otherwise autoPlayPending, plays through
     * playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).reference.get();
            serviceBound = true;
            Radio52999.this.syncPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState()
                == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciling needs both a playlist and the service; a service holding a different
            // non-empty playlist keeps it.
            if (Radio52999.this.playlist != null && Radio52999.this.audioService != null) {
                final Playlist existing = Radio52999.this.audioService.getPlaylist();
                if (existing == null || existing.size() == 0) {
                    Radio52999.this.audioService.setPlaylist(Radio52999.this.playlist);
                    Radio52999.this.audioService.playerType = 3;
                    Radio52999.this.audioService.setAutoPlay(false);
                }else if (Radio52999.this.playlist.isSameAs(existing)) {
                    Radio52999.this.playlist = existing;
                    Radio52999.this.audioService.playerType = 3;
                    Radio52999.this.audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter)Radio52999.this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(existing);
                    }
                }
                if (autoPlayTrack >= 0) {
                    Radio52999.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService still refers to the last service.
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Both LOADED and EXPANDED install the manager's shared playlist with repeat OFF and the
     * current shuffle mode, sync it into the service and refresh the list; LOADED also saves it
     * back and restarts the blink for a paused session. NOT_LOADED starts an expansion, and among
     * errors only ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("velvomex.dubstep.music.ru.Radio52999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the playlist held before the replacement: the service gets the
                // new playlist only if it had none or held the same one.
                final boolean handToService = Radio52999.this.audioService != null && (Radio52999.this.audioService.getPlaylist() == null || Radio52999.this.audioService.getPlaylist().isSameAs(Radio52999.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio52999.this.getPlaylistMode();
                final Playlist loadedPlaylist = Radio52999_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    Radio52999.this.playlist = loadedPlaylist;
                    Radio52999.this.playlist.repeatMode = repeatMode;
                    Radio52999.this.playlist.shuffleMode = shuffleMode;
                    Radio52999.this.syncServicePlaylist(Radio52999.this.playlist);
                    Radio52999.this.refreshList();
                    Radio52999.this.savePlaylist();
                    if (handToService) {
                        Radio52999.this.audioService.setPlaylist(Radio52999.this.playlist);
                        Radio52999.this.audioService.playerType = 3;
                    }
                    Radio52999.this.syncPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState()
                            == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }else if ("velvomex.dubstep.music.ru.Radio52999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio52999.this.expandPlaylist();
            }else if ("velvomex.dubstep.music.ru.Radio52999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean handToService = Radio52999.this.audioService != null && (Radio52999.this.audioService.getPlaylist() == null || Radio52999.this.audioService.getPlaylist().isSameAs(Radio52999.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio52999.this.getPlaylistMode();
                final Playlist loadedPlaylist = Radio52999_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    Radio52999.this.playlist = loadedPlaylist;
                    Radio52999.this.playlist.repeatMode = repeatMode;
                    Radio52999.this.playlist.shuffleMode = shuffleMode;
                    Radio52999.this.syncServicePlaylist(Radio52999.this.playlist);
                    Radio52999.this.refreshList();
                    if (handToService) {
                        Radio52999.this.audioService.setPlaylist(Radio52999.this.playlist);
                        Radio52999.this.audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no playlist was shared.
                Radio52999.this.hideRefreshSpinner();
            }else if ("velvomex.dubstep.music.ru.Radio52999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }else if ("velvomex.dubstep.music.ru.Radio52999.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    default: {
                        break;
                    }
                    case ERROR_SAVING: {
                        break;
                    }
                    case ERROR_EXPANDING: {
                        Radio52999.this.hideRefreshSpinner();
                        break;
                    }
                    case ERROR_LOADING: {
                        break;
                    }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!"velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "velvomex.dubstep.music.ru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives playback broadcasts and ignores all of them while the service does not hold this
     * playlist. STATE_CHANGED updates the buttons, blink, seek bar and title for each state and
     * then redraws the list; POSITION_CHANGED moves the seek bar and time, and
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
                intent.getIntExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                default:{
                    break;
                }
                // Preparing shows the now-playing text and the pause button, stops the blink and
                // resets the position display to 0.
                case Preparing: {
                    if (Radio52999.this.audioService != null) {
                        setTitleText(Radio52999.this.audioService.getNowPlayingText());
                    }
                    Radio52999.this.updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                }
                // Playing resyncs the controls, which restarts progressUpdater, and stops the
                // blink with the label visible.
                case Playing: {
                    Radio52999.this.syncPlaybackUi();
                    Radio52999.this.updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                // Paused shows the play button and starts the time label blinking.
                case Paused: {
                    Radio52999.this.updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                }
                // Stopped finds the seek bar if needed and resets it and the time label to 0.
                case Stopped: {
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    Radio52999.this.updatePlayPauseButtons(false);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // After a stop the title is cleared unless it already shows the no_track text
                    // or was never set.
                    if (Radio52999.this.statusText != null && !Radio52999.this.statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                        break;
                    }
                    break;
                }
                }
                // The list is redrawn after every state change, so its rows are rebound against
                // the new service state.
                final RecyclerView.Adapter adapter = Radio52999.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION counts as 0.
                    final int progress = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    final int progress = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            }else if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text arriving while the service
                // is stopped is blanked unless the title currently reads no_track or was never
                // set; for example title "Song" with the service stopped gives "".
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && Radio52999.this.statusText != null && !Radio52999.this.statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
            }else if ("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(action)) {
            }else if ("velvomex.dubstep.music.ru.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title unchanged.
                String text = intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTitleText(text);
                }
            }
        }
    }

    /**
     * Records the bound cache service and sets its bound flag; setCurrentFile runs before
     * mergeAndDeleteCache on each connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio52999_cache.dat");
        }

        // Disconnection clears the bound flag and cacheBinding but keeps the audioCacheService
        // reference.
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };
    /**
     * Background pass that brings the cache entries for this playlist in line with the files on
     * disk, Wi-Fi state and playback; radio must be set before execute. It returns true when it
     * changed any entry, and onPostExecute then redraws the list unless cancelled. The loops check
     * isCancelled for each track, so the cancel in onStop ends them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio52999 radio;
        @Override
        protected final Object doInBackground(final Object[] args) {
            final Playlist playlist = radio.playlist;
            boolean result = false;
            if (playlist != null && radio.audioCacheService != null) {
                final boolean wifiConnected = NetworkState.isWifi();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    final boolean isCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem;
                    // Tracks are matched against the service's current item only while the service
                    // plays this playlist; otherwise AudioItem.empty() is compared instead.
                    if (isCurrentPlaylist) {
                        currentItem = radio.audioService.getCurrentItem();
                    }else{
                        currentItem = AudioItem.empty();
                    }
                    for (int size = radio.playlist.size(), i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem track = radio.playlist.getItem(i);
                        if (track != null) {
                            final String url = track.uri;
                            final boolean isCurrentTrack = track.isSameAs(currentItem);
                            if (radio.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A cached flag stays only while Wi-Fi is connected and the
                                    // file exists; otherwise the flag is cleared.
                                    if (!(wifiConnected && radio.cacheFileExists(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                }else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected && radio.cacheFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(url, true);
                                    }else{
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are restarted only while downloads are allowed, and only for
                                // downloadable tracks that are not live streams.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        radio.audioCacheService.download(track.uri);
                                    }
                                }else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING entry that is not the current track
                                    // of this playlist is marked STOPPED.
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's entry then takes the service's state: STREAMING
                            // or PLAYING while playing, PAUSED while paused.
                            if (isCurrentPlaylist) {
                                if (isCurrentTrack) {
                                    if (radio.audioService.isPlaying()) {
                                        CacheItem.CacheState newState;
                                        if (radio.audioService.isStreaming()) {
                                            newState = CacheItem.CacheState.STREAMING;
                                        }else{
                                            newState = CacheItem.CacheState.PLAYING;
                                        }
                                        radio.audioCacheService.setItemStatus(url, newState);
                                        result = true;
                                    }else if (radio.audioService.isPaused()) {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }else{
                    // Without the service only the cached flag and DOWNLOADED state are
                    // reconciled, with the same rules as above.
                    for (int size = radio.playlist.size(), i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem track = radio.playlist.getItem(i);
                        if (track != null) {
                            final String url = track.uri;
                            if (radio.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (wifiConnected && radio.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemFlag(url, false);
                                }else{
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && radio.cacheFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(url, true);
                                    }else{
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }else if (radio.playlist != null) {
                final AudioCacheService service = radio.audioCacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object args) {
            final Boolean result = (Boolean)args;
            // Cancelled runs and runs that changed nothing leave the list as it is.
            if (!isCancelled() && result && radio.trackList != null) {
                final RecyclerView.Adapter adapter = radio.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
