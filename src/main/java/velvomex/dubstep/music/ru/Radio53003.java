/*
 * Shows a radio playlist in a RecyclerView and drives AudioService to play it, mirroring the
 * service's broadcasts in the play, pause and stop controls, the time text and the track title.
 * The playlist is either built at once from resource arrays in onCreate or requested from
 * Radio53003_PlaylistManager with start-service intents. In the second case
 * PlaylistManagerReceiver takes the result from the manager's static current playlist and hands it
 * to the service. Long-press actions open a track info dialog filled by background fetch tasks, or
 * run a settings-then-storage permission flow before SetRingtoneService is asked to set a sound.
 * Binding and local receivers are set up in onStart and torn down in onStop, while
 * onSaveInstanceState and onCreate carry dialog, status and refresh state across recreation.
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

public class Radio53003 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * One helper shared by every instance of this activity, consulted by isParentReachable with
     * the "material" key.
     */
    private static AndromoActivity.ParentHelper navHelper = new AndromoActivity.ParentHelper();

    /**
     * Set to true when the framework asks for a non-configuration instance, and back to false by
     * the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Item whose track info is being fetched while progress dialog 3 is up; non-null marks a fetch
     * in flight. It is saved under "GettingTrackInfo", and onCreate treats a restored value like
     * an open info dialog, so the playlist reload then uses a max age of 0. It is cleared when
     * results arrive, on cancel and in onDestroy.
     */
    AudioItem pendingAudioItem;
    /**
     * The background task fetching info for pendingAudioItem. Cancelling the progress dialog or
     * destroying the activity cancels it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address of a live stream whose status page was reported as missing or as not a stats page.
     * isNewHtml compares against it so that stream skips the network fetch next time, and it
     * survives recreation under the "LastBad7Html" key. It is written from a task callback, and
     * volatile makes that write visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * Whether the refresh item stays in the options menu. It is set when the playlist comes from
     * the playlist manager and is restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Deferred request to show refresh progress. updateRefreshVisibility sets it when the menu
     * item does not exist yet, and onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressWhenReady;
    private Playlist playlist;
    /**
     * True when the resource arrays describe tracks the playlist manager must expand. It decides
     * between asking the manager and building the playlist inline, whether onRestart refreshes it,
     * and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog (id 2) is meant to be shown. Its OK button and its cancel
     * reset it, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState and reapplied
     * after the description is set, so a rotation keeps the reading position.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog's sections, filled by applyTrackInfo or the file-tag listener.
     * Each is saved on its own so the dialog can be rebuilt after recreation, and an empty or null
     * text hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Display rotation read in onCreate; -1 means the display was not available.
     */
    private int startRotation;
    private MenuItem refreshMenuItem;

    private CacheBinding audioHelper;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;

    /**
     * Color whose name is used in the fallback share text. -1 means unset and is replaced in
     * onCreate by the default from ColorNames.
     */
    int themeColor = -1;
    private int toolbarColor;
    private int textColor;
    private int accentColor;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission dialog or on the system write-settings screen; -1 in both means no request is
     * pending. They have to survive between the request and its callback because the callbacks
     * receive only a request code.
     */
    private int permissionRequestCode;
    private int permissionItemIndex;
    /**
     * Loaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * Switches for the context-menu entries and their handlers. The constructor enables only
     * sharing, so the ringtone, notification and alarm branches stay off unless these change.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;

    /**
     * One Toast reused by showToast, so a new message replaces the visible text instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * True between bindService and onServiceConnected. Together with serviceBound it keeps onStart
     * from binding twice and lets onStop unbind a connection that has not connected yet.
     */
    private boolean serviceBinding = false;
    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing, so it can be
     * saved under "StatusText" and compared against the no-track string.
     */
    private String statusText;

    /**
     * shareVisible controls whether the share action goes into the menu. timeVisible is the blink
     * phase: the next timer tick shows the time when it is true and hides it when false.
     */
    private boolean shareVisible;
    private boolean timeVisible;

    /**
     * Created with the looper of the thread that constructs the activity, so every runnable posted
     * here runs on that thread; dialog work started from fetch callbacks goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Drives the paused-state blink of the time text through the runnable set in the constructor;
     * startBlinking starts it and stopBlinking stops it.
     */
    private BlinkTimer repeatingTimer;

    /**
     * Polls the service position once a second while playing; set in the constructor and posted by
     * syncPlaybackUi.
     */
    private Runnable positionUpdater;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none. It is used once, by the service connection or by refreshPlaylistView, and then
     * reset.
     */
    private int autoPlayTrack;
    /**
     * Request to start track 0 once both a playlist and the service exist. onCreate clears it, and
     * the same two places consume it.
     */
    private boolean autoPlayPending;

    /**
     * Sets feature switches and sentinels before onCreate. Only sharing is allowed, the player
     * type starts as STREAM, and the -1 values mark rotation, auto-play and permission state as
     * unset. The text and accent colors hold until applyToolbarTheme runs at the end of onCreate.
     */
    public Radio53003() {
        super();
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareVisible = true;
        this.timeVisible = false;
        this.startRotation = -1;
        this.autoPlayTrack = -1;
        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.textColor = 0xdfffffff;
        this.accentColor = 0xdfffffff;

        // Each tick flips the time text between visible and invisible. timeVisible starts false,
        // so the first tick hides the text, the second shows it, and so on, and stopBlinking
        // forces it visible again. Nothing happens until the time view has been looked up.
        this.repeatingTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio53003.this.timeCurrentView != null) {
                    TextView view;
                    int visibility;
                    if (Radio53003.this.timeVisible) {
                        view = Radio53003.this.timeCurrentView;
                        visibility = View.VISIBLE;
                    } else {
                        view = Radio53003.this.timeCurrentView;
                        visibility = View.INVISIBLE;
                    }

                    view.setVisibility(visibility);
                    Radio53003.this.timeVisible = !Radio53003.this.timeVisible;
                }

            }
        });
        // Refreshes the seek bar and time text from the service, then reschedules itself after
        // 1000 ms only while the service reports playing, so pausing or stopping ends the loop on
        // the next tick. A position of -1 means none is known and is shown as "0:00". Without a
        // seek bar it posts through the time view, which setTimeText, called just before, looks up
        // if needed.
        this.positionUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio53003.this.audioService != null) {
                    int position;
                    if (Radio53003.this.seekBar != null) {
                        position = Radio53003.this.audioService.getPosition();
                        if (position != -1) {
                            Radio53003.this.seekBar.setProgress(position);
                            Radio53003.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio53003.this.seekBar.setProgress(position);
                            Radio53003.this.setTimeText("0:00");
                        }

                        if (Radio53003.this.audioService.isPlaying()) {
                            Radio53003.this.seekBar.postDelayed(Radio53003.this.positionUpdater, 1000L);
                        }
                    } else {
                        hasTimeDisplay();
                        position = Radio53003.this.audioService.getPosition();
                        if (position != -1) {
                            Radio53003.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio53003.this.setTimeText("0:00");
                        }

                        if (Radio53003.this.audioService.isPlaying()) {
                            Radio53003.this.timeCurrentView.postDelayed(Radio53003.this.positionUpdater, 1000L);
                        }
                    }

                }
            }
        };
    }

    /**
     * Builds the long-press menu for the row at position. The menu group encodes the action and
     * the item id carries the track index, which onContextItemSelected reads back: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. Track info needs a non-null item,
     * the ringtone entry also needs a cellular radio, and an invalid position adds nothing.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem selectedItem = this.playlist.getItem(position);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text for an item. Title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". Web links get the uri appended after a space. Without a title, the uri alone is
     * used; with neither, an empty string is returned without listening_to.
     */
    private String buildListeningText(AudioItem listening) {
        String info = "";
        if (listening != null) {
            String trackTitle = listening.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = listening.artist;
                String trackAlbum = listening.album;
                String trackYear = listening.year;
                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;
                // Details list only the parts present, separated by commas. Album "LP" and year
                // "1999" without an artist give "Song (LP, 1999)", and an artist "A" alone gives
                // "Song (A)".
                if (haveArtist || haveAlbum || haveYear) {
                    String details = trackTitle + " (";
                    if (haveArtist) {
                        details += trackArtist;
                        if (haveAlbum) {
                            details += ", " + trackAlbum;
                        }
                        if (haveYear) {
                            details += ", " + trackYear;
                        }
                    } else if (haveAlbum) {
                        details += trackAlbum;
                        if (haveYear) {
                            details += ", " + trackYear;
                        }
                    } else if (haveYear) {
                        details += trackYear;
                    }
                    trackTitle = details + ")";
                }

                // For downloadable items the address follows the title after a space, so title
                // "Song" with uri U gives "Song U".
                if (listening.isDownloadable()) {
                    info = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + listening.uri;
                } else {
                    info = trackTitle;
                }
            } else {
                String trackFilename = listening.uri;
                if (trackFilename != null && trackFilename.length() > 0) {
                    info = listening.uri;
                }
            }
        }

        // The empty result tells callers that nothing was known, so they can fall back to naming
        // the theme color.
        return info.length() > 0 ? getString(R.string.listening_to, info) : "";
    }

    /**
     * Yields "radio_event": the type name is lower-cased before the suffix is added.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Fixed feature switches for this screen: no seeking, a time display, now-playing text, no
     * audio cache and repeat off. getRepeatMode is applied to every playlist the manager delivers,
     * so a loaded playlist starts with repeat OFF whatever REPEAT_MODE holds. isCacheEnabled is
     * the value the service connection passes to setAutoPlay.
     */
    private static boolean isSeekEnabled() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Negative positions are dropped, so playTrack only gets real row indexes.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * First step for setting a sound file. It records the group and track so later callbacks can
     * resume, then checks write access to external storage (0 is PERMISSION_GRANTED). Without
     * access, a rationale dialog or the system prompt follows, and onRequestPermissionsResult
     * finishes the job with the group as request code. With access, the group maps to the ringtone
     * type: 1 gives 1 (ringtone), 2 gives 2 (notification) and 3 gives 4 (alarm), matching the
     * RingtoneManager type values, and the pending state is cleared.
     */
    private void handleStoragePermission(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String prompt = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative button and -1 the positive one. Only the positive
                        // button goes on to the system permission prompt, reusing the stored
                        // request code; any other outcome drops the pending request.
                        switch (which) {
                            case -2:
                                Radio53003.this.permissionRequestCode = -1;
                                Radio53003.this.permissionItemIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio53003.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio53003.this.permissionRequestCode);
                                break;
                            default:
                                Radio53003.this.permissionRequestCode = -1;
                                Radio53003.this.permissionItemIndex = -1;
                        }

                    }
                };
                // Dismissing with back or an outside touch counts as a refusal, so the stored
                // request is cleared and no later callback reads stale values.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio53003.this.permissionRequestCode = -1;
                        Radio53003.this.permissionItemIndex = -1;
                    }
                };
                this.showConfirmDialog(prompt, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    this.setAsRingtone(itemIndex, 1);
                    break;
                case 2:
                    this.setAsRingtone(itemIndex, 2);
                    break;
                case 3:
                    this.setAsRingtone(itemIndex, 4);
                    break;
                default:
                    break;
            }

            this.permissionRequestCode = -1;
            this.permissionItemIndex = -1;
        }
    }

    /**
     * Used when the app may not change system settings. The positive button opens the system
     * screen for this package with request code 50. onActivityResult then rechecks the permission
     * and, if it was granted, moves on to the storage check with the stored group and track; every
     * other outcome clears them.
     */
    private void handleSettingsPermission(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = itemIndex;
        String prompt = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio53003.this.permissionRequestCode = -1;
                        Radio53003.this.permissionItemIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
                        Radio53003.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio53003.this.permissionRequestCode = -1;
                        Radio53003.this.permissionItemIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio53003.this.permissionRequestCode = -1;
                Radio53003.this.permissionItemIndex = -1;
            }
        };
        this.showConfirmDialog(prompt, listener, cancelListener);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument, so callers
     * handle -1 and -2 in one switch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and a not-loaded answer makes it expand the playlist from resources
     * instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("velvomex.dubstep.music.ru.Radio53003.PlaylistManager.action.LOAD", null, this, Radio53003_PlaylistManager.class);
        loadIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53003_playlist.json");
        loadIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Final step of a live-stream info fetch. The task and pending item are cleared at once, so a
     * state save from here on does not restore a fetch. The dialog swap is posted to the handler
     * so showDialog and removeDialog run on the handler's thread whatever thread calls this. The
     * progress dialog is removed before the info dialog shows, and the scroll resets to the top
     * for the new content.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
        this.trackInfoTask = null;
        this.pendingAudioItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio53003.this.removeDialog(3);
                    Radio53003.this.applyTrackInfo(item, listenerStats);
                    Radio53003.this.trackInfoScrollY = 0;
                    Radio53003.this.showingTrackInfo = true;
                    Radio53003.this.showDialog(2);
                    Radio53003.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * ListenerStats.empty() is compared by reference, so that instance acts as the "no stats"
     * value. With stats, the stream title follows the item title after a blank line: "Station" and
     * "Live set" become "Station", an empty line, then "Live set". A status of 0 shows offline,
     * and any other value shows online. Artist, album and year are always cleared here, so those
     * dialog sections stay hidden after a stats fetch; a file's listener then sets the tags it read.
     */
    private void applyTrackInfo(AudioItem item, ListenerStats listenerStats) {
        String shoutcastText;
        if (listenerStats != null && listenerStats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = listenerStats.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + listenerStats.getSongTitle() : item.title;
            // Stats lines come in a fixed order with no trailing separator: online or offline,
            // current and unique listeners, peak, maximum, then bitrate.
            shoutcastText = new StringBuilder().append(getString(
                    listenerStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator).append(
                    getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners)).append(lineSeparator).append(
                    getString(R.string.metadata_peak_listeners, listenerStats.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, listenerStats.maxListeners)).append(lineSeparator).append(
                            getString(R.string.metadata_bitrate, listenerStats.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Builds the screen and decides where the playlist comes from. It inflates the controls,
     * restores dialog and refresh state and reads a one-time auto-play index. It then either asks
     * the manager to load or expand the playlist asynchronously, or builds the playlist from
     * resource arrays right away. Binding is left to onStart, so playback UI is synced once the
     * service connects.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio53003_activity_title);
        // The stub is replaced by the radio controls layout; -1 (View.NO_ID) keeps the inflated
        // root's own id. If inflation yields no view, the stub is hidden.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View preInflatedView = controlsStub.inflate();
            if (preInflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are optional in the layout, so each is looked up only if not already known
        // and wired to onClick only if found.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The recycler view is required here; refreshPlaylistView attaches the adapter later, once
        // a playlist exists.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeColor == -1) {
            this.themeColor = ColorNames.defaultColor(this);
        }

        boolean showingTrackInfo;
        // The local showingTrackInfo can differ from the field: a restored pending fetch forces it
        // true without marking the dialog shown, and it only feeds the playlist max age below. The
        // keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingAudioItem != null) {
                showingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Shows the saved status text right away, so the title is not empty while waiting for
            // the service to report.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        Intent intent = this.getIntent();

        // Launch extras are read only on a fresh start, so recreation after a rotation does not
        // replay the auto-play track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested from the manager with a
        // one-day age limit (86,400,000 ms = 24 × 60 × 60 × 1000), or 0 when a track info dialog
        // is open or pending, which forces a fresh load. Otherwise the playlist is built inline
        // from the resource arrays with the stored shuffle mode and repeat off, and shown at once.
        // While the manager is busy, its broadcast will deliver the playlist, so only the refresh
        // flags are set.
        if (!Radio53003_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio53003_track_types, R.array.Radio53003_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis = 86400000L;
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio53003/radio_playlist_327778_271569_53003";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Radio53003_track_files, R.array.Radio53003_track_titles, R.array.Radio53003_track_descriptions, R.array.Radio53003_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();

                // The id is the class name, the same value expandPlaylist uses for the playlists
                // it builds.
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // Playlist is being loaded or expanded
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio53003_track_types, R.array.Radio53003_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Only a running expansion shows the refresh progress; a plain load does not.
            if (Radio53003_PlaylistManager.isExpanding(this)) {
                this.updateRefreshVisibility();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Rotation is recorded once here; if the display is missing, startRotation stays -1.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();

        if (display != null) {
            this.startRotation = display.getRotation();
        }

        this.applyToolbarTheme(-1);
    }

    /**
     * Sets the text color for the controls and tints the play, pause and stop icons. An argument
     * of -1 means take the color from the toolbar theme attribute, and if that attribute is
     * missing the previous textColor stays. Since -1 is also opaque white as an ARGB int, a swatch
     * text color of 0xFFFFFFFF takes the theme path too. The accent color is the theme's tint for
     * the chosen text color, or equals the text color when there is no theme.
     */
    private void applyToolbarTheme(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchTextColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, toolbarTheme));
                this.textColor = swatchTextColor;
            }
        } else {
            this.textColor = swatchTextColor;
        }

        this.accentColor = this.textColor;
        int toolbarTheme = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeAttrs.getTintColor(ThemeAttrs.resolveTheme(this, toolbarTheme), this.textColor);
        }

        ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView) this.findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.textColor);
        }

        TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.textColor);
        }

        playIcon = (ImageView) this.findViewById(R.id.stop);
        if (playIcon != null) {
            playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Called with colors picked for the toolbar. A background other than -1 is also painted behind
     * the music controls bar, and the text color goes through applyToolbarTheme with the same -1
     * rule.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int textColor) {
        if (background != -1) {
            this.toolbarColor = background;
            LinearLayout controlsView = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(textColor);
    }

    /**
     * The audio_main layout must provide the controls stub, the recycler and the ad container that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * 2 is SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar. The refresh item is kept only
     * when the playlist is managed. Its reference is stored so updateRefreshVisibility can expand
     * its action view, and a progress request made before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuBuilder = this.getMenuInflater();
        menuBuilder.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.updateRefreshVisibility();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuBuilder, menu, false);
    }

    /**
     * Menu dispatch. Shuffle choices are applied but reported as unhandled, so the base class also
     * sees them. Any unhandled item goes to super, whose answer counts only when it is true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before a refresh, so refreshPlaylistView can return to
            // it in the rebuilt list.
            case R.id.refresh:
                this.savePrefs();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share text is picked in order. First comes the service's now-playing text, unless it
            // is the no-track text, plus the item address for downloadable items. Then the
            // playlist's current item through buildListeningText, and last a fallback naming the
            // theme color. Example: now playing "Artist - Song" on a downloadable item gives the
            // listening_to text, a space and the address.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isDownloadable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    shareText = this.buildListeningText(audioItem);
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ColorNames.getName(this, this.themeColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop goes out as a start-service intent with the service's own stop action and
            // class, so the service receives it through its intent path.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    /**
     * Dispatches long-press actions. The item id is the track index set in populateContextMenu,
     * and -1 goes to the base class. Group 6 opens the info flow, while groups 1 to 4 and 11 to 19
     * run the actions below. A plain break inside the inner switch reaches the analytics calls and
     * returns true, and break groups skips them; either way the event counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                groups:
                switch (groupId) {
                    // Sound groups need two grants before setAsRingtone runs: write access to
                    // system settings first, through the settings screen if missing, then storage
                    // access. A disabled switch falls through as handled with no action.
                    case 1:
                        if (this.ringtoneAllowed) {
                            if (this.canWriteSettings()) {
                                this.handleStoragePermission(1, itemId);
                                return true;
                            }
                            this.handleSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (this.canWriteSettings()) {
                                this.handleStoragePermission(2, itemId);
                                return true;
                            }
                            this.handleSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (this.canWriteSettings()) {
                                this.handleStoragePermission(3, itemId);
                                return true;
                            }
                            this.handleSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    // Shares one specific row, and an empty text shares the theme color name
                    // instead. A missing playlist or item shows an error toast and no share sheet.
                    case 4:
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    String listeningText = this.buildListeningText(selectedItem);
                                    String shareText = listeningText.length() == 0
                                            ? this.getString(R.string.listening_to, ColorNames.getName(this, this.themeColor)) : listeningText;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Download, then play. The play intent carries the track index, player
                            // type 3, the playlist id, the manager action prefix, an optional
                            // title and a PendingIntent that reloads the saved playlist. It is
                            // itself wrapped as a PendingIntent for the cache service to fire
                            // after the download. Each PendingIntent gets a fresh request code
                            // from RequestCodes.next, so it does not match an existing one and
                            // reuse that one's older extras. Live streams and non-downloadable
                            // items are skipped.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = selectedItem.title;
                                        Intent playIntent = new Intent("velvomex.dubstep.music.ru.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX", Radio53003_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("velvomex.dubstep.music.ru.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio53003_PlaylistManager.createLoadIntent(this, "Radio53003_playlist.json");
                                        playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoPlayIntent != null) {
                                            // A bound cache service takes the request directly;
                                            // otherwise the same request goes out as a DOWNLOAD
                                            // intent with the auto-play extras.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.downloadFile(selectedItem.uri, false, true, autoPlayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null,
                                                    this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", selectedItem.uri);
                                            downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Plain download with no playback afterwards. A bound cache service is
                            // called directly; otherwise a DOWNLOAD intent with AUTOPLAY false is
                            // sent.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.download(selectedItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Cancelling works only through a bound cache service; there is no
                            // intent path for it.
                            case 13:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    if (selectedItem != null) {
                                        this.audioCacheService.cancelDownload(selectedItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            // Groups 14 and 15 both start the chosen track through playTrack.
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            // Pause and stop act only when the service is on this playlist and the
                            // row is its current track; the service's auto-play is switched off
                            // before the action is sent.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            // Resets the cache progress of the row to 0. If the row is the track
                            // now playing on this playlist, playback stops first; otherwise a
                            // bound cache service is required. The list is redrawn only when
                            // something changed and an adapter exists.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.stopPlayback();
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setDownloadProgress(this.playlist.getItem(itemId).uri, 0);
                                        }
                                        changed = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setDownloadProgress(this.playlist.getItem(itemId).uri, 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Deletes the cached copy, either directly or through a DELETE intent
                            // when the cache service is not bound.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    if (selectedItem != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCachedFile(selectedItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DELETE", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", selectedItem.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    this.pendingAudioItem = selectedItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. When the menu is not
     * built yet, the request is remembered in progressWhenReady.
     */
    private void updateRefreshVisibility() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh progress if the item exists and drops any deferred request.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Rebuilds the playlist from resources through the manager. A playlist with the current
     * shuffle mode is stored in the manager before the service starts, and the intent names the
     * resource arrays and asks for a save afterwards. The PLAYLIST_EXPANDED broadcast later
     * delivers the result and hides the progress shown here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("velvomex.dubstep.music.ru.Radio53003.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio53003_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio53003/radio_playlist_327778_271569_53003";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio53003_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53003_track_files);
        expandIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53003_track_titles);
        expandIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53003_track_descriptions);
        expandIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53003_track_types);
        expandIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53003_playlist.json");
        expandIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.updateRefreshVisibility();
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll row, then runs a one-time
     * auto-play. The activity itself is passed as the click and context-menu listener.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio53003));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // getPreferences(0) is this activity's private preference file, where savePrefs wrote
        // listIndex; 0 is used when nothing was saved.
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play runs only with both a playlist and the service present; otherwise the service
        // connection handles it. An explicit index wins over the pending flag. It plays only if
        // the service is stopped, or paused on another playlist, since && binds tighter than ||,
        // so a pause on this same playlist is left alone. The explicit index is cleared even when
        // nothing played.
        if (this.playlist != null && this.audioService != null) {
            boolean samePlaylist;
            if (this.autoPlayTrack >= 0) {
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            } else {
                return;
            }

            this.autoPlayPending = false;
        }

    }

    /**
     * A named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * per-activity file used for the list scroll.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("velvomex.dubstep.music.ru.AudioActivity", 0);
    }

    /**
     * Resolves the shuffle mode from the stored name first; valueOf throws for a name that is not
     * a ShuffleMode. After that it tries the current playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = this.getPrefs();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode sm = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (sm == null) {
            if (this.playlist != null) {
                sm = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                sm = this.audioService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return sm;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object, and persists it with commit, which writes synchronously. A non-empty message is
     * shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode sm, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = sm;
        }

        Playlist p = null;
        if (this.audioService != null) {
            p = this.audioService.getPlaylist();
        }

        if (p != null) {
            p.shuffleMode = sm;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", sm.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Follows the same pattern as setPlaylistMode, except that the service gets the change through
     * its own setRepeatMode call.
     */
    private void setRepeatMode(Playlist.RepeatMode rm, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(rm);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = rm;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", rm.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    private void showToast(String message) {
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
     * statusText is recorded before the view lookup, so it is saved even when the title view is
     * missing.
     */
    private void setTrackTitle(String status) {
        this.statusText = status;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(status);
        }

    }

    /**
     * Before API 23 no such permission check exists, so it is treated as granted.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            granted = Settings.System.canWrite(this);
        }

        return granted;
    }

    private void setTimeText(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }

    }

    /**
     * Brings the controls in line with the service, but only when it is on this playlist. The
     * title is fetched only when the view reference was cleared, as playTrack and onStop do, so a
     * fresh track title replaces the old one. Position polling starts only while playing.
     */
    private void syncPlaybackUi() {
        int position;
        if (this.audioService != null) {
            if (this.isPlayingThisPlaylist()) {
                if (this.audioService.hasTrack()) {
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    position = this.audioService.getPosition();
                    if (position != -1) {
                        this.setTimeText(TimeFormatter.format(position));
                    } else {
                        this.setTimeText("0:00");
                    }

                    if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                        this.timeCurrentView.postDelayed(this.positionUpdater, 1000L);
                    }
                } else {
                    this.setTimeText("0:00");
                }

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Starts a track. It marks the track current, takes the item from the adapter and, if the
     * service exists, hands over the playlist and sends a PLAY intent with the index. An unbound
     * service is then bound (flag 1 is BIND_AUTO_CREATE) and syncs in onServiceConnected, while a
     * bound one syncs now. Without a service, only the current index moves.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem playingItem = null;
        if (adapter != null) {
            playingItem = (AudioItem) adapter.getItem(position);
        }

        if (playingItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent openIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            openIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", position);
            this.startService(openIntent);
            // Cleared so that syncPlaybackUi looks the view up again and sets the new now-playing
            // text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(openIntent, this.audioServiceConnection, 1);
            } else {
                this.syncPlaybackUi();
            }
        }

    }

    /**
     * Sends the selected track to SetRingtoneService as a ringtone (1), notification (2) or alarm
     * (4) sound after some checks. External storage must be mounted, the index valid and the track
     * not a live stream, and a ringtone also needs a cellular radio. Each failing check shows its
     * own toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    boolean isLive = item.type.isLiveStream();
                    if (isLive) {
                        String msg = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneLabel(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (!this.hasCellularRadio() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringIntent = new Intent(this, SetRingtoneService.class);
                            ringIntent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", item);
                            ringIntent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            ringIntent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(ringIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneLabel(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps the ringtone type to its label. Any type other than 1, 2 or 4 throws, so callers must
     * pass the mapped values.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            case 4:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(labelId);
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE; a missing telephony service still counts as having a radio.
     */
    private boolean hasCellularRadio() {
        boolean hasCellularRadio = true;
        TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");
        if (manager != null && manager.getPhoneType() == 0) {
            hasCellularRadio = false;
        }

        return hasCellularRadio;
    }

    /**
     * True for a non-null address other than the one remembered as having no usable status page;
     * null gives false.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null && !html.equals(this.lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Needs a bound cache service and a non-empty name; the service resolves the name to a path
     * before the file check.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its position. When the service
     * holds another object than this.playlist but the same logical playlist as newPlaylist, the
     * current index is carried over. The service's index is reused if it still points at the
     * service's current item; otherwise the item is searched in newPlaylist by object, then by
     * address. An index of -1 leaves the new one unchanged. Example: service index 3 no longer
     * holds the playing item, which is found at 5 in the new list, so 5 becomes current. A service
     * on an unrelated playlist keeps its own.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                if (!current.equals((Object) this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the new playlist before the service
                // receives it.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Stops the blink and leaves the time visible; this needs the time view to be known.
     */
    private void stopBlinking() {
        if (this.repeatingTimer != null && this.timeCurrentView != null) {
            this.repeatingTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.repeatingTimer != null) {
            this.repeatingTimer.start();
        }
    }

    /**
     * Zeroes the seek bar and the time text, looking the seek bar up on demand.
     */
    private void resetPosition() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * Builds the managed dialogs once per instance. Id 2 is the track info dialog, whose content
     * view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState. Id 3 is the
     * indeterminate progress dialog for a fetch. Closing dialog 2 with OK or by cancelling clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio53003.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio53003.this.showingTrackInfo = false;
                    }
                });
                return builder.create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so the next request builds a new one. With no task there is nothing to undo.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio53003.this.trackInfoTask != null) {
                            Radio53003.this.trackInfoTask.cancel(true);
                            Radio53003.this.trackInfoTask = null;
                            Radio53003.this.pendingAudioItem = null;
                            Radio53003.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills or starts the managed dialogs each time they are shown. For id 2, each section
     * (artist, album, year, stream stats, description) shows its heading, divider and text only
     * for a non-empty value. For id 3, it starts the fetch for pendingAudioItem, or removes the
     * dialog when no item is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    titleView.setText(title);
                }

                View detailTitle = this.trackInfoView.findViewById(R.id.artist_heading);
                View detailLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView detailText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (detailTitle != null) {
                        detailTitle.setVisibility(View.VISIBLE);
                    }

                    if (detailLine != null) {
                        detailLine.setVisibility(View.VISIBLE);
                    }

                    if (detailText != null) {
                        detailText.setText(this.trackInfoArtist);
                        detailText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (detailTitle != null) {
                        detailTitle.setVisibility(View.GONE);
                    }

                    if (detailLine != null) {
                        detailLine.setVisibility(View.GONE);
                    }

                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }

                detailTitle = this.trackInfoView.findViewById(R.id.album_heading);
                detailLine = this.trackInfoView.findViewById(R.id.album_line);
                detailText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (detailTitle != null) {
                        detailTitle.setVisibility(View.VISIBLE);
                    }

                    if (detailLine != null) {
                        detailLine.setVisibility(View.VISIBLE);
                    }

                    if (detailText != null) {
                        detailText.setText(this.trackInfoAlbum);
                        detailText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (detailTitle != null) {
                        detailTitle.setVisibility(View.GONE);
                    }

                    if (detailLine != null) {
                        detailLine.setVisibility(View.GONE);
                    }

                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }

                detailTitle = this.trackInfoView.findViewById(R.id.year_heading);
                detailLine = this.trackInfoView.findViewById(R.id.year_line);
                detailText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (detailTitle != null) {
                        detailTitle.setVisibility(View.VISIBLE);
                    }

                    if (detailLine != null) {
                        detailLine.setVisibility(View.VISIBLE);
                    }

                    if (detailText != null) {
                        detailText.setText(this.trackInfoYear);
                        detailText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (detailTitle != null) {
                        detailTitle.setVisibility(View.GONE);
                    }

                    if (detailLine != null) {
                        detailLine.setVisibility(View.GONE);
                    }

                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }

                detailTitle = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                detailLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                detailText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (detailTitle != null) {
                        detailTitle.setVisibility(View.VISIBLE);
                    }

                    if (detailLine != null) {
                        detailLine.setVisibility(View.VISIBLE);
                    }

                    if (detailText != null) {
                        detailText.setText(this.trackInfoShoutcast);
                        detailText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (detailTitle != null) {
                        detailTitle.setVisibility(View.GONE);
                    }

                    if (detailLine != null) {
                        detailLine.setVisibility(View.GONE);
                    }

                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }

                detailTitle = this.trackInfoView.findViewById(R.id.description_heading);
                detailLine = this.trackInfoView.findViewById(R.id.description_line);
                detailText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (detailTitle != null) {
                        detailTitle.setVisibility(View.VISIBLE);
                    }

                    if (detailLine != null) {
                        detailLine.setVisibility(View.VISIBLE);
                    }

                    if (detailText != null) {
                        detailText.setText(this.trackInfoDescription);
                        detailText.setVisibility(View.VISIBLE);
                        // Scroll is restored only when there is a description, and it is posted so
                        // it runs after the text has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio53003.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (detailTitle != null) {
                        detailTitle.setVisibility(View.GONE);
                    }

                    if (detailLine != null) {
                        detailLine.setVisibility(View.GONE);
                    }

                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if (id == 3) {
            // Live streams get listener stats from the stream address, unless that address already
            // failed; then the dialog opens at once with empty stats. Files get their tags from an
            // asset or from a remote address.
            final AudioItem item = this.pendingAudioItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingAudioItem = item;
                        RemoteInfoTask2.DownloadListener callback = new RemoteInfoTask2.DownloadListener() {
                            // A server with no status page, or a page that is not one, is not
                            // asked again: its address is kept in lastBadHtml.
                            @Override
                            public void onError(String html, int code) {
                                if (code == RemoteInfoTask2.NO_PAGE || code == RemoteInfoTask2.NOT_STATS) {
                                    Radio53003.this.lastBadHtml = html;
                                }
                            }

                            @Override
                            public void onStatsLoaded(ListenerStats info) {
                                Radio53003.this.showTrackInfo(item, info);
                            }

                            // Cancellation clears the fetch state and removes the progress dialog
                            // through the handler.
                            public void remoteInfoCancelled() {
                                Radio53003.this.trackInfoTask = null;
                                Radio53003.this.pendingAudioItem = null;
                                if (Radio53003.this.handler != null) {
                                    Radio53003.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Radio53003.this.removeDialog(3);
                                        }
                                    });
                                }

                            }
                        };
                        // The task is stored before it starts, so the progress dialog's cancel can
                        // stop it.
                        RemoteInfoTask2 statsTask = new RemoteInfoTask2(callback);
                        this.trackInfoTask = statsTask;
                        statsTask.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    this.pendingAudioItem = item;
                    TrackInfoListener trackInfoCallback = new TrackInfoListener() {
                        public void remoteInfoPreExecute() {
                        }

                        // A file's dialog shows the item's title and description and the tags
                        // read from the file (none when it cannot be read).
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            Radio53003.this.trackInfoTask = null;
                            Radio53003.this.pendingAudioItem = null;
                            Radio53003.this.removeDialog(3);
                            // The fields are first reset through applyTrackInfo with empty stats,
                            // so stream stats left from an earlier dialog are cleared before the
                            // file's tags are set.
                            Radio53003.this.applyTrackInfo(item, ListenerStats.empty());
                            if (info != null) {
                                Radio53003.this.trackInfoArtist = info.artist;
                                Radio53003.this.trackInfoAlbum = info.album;
                                Radio53003.this.trackInfoYear = info.year;
                            }
                            Radio53003.this.trackInfoScrollY = 0;
                            Radio53003.this.showingTrackInfo = true;
                            Radio53003.this.showDialog(2);
                        }

                        public void remoteInfoCancelled() {
                            Radio53003.this.trackInfoTask = null;
                            Radio53003.this.pendingAudioItem = null;
                            if (Radio53003.this.handler != null) {
                                Radio53003.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio53003.this.removeDialog(3);
                                    }
                                });
                            }

                        }
                    };
                    // Asset paths get the playlist folder as a prefix when it is non-empty: folder
                    // "tracks" and "a.mp3" give "tracks/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                        this.trackInfoTask = assetTask;

                        try {
                            String trackFilename = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String filename;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + trackFilename;
                            } else {
                                filename = trackFilename;
                            }

                            // openFd throws an IOException for a missing asset or one stored
                            // compressed, and the catch clears the fetch and removes the progress
                            // dialog.
                            AssetFileDescriptor afd = this.getAssets().openFd(filename);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingAudioItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio53003.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Files that are not assets are read from their address by RemoteInfoTask.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoCallback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio53003.this.removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called on every start. It binds to the audio service unless a bind is done or pending,
     * registers the three local receivers if they are absent, and syncs the controls. onStop does
     * not clear audioService, so after a restart it may still point at the earlier service object
     * until the new connection replaces it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries a START action and player type 3; flag 1 is
            // BIND_AUTO_CREATE, so the service is created if needed.
            Intent startIntent = new Intent("velvomex.dubstep.music.ru.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioServiceConnection, 1);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach them. onStop unregisters and nulls each one, so the next onStart registers it
        // again.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.Radio53003.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53003.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53003.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.syncPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On coming back, a managed playlist is refreshed from the manager's recorded status: EXPANDED
     * triggers a fresh expansion and SAVED a load with the one-day age limit. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio53003_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Control bar clicks. Play hands the playlist to the service and plays its current index, or 0
     * when there is no playlist. Previous and next go through the service only when it is on this
     * playlist; otherwise they move the local index and redraw. Shuffle toggles between SEQUENTIAL
     * and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int buttonId = view.getId();
            if (buttonId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

                    int track = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", track);
                    playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else {
                Intent serviceControlIntent;
                RecyclerView.Adapter adapter;
                if (buttonId == R.id.pause) {
                    if (this.audioService != null) {
                        serviceControlIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(serviceControlIntent);
                    }
                } else if (buttonId == R.id.stop) {
                    if (this.audioService != null) {
                        serviceControlIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(serviceControlIntent);
                    }
                } else {
                    if (buttonId == R.id.prev) {
                        if (this.isPlayingThisPlaylist()) {
                            serviceControlIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                            this.startService(serviceControlIntent);
                        } else if (this.playlist != null) {
                            this.playlist.previous();
                            adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }

                    if (buttonId == R.id.next) {
                        if (this.isPlayingThisPlaylist()) {
                            serviceControlIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                            this.startService(serviceControlIntent);
                        } else if (this.playlist != null) {
                            this.playlist.next(Playlist.AdvanceMode.MANUAL);
                            adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                    if (buttonId == R.id.indicator_shuffle) {
                        if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        } else {
                            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                        }
                    } else if (buttonId == R.id.indicator_repeat) {
                        Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                        switch (repeatMode) {
                            case OFF:
                                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Compares with isSameAs rather than by identity; false without a service or a playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Play and pause replace each other: pause shows only when the service is playing this
     * playlist, and play shows otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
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
     * Type label "Radio" for analytics, the same word the event name is built from.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Reloads the content ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference; onStop has already unbound.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingAudioItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Completes a storage permission request started by handleStoragePermission, using the track
     * index stored then. A grantResults[0] of 0 is PERMISSION_GRANTED, and an empty array counts
     * as denied. The pending state is cleared after every result, including results for other
     * request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.permissionItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.permissionItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.permissionItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Saves what onCreate restores, under the same keys. The info dialog's scroll is read from the
     * live view only while the dialog is shown; otherwise no scroll key is written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen. The result code is not consulted;
        // the permission itself is rechecked. When it is granted and a request is stored, the flow
        // continues with the storage check.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionItemIndex != -1) {
                    this.handleStoragePermission(this.permissionRequestCode, this.permissionItemIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks that the activity is being kept for a configuration change; the next onPause clears
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The activity title also serves as the analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio53003_activity_title);
    }

    /**
     * Stores this playlist in the manager, then starts the SAVE action for the JSON file. The
     * manager answers with a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("velvomex.dubstep.music.ru.Radio53003.PlaylistManager.action.SAVE", null, this, Radio53003_PlaylistManager.class);
        saveIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53003_playlist.json");
        Radio53003_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared static helper for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Saves the first fully visible row to this activity's private preferences; -1 means no row is
     * fully visible and becomes 0. The playlist's player state name and current index are saved
     * with it. commit writes synchronously on the calling thread.
     */
    private void savePrefs() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePrefs();
        this.retainingInstance = false;
    }

    /**
     * Saves a managed playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds even a bind still in progress and unregisters the receivers. View
     * references are dropped so they are looked up again after a restart, and the refresh progress
     * is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio53003_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        this.stopBlinking();

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * Gets the service through its binder's reference. After syncing the controls and starting the
     * blink for a paused track, it reconciles playlists. A non-empty service playlist that
     * isSameAs ours replaces ours, so both use one object. A missing or empty one is replaced by
     * ours, and an unrelated one is left alone. A one-time auto-play then runs: the explicit index
     * first, else track 0 if pending.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Radio53003.this.audioService = (AudioService) ((ServiceBinder) service).reference.get();
            Radio53003.this.serviceBound = true;
            hasTimeDisplay();
            Radio53003.this.syncPlaybackUi();

            if (Radio53003.this.audioService != null && Radio53003.this.isPlayingThisPlaylist()
                    && Radio53003.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio53003.this.startBlinking();
            }
            if (Radio53003.this.playlist != null && Radio53003.this.audioService != null) {
                Playlist p = Radio53003.this.audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (Radio53003.this.playlist.isSameAs(p)) {
                        Radio53003.this.playlist = p;
                        Radio53003.this.audioService.playerType = 3;
                        // isCacheEnabled is false here, so the service's auto-play is off whenever
                        // it adopts or receives this playlist.
                        Radio53003.this.audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio53003.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    Radio53003.this.audioService.setPlaylist(Radio53003.this.playlist);
                    Radio53003.this.audioService.playerType = 3;
                    Radio53003.this.audioService.setAutoPlay(isCacheEnabled());
                }

                isCacheEnabled();
                if (Radio53003.this.autoPlayTrack >= 0) {
                    Radio53003.this.playTrack(Radio53003.this.autoPlayTrack);
                    Radio53003.this.autoPlayTrack = -1;
                    Radio53003.this.autoPlayPending = false;
                    return;
                }

                if (Radio53003.this.autoPlayPending) {
                    Radio53003.this.playTrack(0);
                    Radio53003.this.autoPlayPending = false;
                }
            }

        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio53003.this.serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at "audio_cache.dat" as its current file, and
     * "Radio53003_cache.dat" is passed to mergeAndDeleteCache.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Radio53003.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            Radio53003.this.cacheBound = true;
            Radio53003.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio53003.this.audioCacheService.mergeAndDeleteCache("Radio53003_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio53003.this.cacheBound = false;
            Radio53003.this.audioHelper = null;
            isCacheEnabled();
        }
    };

    /**
     * Background pass that reconciles the cache record of every playlist item with the file
     * system, the network and the playback state. owner must be set before execute, since
     * doInBackground reads its fields from the worker thread. The result is a Boolean telling
     * whether any record changed, and onPostExecute redraws the list only then, and only if the
     * task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Owning activity, whose playlist and services are read directly.
         */
        Radio53003 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updatedAny = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean onWifi = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean playingOurPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is taken as
                    // AudioItem.empty() instead of the service's item.
                    AudioItem listeningItem = playingOurPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = owner.playlist.size();

                    // The loop checks for cancellation on each item, so cancelling in onStop ends
                    // the pass early.
                    for (int index = 0; index < numItems && !this.isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String itemId = item.uri;
                            boolean listeningToItem = item.isSameAs(listeningItem);
                            if (owner.audioCacheService.hasItem(itemId)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemId);
                                // A cached item loses its flag when onWifi is false or its
                                // file is gone. A DOWNLOADED item without the flag gets it back
                                // when both hold, and otherwise drops to NONE.
                                if (cacheItem.cached) {
                                    if (!(onWifi && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(itemId, false);
                                        updatedAny = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(itemId, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                    }

                                    updatedAny = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued downloads start only when downloadAllowed is true and the
                                // item is remote and not live. PLAYING or STREAMING records for
                                // any item other than the service's current one become STOPPED.
                                if (downloadAllowed && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                        || cacheItemState == CacheItem.CacheState.STREAMING) && (!playingOurPlaylist || !listeningToItem)) {
                                    // Service stopped or item not current, change to STOPPED
                                    owner.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
                                    updatedAny = true;
                                }
                            }

                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Other states leave it unchanged.
                            if (playingOurPlaylist && listeningToItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.PLAYING);
                                    }
                                    updatedAny = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
                                    updatedAny = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without a service, only the cached flag and the DOWNLOADED state are
                    // reconciled. Example: a cached item whose file exists while on wifi is
                    // skipped and not counted, while the same item off wifi loses its flag and
                    // counts as a change.
                    int numItems = owner.playlist.size();

                    for (int index = 0; index < numItems && !this.isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String itemId = item.uri;
                            if (owner.audioCacheService.hasItem(itemId)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemId);
                                if (cacheItem.cached) {
                                    if (onWifi && owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(itemId, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(itemId, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                }
                                updatedAny = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return new Boolean(updatedAny);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on the UI thread and redraws only after a completed pass that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatedAny = (Boolean) result;
            if (!this.isCancelled() && updatedAny.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * unregistered in onStop.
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
     * Handles the manager's answers. For loaded and expanded playlists, whether to push the result
     * to the service is decided before this.playlist is replaced, because that check compares the
     * service's playlist with the old one. The new playlist gets repeat OFF and the stored shuffle
     * mode, has its index synced from the service, and is shown. A loaded playlist is also saved
     * back and the controls are synced, and an expanded one hides the refresh progress. A null
     * playlist from the manager leaves the current one in place.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = false;

            String action = intent.getAction();
            if ("velvomex.dubstep.music.ru.Radio53003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Radio53003.this.audioService != null
                        && (Radio53003.this.audioService.getPlaylist() == null || Radio53003.this.audioService.getPlaylist().isSameAs(Radio53003.this.playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = Radio53003.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio53003_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio53003.this.playlist = loadedPlaylist;
                    Radio53003.this.playlist.repeatMode = rm;
                    Radio53003.this.playlist.shuffleMode = sm;
                    Radio53003.this.syncServicePlaylist(Radio53003.this.playlist);
                    Radio53003.this.refreshPlaylistView();
                    Radio53003.this.savePlaylist();
                    if (updateService) {
                        Radio53003.this.audioService.setPlaylist(Radio53003.this.playlist);
                        Radio53003.this.audioService.playerType = 3;
                    }

                    isSeekEnabled();
                    hasTimeDisplay();
                    Radio53003.this.syncPlaybackUi();
                    if (Radio53003.this.audioService != null && Radio53003.this.isPlayingThisPlaylist()
                            && Radio53003.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio53003.this.startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            // Nothing was saved, or it was too old, so the playlist is built from resources
            // instead.
            if ("velvomex.dubstep.music.ru.Radio53003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio53003.this.expandPlaylist();
                return;
            }
            if ("velvomex.dubstep.music.ru.Radio53003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio53003.this.audioService != null
                        && (Radio53003.this.audioService.getPlaylist() == null || Radio53003.this.audioService.getPlaylist().isSameAs(Radio53003.this.playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = Radio53003.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio53003_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio53003.this.playlist = loadedPlaylist;
                    Radio53003.this.playlist.repeatMode = rm;
                    Radio53003.this.playlist.shuffleMode = sm;
                    Radio53003.this.syncServicePlaylist(Radio53003.this.playlist);
                    Radio53003.this.refreshPlaylistView();
                    if (updateService) {
                        Radio53003.this.audioService.setPlaylist(Radio53003.this.playlist);
                        Radio53003.this.audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }

                Radio53003.this.hideRefreshItem();
                return;
            }
            // SAVED needs no action. An ERROR whose status is ERROR_EXPANDING hides the refresh
            // progress, while save and load failures change nothing. valueOf throws for a name
            // that is not a PlaylistStatus.
            if (!"velvomex.dubstep.music.ru.Radio53003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "velvomex.dubstep.music.ru.Radio53003.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio53003.this.hideRefreshItem();
                            return;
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
            isCacheEnabled();
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service is on this playlist.
     * State changes update the buttons, title, time and blink, then redraw the list. Position
     * updates set the seek bar and time, now-playing text replaces the title, and an ERROR message
     * is shown as the title. TRACK_CHANGED matches no branch and changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio53003.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
                intent.getIntExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);
                // The state name is parsed with valueOf, so it must be a PlaybackState name.
                // Preparing resets the time to "0:00" and shows pause, and Stopped resets, shows
                // play and blanks the title. Playing resyncs and starts polling, and Paused shows
                // play and starts the blink.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Radio53003.this.audioService != null) {
                            Radio53003.this.setTrackTitle(Radio53003.this.audioService.getNowPlayingText());
                        }

                        Radio53003.this.updatePlayPauseButtons(true);
                        Radio53003.this.stopBlinking();

                        if (Radio53003.this.seekBar != null) {
                            Radio53003.this.seekBar.setProgress(0);
                        }

                        Radio53003.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio53003.this.resetPosition();
                        Radio53003.this.updatePlayPauseButtons(false);
                        Radio53003.this.stopBlinking();
                        // A stopped track blanks the title unless the title already shows the
                        // no-track text.
                        if (Radio53003.this.statusText != null && !Radio53003.this.statusText.equals(Radio53003.this.getString(R.string.no_track))) {
                            Radio53003.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekEnabled();
                        hasTimeDisplay();
                        Radio53003.this.syncPlaybackUi();
                        Radio53003.this.updatePlayPauseButtons(true);
                        Radio53003.this.stopBlinking();
                        break;
                    case Paused:
                        Radio53003.this.updatePlayPauseButtons(false);
                        Radio53003.this.startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Radio53003.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position defaults to 0 when the extra is missing; without a seek bar, only the
            // time text changes.
            if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio53003.this.seekBar != null) {
                    int position = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    Radio53003.this.seekBar.setProgress(position);
                    Radio53003.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                hasTimeDisplay();
                int position = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                Radio53003.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            // Empty text becomes the no-track string. With the service stopped, new text is
            // blanked unless the title already reads no-track: stopped with title "Song" and new
            // text "Song 2" gives an empty title.
            if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String statusText = intent.getStringExtra("velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");
                if (statusText != null && statusText.length() != 0) {
                    if (Radio53003.this.audioService != null && Radio53003.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio53003.this.statusText != null
                            && !Radio53003.this.statusText.equals(Radio53003.this.getString(R.string.no_track))) {
                        statusText = "";
                    }
                } else {
                    statusText = Radio53003.this.getString(R.string.no_track);
                }

                Radio53003.this.setTrackTitle(statusText);
                return;
            }
            if (!"velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(action)
                    && "velvomex.dubstep.music.ru.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio53003.this.setTrackTitle(message);
                }
            }

        }
    }
}
