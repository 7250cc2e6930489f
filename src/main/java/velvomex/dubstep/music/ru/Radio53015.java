/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService to play it. The screen
 * has play, pause and stop controls, a time display that blinks while paused and a track-info
 * dialog, and each row's context menu offers ringtone, notification and alarm assignment, sharing
 * and download-cache actions. The list is built directly from resource arrays or, when expandable,
 * is loaded, expanded and saved by Radio53015_PlaylistManager, which receives the playlist through
 * a static shared slot and reports back by local broadcast to PlaylistManagerReceiver. onStart
 * binds the audio service and registers the receivers, and onStop undoes both;
 * AudioServiceReceiver and most UI updates act only while the service is playing this same
 * playlist. Permission steps for ringtones keep the chosen type and row in pendingType and
 * pendingTrackIndex across dialogs, the settings screen and permission results.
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

import velvomex.dubstep.music.ru.Playlist.AdvanceMode;
import velvomex.dubstep.music.ru.Playlist.RepeatMode;
import velvomex.dubstep.music.ru.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio53015 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * The trackInfo strings hold what the track-info dialog shows. showTrackInfo fills them,
     * onPrepareDialog copies them into the view, and onSaveInstanceState and onCreate carry them
     * across a recreation under keys of the same names. A null or empty value hides that section's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from showTrackInfo until the dialog's OK button or a cancel, and onPrepareDialog fills
     * the view only while it is set. onCreate also uses it: when it is set, or when a pending
     * fetch is restored, the stored playlist is loaded with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's scroll view. onSaveInstanceState reads it from the view
     * while the dialog shows, onPrepareDialog scrolls back to it, and showTrackInfo sets it to 0
     * so new text starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is set before DIALOG_WAIT_FOR_TRACK_INFO is shown,
     * because onPrepareDialog starts the fetch from it, and showTrackInfo clears it. It is saved
     * as a parcelable, so a recreated activity knows it was restoring track info.
     */
    AudioItem pendingTrack;
    /**
     * The running info task, kept so that cancelling the wait dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewBadHtml(url) is false when url equals this value, and onPrepareDialog then shows a
     * stream's info with empty stats instead of fetching it again. It is saved and restored under
     * the key "LastBad7Html", so a recreation keeps it.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The allowed flags gate both the entries that populateContextMenu adds and the groups that
     * onContextItemSelected acts on. Alarm, notification and ringtone start false here, and share
     * starts true.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy; nearly every method
     * checks it for null before use.
     */
    private AudioService audioService;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Name given to every playlist this activity builds, in onCreate and in expandPlaylist.
     */
    protected static final String KEY = "Radio53015/radio_playlist_327778_271569_53015";
    /**
     * The current playlist. onServiceConnected may swap it for the service's own instance when
     * isSameAs holds, so that both then share one current index and player state. The manager
     * receiver replaces it with the shared playlist on load or expand.
     */
    private Playlist playlist;

    /**
     * When true, the playlist lives in a JSON file handled by Radio53015_PlaylistManager: onCreate
     * and onRestart load or expand it, and onStop saves it. When false, it is built straight from
     * the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu; onCreateOptionsMenu removes the action when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * Found in onCreateOptionsMenu; it stays null until then, and also when the refresh action is
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before refreshItem existed;
     * onCreateOptionsMenu replays it once the item is found. It is saved in state as
     * "StartProgressWhenActionReady".
     */
    private boolean progressRunning;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast reused by showToast and created on first use.
     */
    private Toast toast = null;

    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * Each of the three receivers is registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop. So each start and stop pair registers each receiver at
     * most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private SeekBar seekBar;

    /**
     * Set and cleared by cacheServiceConnection. audioCacheService is called directly when
     * present; when it is null, intents to AudioCacheService are sent instead.
     */
    private CacheBinding cacheBinding;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * -1 means unset. onCreate fills it from ColorNames.defaultColor, and share text falls back to
     * its color name.
     */
    int themeColor = -1;
    /**
     * A ringtone choice carried across permission dialogs, the write-settings screen and
     * permission results. -1 in either field means nothing is pending, and each outcome resets
     * both to -1.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    private static boolean featureEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    private int toolbarColor;
    /**
     * The starting text colors are replaced by applyThemeColors, which runs at the end of onCreate
     * and again from onToolbarSwatchReady.
     */
    private int textColor = -536870913;
    private int textColorAlt = -536870913;

    /**
     * The last text given to setTrackTitle. It is restored in onCreate and compared with no_track
     * when the player stops.
     */
    private String statusText;
    /**
     * serviceBound is set by onServiceConnected, and serviceBinding from the moment bindService is
     * called. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;

    // screen orientation
    private int rotation = -1;

    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Created with the activity, so its posts run on the thread that built the activity.
     * showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * onServiceConnected or updateAdapter plays it once and then resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests auto-play of the first track. onCreate clears it, and the auto-play code plays
     * track 0 when it is set and no index is pending.
     */
    private boolean pendingAutoPlay;
    /**
     * The visibility to apply on the blinker's next tick.
     */
    private boolean timeBlinkState = false;
    private CacheSyncTask cacheTask;


    /**
     * Connection for the audio service. On connect it takes the service, refreshes the controls,
     * resumes blinking for a paused track, reconciles the two playlists and then runs any pending
     * auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            // The binder only holds a reference, whose get may return null; each use below checks
            // audioService first.
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;

            // update status text if the correct track is playing
            refreshPlaybackUi();

            // Blinking resumes here because onStop stopped it, and only a paused service playing
            // this playlist blinks.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            // check if we just got the playlist back from the service and it's the same one we were using
            // previously
            if (playlist != null && audioService != null) {

                Playlist audioPlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, takes this playlist without starting
                // playback.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // auto start playing
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; cacheBound and audioCacheService follow its connect and
     * disconnect.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;

            // The current file is set before the merge call, which is given this activity's own
            // "Radio53015_cache.dat".
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio53015" + "_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick flips the time display between visible and invisible. Callers that stop the
     * blinker also make the view visible again, so it is not left hidden partway through a blink.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {

                int visibility;
                if (timeBlinkState) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                timeCurrentView.setVisibility(visibility);
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * Polls the service position into the seek bar, when there is one, and into the time text. It
     * reposts itself one second later only while the service reports playing, so the loop ends on
     * pause or stop; refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    int position = audioService.getPosition();

                    // -1 is treated as no position: the seek bar receives it unchanged, while the
                    // text shows "0:00".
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
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Format: the title, then the non-empty artist, album and year in parentheses joined by
     * commas, for example "Song (Artist, Album)", followed by the URL when the item is playable.
     * Without a title, only the URL is used. A non-empty result goes through the listening_to
     * string; an empty one, as for a null item, is returned as "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String songName = "";
        if (audioItem != null) {

            String title = audioItem.title;
            if (title != null && title.length() > 0) {

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean foundArtist = (artist != null && artist.length() > 0);
                boolean foundAlbum = (album != null && album.length() > 0);
                boolean foundYear = (year != null && year.length() > 0);
                boolean foundDetails = (foundArtist || foundAlbum || foundYear);

                songName = title;

                if (foundDetails) {
                    songName += " (";

                    if (foundArtist) {
                        songName += artist;

                        if (foundAlbum) {
                            songName += ", " + album;
                        }

                        if (foundYear) {
                            songName += ", " + year;
                        }
                    } else if (foundAlbum) {
                        songName += album;

                        if (foundYear) {
                            songName += ", " + year;
                        }
                    } else if (foundYear) {
                        songName += year;
                    }

                    songName += ")";
                }

                // For a live stream the uri follows after a space, so "Song (Artist)" becomes
                // "Song (Artist) " followed by the uri.
                if (audioItem.type.isLiveStream()) {
                    if (songName.length() > 0) {
                        songName += " ";
                    }
                    songName += audioItem.uri;
                }
            } else {
                // With no title, the uri alone is used; a null or empty uri leaves the text empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    songName = audioItem.uri;
                }
            }
        }

        // Only a non-empty name is formatted into listening_to, and callers test for "" to choose
        // a fallback.
        return songName.length() > 0 ? getString(R.string.listening_to, songName) : "";
    }

    /**
     * Types 1, 2 and 3 mean ringtone, notification and alarm. The choice is stored before any
     * permission step. Without storage write permission it asks first, showing an explanation when
     * the platform says to, and uses the type as the request code so onRequestPermissionsResult
     * can map the answer back. With permission it acts at once and clears the pending pair.
     */
    private void setTrackAsType(int type, int index) {

        pendingType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    switch (which) {

                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(
                                                Radio53015.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingType);
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            // Cancel, or any other button, drops the pending
                                            // choice.
                                            pendingType = -1;
                                            pendingTrackIndex = -1;
                                    }

                                }
                            }, new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    pendingType = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                    );

            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {

            // Any other type does nothing except clear the pending pair.
            switch (type) {
                case 1:
                    setItemAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Radio53015_PlaylistManager to load "Radio53015_playlist.json" when it is no older than
     * maxAgeInMillis. PlaylistManagerReceiver takes a PLAYLIST_LOADED answer into the list and
     * answers PLAYLIST_NOT_LOADED by expanding from the resource arrays.
     */
    private void loadPlaylist(long maxAgeInMillis) {

        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53015.PlaylistManager.action.LOAD", null,
                this, Radio53015_PlaylistManager.class);

        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53015_playlist.json");
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);

        startService(intent);
    }

    /**
     * Final step of a track-info fetch, called from the task callbacks and from onPrepareDialog.
     * It clears the pending task and item at once, then posts the dialog work through handler so
     * that it runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {

        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    // The spinner is removed before the info dialog is shown.
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);

                    // Stats count only when they are not null and not the ListenerStats.empty()
                    // object, compared by reference.
                    boolean statsValid = (listenerStats != null && listenerStats != ListenerStats.empty());
                    String nowPlayingText;
                    String statsText = "";

                    if (statsValid) {

                        String newLine = System.getProperty("line.separator");

                        // With a song title in the stats, the dialog title has three lines: the
                        // item title, a blank line and the song title, for example "Radio X", "",
                        // "Song Y".
                        if (listenerStats.getSongTitle().length() > 0) {
                            nowPlayingText = audioItem.title + newLine + newLine + listenerStats.getSongTitle();
                        } else {
                            nowPlayingText = audioItem.title;
                        }

                        // One line each for the status (online when status is not 0), current and
                        // unique listeners, peak, maximum and bitrate, joined with the system line
                        // separator.
                        statsText =
                                getString(listenerStats.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        listenerStats.currentListeners, listenerStats.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, listenerStats.bitrate);

                    } else {

                        nowPlayingText = audioItem.title;
                    }

                    trackInfoTitle = nowPlayingText;
                    trackInfoShoutcast = statsText;
                    // Artist, album and year are the item's own, the file's tags that its tag
                    // reader put there (a stream has none), so values from the previous track are
                    // never shown. The scroll position resets to the top for the new text.
                    trackInfoArtist = audioItem.artist;
                    trackInfoAlbum = audioItem.album;
                    trackInfoYear = audioItem.year;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object.
     * It then stores the mode's name under "PLAYLIST_MODE" in the shared player preferences and
     * toasts the message when it is not empty; menu callers pass null to show no toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Follows the same steps as setShuffleMode, except that the service gets the mode through
     * setRepeatMode and the name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; back or a
     * touch outside the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. A playing flag counts only while the service plays
     * this playlist, so playback started from another screen shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        playing = playing && isPlayingPlaylist();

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

    // true if the cached copy of the file is present on storage
    private boolean isCachedFileAvailable(String filename) {
        // A null or empty name gives false without touching storage.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * While lastBadHtml is null, every non-null url counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Explains the request before opening the system write-settings screen for this package. The
     * pending pair survives the trip to that screen; onActivityResult checks the permission and
     * resumes through setTrackAsType.
     */
    private void requestWriteSettingsPermission(int type, int index) {

        pendingType = type;
        pendingTrackIndex = index;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {

                        case DialogInterface.BUTTON_POSITIVE:

                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:velvomex.dubstep.music.ru"));

                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingTrackIndex = -1;
                    }

                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    // hands the playlist to the audio service, keeping the current track if it is the same playlist
    private void syncPlaylistToService(Playlist newPlaylist) {

        // Nothing happens without a service or a new list. When the service already holds this
        // activity's current playlist object, the new list is handed over without remapping its
        // index.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist serviceList = audioService.getPlaylist();

        if (serviceList != null) {
            if (serviceList != playlist) {
                if (!serviceList.isSameAs(newPlaylist)) {
                    return;
                }

                // The service list's current index is kept when its item is the service's current
                // item. Otherwise the current item is looked up in the new list, first by item and
                // then by uri. For example, current index 4 while the playing item now sits at 2
                // in the new list gives index 2. An invalid index leaves the new list's own index
                // untouched.
                int index = serviceList.getCurrentIndex();

                if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        index = newPlaylist.indexOf(audioItem);
                        if (index == -1) {
                            index = newPlaylist.indexOf(audioItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // The new list takes the service's player state, so readers of playlist.playerState
            // see the live value.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        // 3 is the same player type that the play intents here carry.
        audioService.playerType = 3;
    }

    /**
     * Reuses one Toast and changes its text each time; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 asks for the toolbar theme's text color; if the theme attribute resolves
     * to 0, the field keeps its previous value. textColorAlt takes a theme tint when one exists.
     * The play, pause and stop icons are tinted with SRC_IN, which keeps their shape and paints
     * them in the text color; the title and time get it as their text color.
     */
    private void applyThemeColors(int textColor) {

        if (textColor == -1) {
            int themeId = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, themeId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        textColorAlt = this.textColor;

        int themeId = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            textColorAlt = ThemeAttrs.getTintColor(ThemeAttrs.resolveTheme(this, themeId), this.textColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.textColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(this.textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in order: mounted external storage, a playlist, a valid item, not a live
     * stream, and then a phone for ringtones only, since notification and alarm sounds need none.
     * On success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type; each failure shows a long toast instead.
     */
    private void setItemAsRingtone(int index, int type) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            String description = getString(
                    R.string.unable_to_set_no_external_storage, getSetTypeName(type));

            Toast.makeText(this, description, Toast.LENGTH_LONG).show();

        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {

            AudioItem audioItem;

            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            } else {
                audioItem = null;
            }

            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeName(type)), Toast.LENGTH_LONG).show();
            } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);

            } else {

                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Looks the view up on first use; nothing happens if the layout lacks it.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Moves the playlist's current index and then plays through the service. The item comes from
     * the adapter by position, so index must be an adapter position, and without an item or a
     * service nothing is sent. trackTitleView is cleared because refreshPlaybackUi sets the title
     * only while that field is null. If the service is not bound yet, binding with the play intent
     * lets onServiceConnected refresh the UI.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {

            // The playlist is set before the play intent, so the service plays from this list at
            // TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The text is also kept in statusText, which is saved in state and checked against no_track
     * when playback stops.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSetTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getAnalyticsEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The expander is
     * only a template carrying the name, shuffle mode, repeat mode and owner class. It reaches the
     * manager through the static shared slot, which must be set before startService. The manager
     * is asked to save after expanding, and a PLAYLIST_EXPANDED or ERROR broadcast ends the
     * refresh progress started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53015.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio53015_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleState();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClass = getClass().getName();

        // put the playlist on the temporary broadcast station
        Radio53015_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53015_track_files);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53015_track_titles);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53015_track_descriptions);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53015_track_types);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53015_playlist.json");
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row saved by savePreferences. Auto-play happens only when the service is stopped, or
     * is paused on a different playlist, so a paused track of this list is not restarted.
     * autoPlayTrack is cleared whether or not it played; with neither request pending, the method
     * returns early.
     */
    private void updateAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this,
                            this, playlist, R.layout.audio_list_row_radio53015));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity, unlike the file from getPlayerPreferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // auto start playing
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else if (pendingAutoPlay) {

                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Shared preference file for player modes, separate from this activity's own preferences,
     * which hold scroll and playlist state.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("velvomex.dubstep.music.ru.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes this playlist's mode first, then the service's, and SEQUENTIAL when neither exists.
     */
    private ShuffleMode getShuffleState() {

        ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row (0 when no row is fully visible), the playlist's state
     * name and its current index. It runs on pause and before a refresh, and only when the layout
     * manager exists.
     */
    private void savePreferences() {

        if (layoutManager != null) {
            int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstCompletelyVisibleItem == -1) {
                firstCompletelyVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItem);

                    // save playlist state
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
     * Gate for nearly all playback UI: true only when the service's list isSameAs this one.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSystemSettings() {
        // Before Android M there is no Settings.System.canWrite, and the check returns true.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? android.provider.Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {

        final TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
        // phone.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the item does not
     * exist yet, progressRunning remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Collapses the action view when the item exists, and in every case drops a deferred request.
     */
    private void stopRefreshProgress() {

        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressRunning = false;
    }

    /**
     * Does nothing unless the service plays this playlist. The title is refreshed only while
     * trackTitleView is null: on first use, and after playTrackAt or onStop has cleared it. While
     * playing, it starts the one-second progress loop.
     */
    private void refreshPlaybackUi() {

        if (audioService != null && isPlayingPlaylist()) {

            if (audioService.hasTrack()) {

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }

            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the current playlist to "Radio53015_playlist.json" through the manager; the list
     * travels through the static shared slot, which is set before the intent goes out.
     */
    private void savePlaylistToFile() {

        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53015.PlaylistManager.action.SAVE", null,
                this, Radio53015_PlaylistManager.class);

        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53015_playlist.json");

        // put the playlist on the temporary broadcast station
        Radio53015_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    @Override
    public final void onTrackClicked(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as the group id and the row position as the item id, and
     * onContextItemSelected reads them back the same way. Nothing is added for an invalid
     * position, and track info (group 6) is offered only when the item exists.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs hasTelephony, the same rule setItemAsRingtone
        // enforces.
        if (ringtoneAllowed && hasTelephony()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio53015_activity_title);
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
        return Radio53015.parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen: if writing is now allowed and a choice is pending,
     * setTrackAsType resumes it, which may still ask for storage permission; otherwise the pending
     * pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION: {

                if (canWriteSystemSettings()) {
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        setTrackAsType(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and plays its current
     * index, or 0 without a list. Prev and next go to the service only while it plays this list.
     * Shuffle toggles between two modes, and repeat cycles through three.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {

            int id = v.getId();

            if (id == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    // With the service not on this list, only the playlist's own cursor moves and
                    // the rows are redrawn; no playback starts.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {

                ShuffleMode shuffleMode = getShuffleState();

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing mode counts as OFF. The cycle runs OFF, ONE_TRACK, ALL_TRACKS and back
                // to OFF, each step with its own toast.
                RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action. A position of -1 and unknown
     * groups go to super; each known group returns true, even when its guards let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            case 1:
                // Groups 1 to 3 share one path: with write-settings permission they go straight to
                // setTrackAsType, otherwise they ask for that permission first.
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings()) {
                        setTrackAsType(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        setTrackAsType(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        setTrackAsType(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {

                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {

                            String playingText = buildNowPlayingText(audioItem);

                            // When the item gives no text, the shared text names the theme color
                            // through listening_to.
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to,
                                        ColorNames.getName(this, themeColor));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        boolean liveStream = audioItem.type.isLiveStream();
                        // Only the item is stored here; showing the wait dialog runs
                        // onPrepareDialog, which starts the fetch.
                        pendingTrack = audioItem;
                        showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                }
                break;

            case 11:
                // download and play when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (audioItem.type.isLiveStream()) {
                            break;
                        }
                        // Download then play: the play request is wrapped in a PendingIntent that
                        // is passed to the cache service along with the download. Both
                        // PendingIntents take their codes from RequestCodes.next, because the
                        // platform treats PendingIntents with equal intents and the same code as
                        // one. The play intent also carries the playlist id, the manager prefix,
                        // the title when it is not empty, and a PendingIntent for loading the
                        // saved playlist.
                        int requestCode = RequestCodes.next();
                        Playlist savePlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("velvomex.dubstep.music.ru.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", index);
                        intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                        if (savePlaylist != null) {
                            intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID", savePlaylist.id);
                        }
                        intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio53015_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("velvomex.dubstep.music.ru.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio53015_PlaylistManager.
                                createLoadIntent(this, "Radio53015_playlist.json");
                        intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode,
                                intent, 0);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the autoplay extras starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", true);
                                intent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (audioItem.type.isLiveStream()) {
                            break;
                        }
                        // Download only; the intent form sets AUTOPLAY to false.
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

            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                // play
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // pause
                if (audioService != null && playlist != null) {

                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // Pause, stop and reset reach the service only when it is playing this
                    // playlist and the chosen item is its current one.
                    if (isSamePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                // stop
                if (audioService != null && playlist != null) {

                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (isSamePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;

            case 18:
                // reset
                if (audioService != null && playlist != null) {

                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean update = false;

                    // Reset always clears the item's download progress when a cache service
                    // exists. Playback is reset only for this playlist's current item, and the
                    // list redraws only when something changed.
                    if (isSamePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getItem(index).uri, 0);
                        }
                        update = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.getItem(index).uri, 0);
                        update = true;
                    }

                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // delete file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes the cached file directly, or through a DELETE intent when the
                        // cache service is not bound.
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

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The order is: inflate the controls stub, wire the buttons, set up the list, restore the
     * saved state, then obtain the playlist. The auto-play index is taken from the intent only on
     * a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio53015_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // With NO_ID, the inflated root keeps the id that radio_controls gives it.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorNames.defaultColor(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            // A restored pending fetch also counts as restoring track info.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restored status text goes straight into the title view.
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is idle, an expandable list is loaded from file with an age limit of 0
        // when track info is shown or being restored, and otherwise 86400000 ms, the same 24 hours
        // as in onRestart. A fixed list is built from the four resource arrays and shown at once.
        // While the manager is busy, a fresh start only recomputes the flags, and an expansion in
        // progress shows refresh progress.
        if (!Radio53015_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio53015_track_types,
                    R.array.Radio53015_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = KEY;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio53015_track_files,
                        R.array.Radio53015_track_titles,
                        R.array.Radio53015_track_descriptions,
                        R.array.Radio53015_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleState();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio53015_track_types,
                        R.array.Radio53015_track_files);
            }
            if (Radio53015_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are built here once per id, and onPrepareDialog fills them before each show.
     * OK and cancel on the info dialog clear showingTrackInfo; cancelling the spinner cancels the
     * fetch only when a task is running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch(id) {

            default:
                return super.onCreateDialog(id);

            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int whichButton) {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            }

            case DIALOG_WAIT_FOR_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // interrupt getting the track info task
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
        }

        return dialog;
    }

    /**
     * Share is shown as an action with its icon, or is removed. Refresh stays only while
     * needRefreshAction is set, and a deferred progress request is replayed now that refreshItem
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the item and service references before the platform
     * teardown.
     */
    @Override
    protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handled items return true. Others, including the two shuffle entries, which never set
     * itemHandled, return the result of super. The repeat entries count as handled only when there
     * is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        boolean itemHandled = false;

        if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }

            itemHandled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before the list is rebuilt.
            savePreferences();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            itemHandled = true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            itemHandled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                RepeatMode repeatMode = RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                itemHandled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                itemHandled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                itemHandled = true;
            }

        } else if (itemId == R.id.share) {

            Intent shareIntent = null;
            String s = "";

            // Share text: while the service has a track, its now-playing text (unless empty or
            // no_track) is formatted into listening_to, and a live stream's uri is appended.
            // Otherwise the playlist's current item goes through buildNowPlayingText. When both
            // give nothing, the theme color's name is shared.
            if (audioService != null && audioService.hasTrack()) {

                // get description of current song
                String description = audioService.getNowPlayingText();

                if (description != null && description.length() > 0 &&
                        !description.equals(getString(R.string.no_track))) {
                    s = getString(R.string.listening_to, description);
                }

                // get url of current song
                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null && audioItem.type.isLiveStream()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                s = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (s.length() == 0) {
                s = getString(R.string.listening_to,
                        ColorNames.getName(this, themeColor));
            }

            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, s);

            startActivity(shareIntent);
            itemHandled = true;
        }

        if (!itemHandled) {

            boolean handled = super.onOptionsItemSelected(item);

            if (handled) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Scroll and playlist state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        configChanging = false;
    }

    /**
     * Runs before each show of a managed dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // Without showingTrackInfo, for example while info is still being fetched, the view is
            // left as it is.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView;
            View heading;
            View line;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Each optional section (artist, album, year, listener stats and description) shows
            // its heading, divider and text only when its value is non-empty, and hides all three
            // otherwise.
            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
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
            } else {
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
            } else {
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

            } else {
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

            } else {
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

                    // The scroll is posted so that it runs after the new text has been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }

            } else {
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

        } else if (id == DIALOG_WAIT_FOR_TRACK_INFO) {

            // Starts the fetch for pendingTrack. A live stream fetches its listener stats unless
            // isNewBadHtml rejects its uri. A file reads its tags, either from the app assets or
            // through RemoteInfoTask. Each path ends in showTrackInfo.
            if (pendingTrack != null) {
                final AudioItem pendingAudioItem = pendingTrack;

                if (pendingAudioItem.type.isLiveStream()) {
                    if (isNewBadHtml(pendingAudioItem.uri)) {
                        pendingTrack = pendingAudioItem;
                        RemoteInfoTask2.DownloadListener callback = new RemoteInfoTask2.DownloadListener() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                showTrackInfo(pendingAudioItem, stats);
                            }

                            // The task then hands empty stats to onStatsLoaded, which shows the
                            // dialog. A missing page or one that is no status page is kept as
                            // lastBadHtml, so it is not asked for again.
                            @Override
                            public void onError(String html, int code) {
                                if (code == RemoteInfoTask2.NO_PAGE || code == RemoteInfoTask2.NOT_STATS) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        RemoteInfoTask2 task = new RemoteInfoTask2(callback);
                        pendingTask = task;
                        task.execute(pendingAudioItem.uri);
                    } else {
                        // do quick update
                        showTrackInfo(pendingAudioItem, ListenerStats.empty());
                    }
                } else {
                    pendingTrack = pendingAudioItem;

                    TrackInfoListener callback = new TrackInfoListener() {
                        // A file that cannot be read comes with null, and shows without tags.
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // The file's tags go on its item, where showTrackInfo reads them.
                            pendingAudioItem.artist = trackInfo != null ? trackInfo.artist : "";
                            pendingAudioItem.album = trackInfo != null ? trackInfo.album : "";
                            pendingAudioItem.year = trackInfo != null ? trackInfo.year : "";
                            showTrackInfo(pendingAudioItem, ListenerStats.empty());
                        }
                    };
                    if (pendingAudioItem.isAsset()) {

                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;

                        try {
                            String filename = pendingAudioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // An asset path gets the playlist folder as a prefix: folder "music"
                            // and uri "a.mp3" give "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            // make an asset descriptor from the file
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            task.execute(fd);
                        } catch (IOException e) {

                            // When the asset cannot be opened, the dialog still appears, without
                            // tags.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(pendingAudioItem, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingTask = task;
                        task.execute(pendingAudioItem.uri);
                    }
                }
            } else {
                // With nothing to fetch, for example after a recreation with no pending item, the
                // spinner is removed; the removal is posted so it happens after the current show.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the type from setTrackAsType: 1 for ringtone, 2 for notification, 3 for
     * alarm. A grant acts on pendingTrackIndex, and the pending pair is cleared afterwards in
     * every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist is reloaded: after a finished expansion it expands again, and
     * after a save it loads the file with a one-day age limit, 24 * 60 * 60 * 1000 = 86400000 ms.
     * Other statuses do nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (!playlistExpandable) {
            return;
        }

        AdManager.refresh();

        PlaylistStatus status = Radio53015_PlaylistManager.readStoredStatus(this);

        if (status == PlaylistStatus.EXPANDED) {

            expandPlaylist();

        } else if (status == PlaylistStatus.SAVED) {

            loadPlaylist(24 * 60 * 60 * 1000);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * These keys must match the reads in onCreate exactly. The scroll is captured only while the
     * info dialog shows, and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless it is already bound or binding, and registers the service,
     * ringtone and manager receivers. The START intent carries player type 3, like the play
     * intents. refreshPlaybackUi updates the controls if the service is already connected.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            Intent intent = new Intent("velvomex.dubstep.music.ru.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
            intentFilter.addAction("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // register playlist manager broadcast receiver
        if (playlistReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "velvomex.dubstep.music.ru.Radio53015.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("velvomex.dubstep.music.ru.Radio53015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("velvomex.dubstep.music.ru.Radio53015.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("velvomex.dubstep.music.ru.Radio53015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("velvomex.dubstep.music.ru.Radio53015.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves the playlist when it is expandable and the manager is not already saving or expanding.
     * It then cancels cache sync, unbinds, stops the blinking with the time left visible,
     * unregisters the receivers and drops view references. Nulling trackTitleView makes the next
     * refreshPlaybackUi rewrite the title.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Radio53015_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in progress is undone too, since bindService has already been called.
        if (serviceBound || serviceBinding) {

            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // onServiceConnected starts the blinking again for a paused track.
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // clear references to prevent memory leaks
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A toolbarColor of -1 means none; otherwise the controls bar gets it as its background. The
     * action bar text color, which may be -1, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int actionBarTextColor) {

        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(actionBarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("velvomex.dubstep.music.ru.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies the manager's load, expand and error results to the activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("velvomex.dubstep.music.ru.Radio53015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced, so it compares against the old list; a
                // service with no list counts as playing it.
                boolean playingCurrentPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                // Read before the replacement, so the current shuffle mode carries over, while
                // repeat is reset to OFF.
                ShuffleMode shuffleMode = getShuffleState();

                Playlist sharedPlaylist = Radio53015_PlaylistManager.getSharedPlaylist();

                if (sharedPlaylist != null) {

                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);

                    updateAdapter();

                    // make a save copy
                    savePlaylistToFile();

                    // When the service was on the old list, it is given the new object even if
                    // syncPlaylistToService kept its own.
                    if (playingCurrentPlaylist) {
                        // register the new playlist with the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // if the audio service is paused, blink the time display
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }

            } else if ("velvomex.dubstep.music.ru.Radio53015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // NOT_LOADED triggers a rebuild from the resource arrays.
                expandPlaylist();

            } else if ("velvomex.dubstep.music.ru.Radio53015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Follows the same steps as LOADED but does not save, since expandPlaylist asked
                // the manager to save; refresh progress stops in every case.
                boolean playingCurrentPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleState();

                Playlist sharedPlaylist = Radio53015_PlaylistManager.getSharedPlaylist();

                if (sharedPlaylist != null) {

                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);

                    updateAdapter();

                    if (playingCurrentPlaylist) {
                        // register the new playlist with the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                stopRefreshProgress();

            } else if ("velvomex.dubstep.music.ru.Radio53015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("velvomex.dubstep.music.ru.Radio53015.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");

                if (statusName != null) {

                    // valueOf throws for a name that is not a PlaylistStatus constant. Only an
                    // expansion error ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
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
     * Updates the controls from the audio service's broadcasts, ignoring all of them unless the
     * service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
                int playerType = intent.getIntExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState constant; valueOf throws otherwise, and also on
                // null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {

                    // Playing refreshes the controls, shows pause, and stops the blinking with the
                    // time left visible.
                    case Playing:

                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        // stop blinking
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused shows play and starts the blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    // Stopped resets the seek bar and time, shows play, stops the blinking, and
                    // blanks the title unless it already reads no_track.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // stop blinking
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Preparing shows the coming title and the pause button, and resets the
                    // position.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // stop blinking
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;
                }

                // The rows redraw after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the player is stopped, non-empty text becomes
                // "" unless the title currently reads no_track; for example, a stopped player with
                // title "Listening to X" and new text "Y" gives "".
                if ((nowPlayingText == null || nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("velvomex.dubstep.music.ru.broadcast.ERROR".equals(action)) {

                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

            }
        }
    }

    // brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        Radio53015 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on an AsyncTask worker thread and reads the activity's playlist and services
            // there; both loops stop early once the task is cancelled.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean onWifi = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With the service on another list, items are compared with AudioItem.empty()
                    // instead, and each playback-state step below also requires playingPlaylist.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Off Wi-Fi, or when its file is gone, a cached item
                                // is marked uncached. A DOWNLOADED item not yet flagged is marked
                                // cached if its file exists, and otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(onWifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item starts downloading when the network allows it,
                                // unless it is a stream or not downloadable. A PLAYING or
                                // STREAMING mark on any item that is not this list's current one
                                // becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes its mark from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state the
                            // item is left alone.
                            if (playingPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file and Wi-Fi checks run, and playback
                    // marks are not touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The rows redraw only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
