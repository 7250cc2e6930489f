/*
 * Shows a radio station's tracks in a RecyclerView above play, pause and stop controls, and drives
 * a bound AudioService with action intents. The playlist comes either from a playlist manager
 * service, which loads a saved JSON file or expands resource arrays and answers by local
 * broadcast, or is built straight from those arrays in onCreate. onStart binds the player and
 * registers three local receivers, and onStop undoes both. On connection, the activity and the
 * service share one Playlist object when isSameAs matches. Context menu group ids pick the action
 * and item ids pick the row. Track details come from background tasks whose callbacks post their
 * results to the main thread.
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
 * Acts as the click listener for its own control buttons and as the item-click and context-menu
 * callback of the PlaylistAdapter it creates in refreshList, so taps on rows and on buttons all
 * land in this class.
 */
public class Radio53009 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Colour index used only to name the app in share text when nothing better is available; -1
     * means unset, and onCreate replaces it with ColorNames.defaultColor.
     */
    int appColorIndex = -1;
    /**
     * Last text given to setTitleText, kept even when the title view is missing. It survives
     * recreation through the StatusText instance-state key, and the receivers compare it with the
     * no_track string.
     */
    private String statusText;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset, both only while showingTrackInfo is set.
     */
    private View trackInfoView;
    /**
     * Refresh action of the options menu. It is null before the menu exists and after
     * onCreateOptionsMenu removes it; in that case startRefreshAnimation only records the request
     * in refreshInProgress.
     */
    private MenuItem refreshItem;

	/* broadcast receiver members */

    private AudioServiceReceiver audioReceiver;
    /**
     * Non-null only between onStart and onStop; the null checks there stop a second registration
     * with the local broadcast manager.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean cacheConnected;
    private static boolean defaultFlag = true;

    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it whether a
     * parent screen can be navigated to.
     */
    private static AndromoActivity.ParentHelper parentResolver = new AndromoActivity.ParentHelper();

	/* intent request codes */

    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three values serve at once as context menu group ids, as runtime permission request
     * codes and as pendingRequestType, so onContextItemSelected and onRequestPermissionsResult can
     * switch on the same numbers.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

	/* dialog IDs */

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Ringtone-style request awaiting a permission, held as a REQUEST_ type and a playlist
     * position; -1 in either means nothing is pending. Both are set when a request starts and
     * reset when it completes, is denied or is cancelled.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;

    /**
     * The list this screen shows. After the service connects, it may be swapped for the service's
     * own instance when the two match by isSameAs, so both then see one current index and state.
     */
    private Playlist playlist;
    /**
     * True when the track resources need the playlist manager service. In that case the list
     * arrives by broadcast, onRestart may reload it and onStop saves it.
     */
    private boolean playlistExpandable;

    /**
     * Keys in the activity-private preferences: savePlaybackState writes all three, and
     * refreshList reads back the list position.
     */
    private final static String stateNameCurrentTrack = "currentTrack";
    private final static String stateNamePlayerState = "playerState";
    private final static String stateNameListIndex = "listIndex";
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Pending start requests that wait for both a playlist and a bound service. autoPlayTrack
     * comes from the launching intent and beats playFirstOnConnect. Whichever of
     * onServiceConnected or refreshList first has both consumes and clears them.
     */
    private boolean playFirstOnConnect;
    private int autoPlayTrack = -1;
    /**
     * Single reused toast, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

	/* music player service communication */

    private AudioService audioService;
    /**
     * serviceBound turns true on connection; bindRequested turns true as soon as bindService is
     * called. Checking both keeps onStart and playTrack from binding twice, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

	/* context menu options */

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

	/* UI controls */

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

	/* track info dialog values */

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * Vertical scroll of the dialog's scroll view. It is captured in onSaveInstanceState,
     * reapplied after layout in onPrepareDialog, and reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Background fetch feeding the track info dialog. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared when its result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last live stream whose listener stats came back empty. isNewHtml compares against
     * it so that stream is not queried again. It is volatile because a task callback may write it
     * off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be on screen. Its OK button and cancel reset
     * it, and onCreate uses it to shorten the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
     * refreshInProgress holds a refresh animation that was requested while that item did not yet
     * exist.
     */
    private boolean needRefreshAction;
    private boolean refreshInProgress;
    /**
     * Set when a configuration change retains the instance, and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Phase of the pause blink: the next timer tick shows the time when this is true and hides it
     * when false, then flips the flag.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so posted work runs there; task callbacks
     * use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

	/* cache service communication */

    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private CacheBinding cacheBinding;

    /**
     * Local broadcasts: registrations and broadcasts stay within this app's process.
     */
    private LocalBroadcastManager broadcastManager;

	/* screen metrics */

    private int displayRotation = -1;

    /**
     * Colours for control icons and texts, replaced by applyToolbarColor from the toolbar theme or
     * from the swatch callback.
     */
    private int themeTextColor = 0xDFFFFFFF;
    private int themeTintColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Reconciles the activity's playlist with the player once bound. If the service already holds
     * a non-empty playlist, the activity adopts it only when isSameAs matches; if the service
     * holds none or an empty one, it receives the activity's. Pending autoplay requests run only
     * after this hand-over, so the service plays from the right list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service in reference. It is read through get(), so
            // audioService can be null and every later use below checks it.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            // Set before the UI refresh so that later calls such as playTrack see the binding as
            // complete and do not bind again.
            serviceBound = true;
            isTimeDisplayEnabled();
            refreshPlaybackUi();
            // Reopening on a paused track of this list restores the blinking time, since no Paused
            // broadcast arrives while the state stays the same.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here on both sides share one object, so index changes made by the
                        // service show up in the adapter without copying.
                        playlist = servicePlaylist;
                        // 3 is the same player type that is passed as the PLAYER_TYPE extra in
                        // every intent this class sends to the service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or null service playlist is replaced by the activity's, which keeps
                    // whatever index the activity has.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // An explicit track from the launch intent wins. Returning here skips the
                // play-first request, and both flags are cleared so neither replays on a later
                // connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                    return;
                }
                if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its previous reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheConnected = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio53009_cache.dat");

            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            cacheBinding = null;
            isCacheEnabled();
        }
    };

    // toggles the elapsed time visibility while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current phase and then flips it. Starting from false, the
            // first tick hides the time, the second shows it, and so on until stopBlinking forces
            // it visible.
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

    /**
     * Polls the service once and, while it reports playing, reposts itself after 1000 ms, so the
     * chain ends by itself on pause or stop. A position of -1 means no position is known and shows
     * as 0:00. With a seek bar the bar moves too; without one, only the time text changes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isTimeDisplayEnabled();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Starts one ringtone-style request. The type and position are stored first so every later
     * step, from the rationale dialog to onRequestPermissionsResult, can pick them up. Without
     * storage permission it shows a rationale dialog or asks the system directly, using the type
     * as the permission request code. With permission it calls setMediaAs at once and clears the
     * pending pair.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        pendingRequestType = requestCode;
        pendingRequestItem = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // Reads the type from the field at click time rather than from the
                                // parameter; the two agree unless another request started in the
                                // meantime.
                                int requestType = pendingRequestType;
                                ActivityCompat.requestPermissions(Radio53009.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
                                break;
                            }
                            // Cancel and any other button drop the request, as does dismissing the
                            // dialog through the cancel listener below.
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // no explanation needed
                // request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // have permission: proceed
            switch (requestCode) {
                // Maps the request type to the RingtoneManager sound type: 1 is ringtone, 2 is
                // notification and 3 is alarm; other codes do nothing.
                case REQUEST_RINGTONE:
                    setMediaAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setMediaAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setMediaAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestItem = -1;
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the age limit. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the receiver then takes the playlist or falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53009.PlaylistManager.action.LOAD", null, this,
                Radio53009_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53009_playlist.json");
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * May be reached from a background task callback, so only the task fields are cleared here and
     * all dialog work is posted to the main thread.
     */
    void showTrackInfoDialog(final AudioItem item, final ListenerStats stats) {
        currentTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog appears, so the two
                    // are never on screen together.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, stats);
                    // A new track starts at the top; a restored scroll applies only after
                    // recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. Stats are compared by reference with the shared
     * empty instance, so only real results add text. Example: title "Radio" and song title "Song"
     * give "Radio", a blank line, then "Song"; an empty song title leaves just "Radio".
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcast;
        if (stats != null && stats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
            // A non-zero status is shown as online.
            shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Streams have no tag data, so these fields are emptied and onPrepareDialog hides their
        // rows instead of showing values left over from an earlier track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Example: title "Intro", album "Live", artist "Band" gives "Intro (Live, Band)". A shareable
     * uri is appended after a space. A non-empty result is wrapped in the listening_to string;
     * otherwise "" is returned.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artistAlbumText = "";
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            // A field counts only when it is non-null and non-empty, so blank tags never produce
            // empty commas.
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            trackText = item.title;
            // Album, artist and year keep that order and are joined by commas. Example: artist
            // "Band" and year "1999" with no album give " (Band, 1999)"; year alone gives "
            // (1999)".
            if (hasAlbum || hasArtist || hasYear) {
                artistAlbumText += " (";
                if (hasAlbum) {
                    artistAlbumText += album;
                    if (hasArtist) {
                        artistAlbumText += ", " + artist;
                    }
                    if (hasYear) {
                        artistAlbumText += ", " + year;
                    }
                } else if (hasArtist) {
                    artistAlbumText += artist;
                    if (hasYear) {
                        artistAlbumText += ", " + year;
                    }
                } else {
                    if (hasYear) {
                        artistAlbumText += year;
                    }
                }
                artistAlbumText += ")";
            }
            if (artistAlbumText.length() > 0) {
                trackText += artistAlbumText;
            }
            // Only downloadable items append their uri, giving for example "Intro (Live)", a
            // space, then the uri. The space is left out while the text is still empty.
            if (item.isDownloadable()) {
                trackText = (trackText.length() > 0 ? trackText + " " : trackText) + item.uri;
            }
        } else {
            // With no title the uri alone is used. With neither, "" is returned.
            String uri;
            if (item != null && (uri = item.uri) != null && uri.length() > 0) {
                trackText = item.uri;
            }
        }
        // The listening_to string wraps the text. When there is nothing to say, "" is returned so
        // callers can choose their own fallback.
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * Gives the display name of a RingtoneManager sound type for error toasts. Any other type
     * throws IllegalArgumentException, so callers must pass one of the three types handled here.
     */
    private String getRingtoneTypeName(int type) {
        int ringtoneNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(ringtoneNameId);
    }

    /**
     * Always returns "radio_event", built from the lower-cased word and a suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Fixed switches: caching off, time display on, seek bar off and now-playing text on. Being
     * static constants, they give the same answer on every call.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Repeat mode applied to each playlist delivered by the playlist manager broadcasts; always
     * OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * False when the cache service is not connected or the name is null or empty. Otherwise it
     * asks the cache service for the full path and checks that a file exists there.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager. The expander's result is
     * handed over through the manager's static setCurrentPlaylist before the service starts, since
     * the service works on that shared object. The four resource arrays then fill it, and
     * SAVE_AFTER_EXPANDING writes it to the same JSON file that loadPlaylist reads. A
     * PLAYLIST_EXPANDED broadcast delivers the result and stops the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53009.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio53009_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio53009/radio_playlist_327778_271569_53009";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle follows the stored preference, so a rebuilt list keeps the user's choice.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();
        Radio53009_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53009_track_files);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53009_track_titles);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53009_track_descriptions);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53009_track_types);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53009_playlist.json");
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, which may be the
     * same object, then stores the enum name under PLAYLIST_MODE so getPlaylistMode can restore it
     * with valueOf. commit writes synchronously before the toast. Menu items pass a null toast and
     * get no message; the shuffle indicator passes one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (audioService != null && (p = audioService.getPlaylist()) != null) {
            p.shuffleMode = mode;
        }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", (mode.name()));
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the activity's playlist
     * is set directly, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", (mode.name()));
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Hands newPlaylist to the service and keeps the service's position in it. If the service
     * holds a different playlist (not isSameAs), it returns without replacing it. If the
     * service has no playlist, newPlaylist is set directly with no index or state carried over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds the activity's own instance there is no index to carry
                // over, but the state is still copied below.
                if (servicePlaylist != playlist) {
                    // A different list in the service is left alone, so loading this screen's
                    // playlist never takes over another screen's playback.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Prefers the service's index, but only while that index still points at the
                    // service's current item. Otherwise it looks the item up in the new list,
                    // first as an item and then by uri. Example: the service is at index 3 but now
                    // plays an item found at 5 in the new list, so 5 is used.
                    int idx = servicePlaylist.getCurrentIndex();
                    if (idx == -1 || !AudioItem.areSame(servicePlaylist.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            idx = newPlaylist.indexOf(item);
                            if (idx == -1) {
                                idx = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                // Copying the state lets savePlaybackState and the UI see the service's real state
                // on the new object.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its data
     * afterwards. It then scrolls to the saved first row and, if the service is bound, runs any
     * pending autoplay request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio53009);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Uses the activity-private preferences that savePlaybackState writes, falling back to the
        // top row.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(stateNameListIndex, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another list; it
            // never interrupts playback or a paused track of this list. Example: with the service
            // paused on this list, the service keeps its track and the request is dropped.
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track request is consumed even when it did not start playback.
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, returning early also skips clearing playFirstOnConnect,
                // which is already false.
                return;
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * Preferences shared under one fixed file name, holding the shuffle and repeat choices. They
     * are separate from the activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("velvomex.dubstep.music.ru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode: the stored preference first, then the activity's playlist, then
     * the service, and SEQUENTIAL when none exists. A stored value must be an exact enum name, as
     * setShuffleMode writes it, or valueOf throws.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        final String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Records the first fully visible row, and the playlist's state and current index, in the
     * activity-private preferences. It runs from onPause and before a refresh. NO_POSITION, as
     * when no row is fully visible, is stored as 0. Nothing is written before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            // We need to use Activity-specific preferences here!
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(stateNameListIndex, firstItem);
                    if (playlist != null) {
                        editor.putString(stateNamePlayerState, playlist.playerState.name());
                        editor.putInt(stateNameCurrentTrack, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares lists with isSameAs, not identity, so a freshly loaded copy of the same list still
     * counts. Most UI updates and every service broadcast are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Ends with the time visible, so a pause blink can never leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Also looks up the seek bar, which onStop clears, before zeroing it and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * From API 23 the user must grant the write-settings permission on a system screen; on earlier
     * versions it comes with the app, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns false only when the phone type is PHONE_TYPE_NONE; a missing TelephonyManager counts
     * as having a radio. Without a radio, the ringtone entry is hidden and setMediaAs refuses
     * ringtones.
     */
    private boolean hasCellRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio53009_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * If the refresh item exists, its action view is expanded now. Otherwise the request is kept
     * in refreshInProgress and replayed by onCreateOptionsMenu once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Always clears the pending flag, even with no menu item, so a finished refresh is not
     * replayed later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Ignores null or empty messages. The toast is created once with empty text and then reused.
     */
    private void showToast(String message) {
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
     * The playlist manager reads the list to save from its static current playlist, so that is set
     * before the SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53009.PlaylistManager.action.SAVE", null, this,
                Radio53009_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53009_playlist.json");
        Radio53009_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates the title, time and play or pause controls from the service, but only while it plays
     * this list. With no track, the time resets to 0:00.
     */
    private void refreshPlaybackUi() {
        if (audioService == null) {
            return;
        }
        if (isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is rewritten only when the cached view reference is null, as after
                // onStop or playTrack; setTitleText then looks the view up again.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                {
                    int timestamp = audioService.getPosition();
                    setTimeText(timestamp != -1 ? TimeFormatter.format(timestamp) : "0:00");
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        // Starts the progress chain while playing; the chain stops itself once
                        // playback stops.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTitleText(String text) {
        // statusText is stored first, so the text is kept for saving even when the view cannot be
        // found.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service plays this list; in every other case play shows.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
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
     * Plays one row. The index is set on the activity's list, the list is handed to the service,
     * and a play intent with TRACK_INDEX is sent through startService, which keeps the service
     * running apart from the binding. Beyond setting the index, nothing happens when the adapter
     * has no item at that position or audioService is null. recyclerView must already exist.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the reference makes refreshPlaybackUi write the new title.
            trackTitleView = null;
            // If the binding is not marked complete, the same intent is reused to bind; otherwise
            // the UI updates at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Sends one track to SetRingtoneService as a ringtone, notification or alarm sound. The checks
     * run in order: external storage mounted, a playlist present, a valid position, not a live
     * stream, and for ringtones a cell radio. Each failure shows its own long toast and stops.
     */
    private void setMediaAs(int position, int contentType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {// can read/write to external storage
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(contentType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellRadio() && contentType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // The item, the playlist folder and the sound type travel as extras; the
                    // service answers by local broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", contentType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(contentType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the user to open the system write-settings screen for this app. The pending pair is
     * stored first; onActivityResult with REQUEST_WRITE_SETTINGS resumes with
     * requestRingtonePermission if the permission was granted, and drops the request otherwise.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestType = requestCode;
        pendingRequestItem = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers the back key and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        AlertDialog alertDialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * True for any non-null value other than lastBadHtml; null gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * -1 means no text colour was supplied, so it is read from the toolbar theme when that
     * attribute resolves; otherwise the given colour is used. themeTintColor starts equal to it
     * and is refined from the theme. Icons are recoloured with SRC_IN, which keeps their shape and
     * alpha but replaces their colour.
     */
    private void applyToolbarColor(int themeToolbarTextColor) {
        if (themeToolbarTextColor == -1) {
            final int toolbarTheme = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final Context toolbarThemeContext = ThemeAttrs.resolveTheme(this, toolbarTheme);
                themeTextColor = ThemeAttrs.getTextColor(toolbarThemeContext);
            }
        } else {
            themeTextColor = themeToolbarTextColor;
        }
        themeTintColor = themeTextColor;
        final int toolbarTheme = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final Context toolbarThemeContext = ThemeAttrs.resolveTheme(this, toolbarTheme);
            themeTintColor = ThemeAttrs.getTintColor(toolbarThemeContext, themeTextColor);
        }
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeTextColor);
        }
        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeTextColor);
        }
        final ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 means no swatch colour: the controls keep their background but still get their text
     * colours.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeToolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout frame = (LinearLayout) findViewById(R.id.music_controls);
            if (frame != null) {
                frame.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(themeToolbarTextColor);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters here. The controls stub is inflated before the buttons are looked up,
        // the RecyclerView is set up before refreshList can use it, and saved state is read before
        // deciding how to load the playlist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio53009_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id from the inflated layout's root instead of giving it the stub's
            // id.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        // Later code uses recyclerView without null checks, so the layout must contain this view.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appColorIndex == -1) {
            appColorIndex = ColorNames.defaultColor(this);
        }

        boolean hadTrackInfo = false;
        // These keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means a track info fetch was running when the state was saved.
            hadTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // Only a fresh start reads the launch extras, so recreation after a rotation does not play
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        // If the manager is idle, an expandable list is loaded from the saved file with a maximum
        // age of 0 when track info was showing or being fetched, and 24*60*60*1000 = 86,400,000 ms
        // otherwise. A fixed list is built here from the four arrays and shown at once.
        if (!Radio53009_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio53009_track_types, R.array.Radio53009_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long ttl = showingTrackInfo || hadTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(ttl);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio53009/radio_playlist_327778_271569_53009";
                final Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Radio53009_track_files, R.array.Radio53009_track_titles, R.array.Radio53009_track_descriptions, R.array.Radio53009_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getPlaylistMode();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                filledExpander.ownerClass = getClass().getName();
                playlist = filledExpander.build();
                refreshList();
            }
        } else {
            // The manager is busy, so the list will arrive by broadcast. Only the flags are set,
            // and only on a fresh start; the refresh animation resumes if an expansion is under
            // way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio53009_track_types,
                        R.array.Radio53009_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio53009_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the colours come from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The task is cancelled first so its callback does not post dialog work for a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the return from the write-settings screen. If the permission was granted and the
     * pending pair is complete, the request continues to the storage permission step; if it was
     * denied, the pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestItem != -1) {
                    requestRingtonePermission(pendingRequestType, pendingRequestItem);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Coming back to a stopped activity re-syncs an expandable list. EXPANDED triggers a new
     * expansion and SAVED a reload with a one-day age; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio53009_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long ttl = 24 * 60 * 60 * 1000;
                loadPlaylist(ttl);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog scroll is read only while the info dialog shows. Otherwise the key is left
        // out, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Share is pinned to the action bar with its icon while shareVisible holds. The refresh item
     * stays only when needRefreshAction is set, and a refresh requested earlier is replayed now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items set handled to false so the base class sees them too. Repeat items do so only
     * when there is no playlist, and unknown ids always go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        final int id = item.getItemId();
        switch (id) {
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the rebuild so refreshList can return to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                String text = "";
                // Share text priority: first the service's now-playing text, unless it is the
                // no_track text, plus the uri of a downloadable item; then the activity's current
                // item through buildNowPlayingText; finally a listening_to line naming the app
                // colour. Example: now-playing "Song" with a downloadable item becomes the
                // listening_to text for "Song", a space and the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isDownloadable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorNames.getName(this, appColorIndex));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Unhandled items return whatever the base class returns.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles the control buttons and indicators. Play, pause and stop go to the service only when
     * it is bound. Previous and next go to the service only while it plays this list; otherwise
     * they move the local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's list over first, then plays its current index, or
                    // 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles against the stored mode: SEQUENTIAL becomes SHUFFLE and any other mode
                // becomes SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode counts
                // as OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action (6 for info,
     * 1 to 3 for sound types, 4 for share), and its item id is the row position, which
     * onContextItemSelected reads back. Invalid positions get no entries.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellRadio()) {
                menu.add(REQUEST_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(REQUEST_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(REQUEST_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean startedPlayback = false;
        final int id = item.getItemId();
        // -1 is not a position, so such items go to the base class.
        if (id != -1) {
            final int groupId = item.getGroupId();
            // The group id selects the action and the item id is the playlist position, as added
            // in populateContextMenu. Groups 1, 2 and 3 are the REQUEST_ constants, so the
            // same number is passed straight on as the permission request code.
            switch (groupId) {
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch from trackInfoItem.
                case 6: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case REQUEST_RINGTONE: {
                    if (ringtoneAllowed) {
                        // On API 23 and up the write-settings permission is asked for first; the
                        // storage permission follows once it is granted.
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, id);
                        }
                    }
                    break;
                }
                case REQUEST_NOTIFICATION : {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_NOTIFICATION, id);
                        }
                    }
                    break;
                }
                case REQUEST_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, id);
                        }
                    }
                    break;
                }
                // Shares the chosen row, not the playing track. A missing item or list shows a
                // toast, and no share intent is sent.
                case 4: {
                    if (shareAllowed) {
                        AudioItem audioItem = null;
                        CharSequence text = "";
                        if (playlist != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem == null) {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        Intent shareIntent = null;
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() > 0) {
                                text = nowPlaying;
                            }
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorNames.getName(this, appColorIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Downloads the row and plays it when done. The play intent is wrapped in a
                // PendingIntent with a fresh request code, and the list reload intent in another,
                // so each PendingIntent stays distinct. Only downloadable, non-live items qualify.
                case 11: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            final Intent mediaIntent = new Intent("velvomex.dubstep.music.ru.audio.action.PLAY", null, this, AudioService.class);
                            mediaIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", id);
                            mediaIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                mediaIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            mediaIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX", Radio53009_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                mediaIntent.putExtra("velvomex.dubstep.music.ru.extra.TITLE", title);
                            }
                            final Intent loadIntent = Radio53009_PlaylistManager.createLoadIntent(this, "Radio53009_playlist.json");
                            mediaIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, requestCode, mediaIntent, 0);
                            if (pending != null) {
                                // With the cache service bound it is called directly; otherwise
                                // the same request is sent as a DOWNLOAD intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pending);
                                } else {
                                    Intent intent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", true);
                                    intent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT", pending);
                                    startService(intent);
                                }
                                startedPlayback = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only, with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it, nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both groups play the row and count as starting playback.
                case 14:
                case 15: {
                    playTrack(id);
                    startedPlayback = true;
                    break;
                }
                // Pause and stop apply only when the row is the current track of the list the
                // service is playing.
                case 16: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Stops the row if it is the current track of this list and resets its download
                // progress to 0; otherwise it only resets the progress, which needs the cache
                // service. The rows are redrawn only when something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setDownloadProgress(playlist.getItem(id).uri, 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getItem(id).uri, 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file directly or through a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups go to the base class and skip the playback bookkeeping below.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            if (startedPlayback) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Codes 1 to 3 are the request types used by requestRingtonePermission. A grant applies the
     * stored position with the matching sound type; a denial does nothing. The pending pair is
     * cleared in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds to the player and registers the three local receivers. BIND_AUTO_CREATE creates the
     * service if needed, and the connection callback then does the playlist hand-over. Each
     * receiver's filter lists the actions its onReceive checks.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("velvomex.dubstep.music.ru.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.Radio53009.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53009.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53009.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Returns at once while audioService is still null, as on the first start before the
        // connection arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshList can restore it.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, then cancels
     * the sync task, unbinds, stops blinking and unregisters every receiver. Views cached here are
     * cleared so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (Radio53009_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            // Detach from existing audio service
            unbindService(playerConnection);
            // Unbinding also covers a bind that was requested but not yet connected; both flags
            // are reset so onStart binds again.
            serviceBound = bindRequested = false;
        }
        stopBlinking();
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Turns player broadcasts into UI updates. Every broadcast is ignored unless the service plays
     * this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
                intent.getIntExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is parsed with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing already shows the pause button and a zero time, before any audio
                    // starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    }
                    // A pause makes the time blink until play, stop or preparing ends it.
                    case Paused: {
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after any state change so their indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action)) {
                final String text;
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    text = formatTime(position);
                    setTimeText(text);
                } else {
                    isTimeDisplayEnabled();
                    int position = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    text = formatTime(position);
                    setTimeText(text);
                }
            } else if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the player is
                // stopped, unless the title already reads no_track. Example: stopped with title
                // "Song" gives ""; stopped with title no_track shows the new text.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
            } else if (!"velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(action)
                    && "velvomex.dubstep.music.ru.broadcast.ERROR".equals(action)) {
                // This branch runs only for ERROR broadcasts; TRACK_CHANGED falls through with no
                // action.
                String text = intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTitleText(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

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
     * Reacts to the playlist manager. LOADED and EXPANDED adopt its current playlist with the
     * fixed repeat mode and the stored shuffle mode, sync it with the service and redraw.
     * NOT_LOADED starts an expansion, and an ERROR for expanding stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final boolean loaded = "velvomex.dubstep.music.ru.Radio53009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean autoPlay = false;
            if (loaded) {
                // Decided before playlist is replaced: the service takes the new list directly
                // when it has none, or when it holds the same list as the old one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    autoPlay = true;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist newPlaylist = Radio53009_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries over the service's position and state but leaves
                    // a different list in the service alone; the autoPlay step below then hands
                    // over the list when allowed.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is saved straight back to its file.
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    refreshPlaybackUi();
                    // A paused track of this list blinks again, as it does on connection.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("velvomex.dubstep.music.ru.Radio53009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same steps as LOADED, minus saving, which the expansion already did through
            // SAVE_AFTER_EXPANDING.
            if ("velvomex.dubstep.music.ru.Radio53009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    autoPlay = true;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist newPlaylist = Radio53009_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                stopRefreshAnimation();
                return;
            }
            // This branch runs only for ERROR broadcasts; PLAYLIST_SAVED needs no action.
            if (!"velvomex.dubstep.music.ru.Radio53009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "velvomex.dubstep.music.ru.Radio53009.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only an expansion error affects the UI here, by stopping the refresh
                    // animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the dialogs each time they are shown. DIALOG_TRACK_INFO copies the stored fields into
     * its view, hiding the heading, rule and text of any empty section; DIALOG_GETTING_TRACK_INFO
     * starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title string.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                        } else {
                            // Without a description view, the method returns early and skips the
                            // scroll restore.
                            return;
                        }
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the pending layout pass, once
                            // the content has its height.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO : {
                // Chooses the fetch by item type. Live streams get listener stats from their uri,
                // unless it equals lastBadHtml, in which case empty stats are shown at once. Other
                // items get tag data from an asset file descriptor or, for remote items, from the
                // uri.
                final AudioItem pendingItem = this.trackInfoItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewHtml(pendingItem.uri)) {
                            this.trackInfoItem = pendingItem;
                            RemoteInfoTask2.DownloadListener callback = new RemoteInfoTask2.DownloadListener() {
                                @Override
                                public void onStatsLoaded(ListenerStats stats) {
                                    // Empty stats mark the stream's uri as bad, so the next
                                    // request for it skips the network.
                                    if (stats == ListenerStats.empty()) {
                                        // remember the failing status page so it is not fetched again
                                        lastBadHtml = pendingItem.uri;
                                        stats = ListenerStats.empty();
                                    }
                                    showTrackInfoDialog(pendingItem, stats);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // the empty stats that follow mark the failure
                                }
                            };
                            // Stored as currentTask so that cancelling the progress dialog or
                            // destroying the activity can cancel it.
                            RemoteInfoTask2 task = new RemoteInfoTask2(callback);
                            currentTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        } else {
                            showTrackInfoDialog(pendingItem, ListenerStats.empty());
                        }
                    } else {
                        this.trackInfoItem = pendingItem;
                        final TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // Every field tolerates a null info; the title falls back to the
                                // item's own title when the tag title is null or empty.
                                final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                                // Cleared before posting, so the progress dialog's cancel listener
                                // no longer finds a task to cancel.
                                currentTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = pendingItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (pendingItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            currentTask = task;
                            try {
                                // Asset names are relative to the playlist folder when one is set.
                                // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                String fileName = pendingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the progress dialog is removed
                                // and no info dialog follows.
                                e.printStackTrace();
                                currentTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            this.currentTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // Without a pending item there is nothing to fetch, so the removal is posted
                    // to run after this method returns.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Creates each dialog once, and the activity keeps it until removeDialog is called. Closing
     * the info dialog by OK or by cancel resets showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                final int titleId = R.string.track_info_dialog_title;
                DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setTitle(titleId)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, closeListener)
                                .setOnCancelListener(cancelListener);
                return builder.create();

            }
            case DIALOG_GETTING_TRACK_INFO: {
                // An indeterminate progress dialog. Cancelling it cancels any running fetch and
                // removes the dialog, so the next request builds it again.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Reconciles the cache service's entries for every playlist item with the files on disk and
     * with playback, then redraws the list if anything changed; activity must be set before
     * execute. With the player bound, it also downloads QUEUED items while online, stops PLAYING
     * or STREAMING entries that are not the current track, and marks the current track as PLAYING,
     * STREAMING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio53009 activity;

        /**
         * Skips the redraw when the task was cancelled or nothing changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist cachePlaylist = activity.playlist;
            boolean madeCacheChanges = false;
            if (cachePlaylist != null && activity.audioCacheService != null) {
                final boolean isWifi = NetworkState.isWifi();
                final boolean isOnline = NetworkState.isOnline();
                if (activity.audioService != null) {
                    final boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, current is AudioItem.empty(), and
                    // isCurrentItem is computed against it.
                    final AudioItem current = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    madeCacheChanges = false;
                    // The loop checks isCancelled on each item, so cancelling the task in onStop
                    // ends it partway through.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached entry keeps its flag only when isWifi holds and the
                                // file exists; otherwise the flag is cleared. A DOWNLOADED entry
                                // without the flag gains it under the same test, or falls back to
                                // NONE.
                                if (cacheItem.cached) {
                                    boolean fileCached = isWifi && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!fileCached) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        madeCacheChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileCached = isWifi && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (fileCached) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    madeCacheChanges = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED items start downloading only while online, and only if
                                // they are downloadable and not live.
                                if (isOnline && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    madeCacheChanges = true;
                                }
                            }

                            // The current track's status follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped player leaves the
                            // status unchanged.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    madeCacheChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    madeCacheChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, only the cached flag and DOWNLOADED states are
                    // reconciled, by the same rules. continue skips entries that need no change,
                    // so they do not count as changes.
                    final int count = activity.playlist.size();
                    madeCacheChanges = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileCached = isWifi && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (fileCached) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileCached = isWifi && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (fileCached) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                madeCacheChanges = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(madeCacheChanges);
        }

        @Override
        protected void onCancelled() {
        }
    }
}
