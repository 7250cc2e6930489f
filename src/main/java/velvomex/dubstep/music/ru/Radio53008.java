/*
 * Shows a radio playlist in a RecyclerView and drives a separate AudioService through intents, a
 * bound service connection and local broadcasts. The playlist is either built at once from
 * resource arrays or loaded and expanded by Radio53008_PlaylistManager, which reports back through
 * broadcasts handled by PlaylistManagerReceiver; each new playlist is reconciled with the one the
 * service holds before the list is redrawn. AudioServiceReceiver mirrors playback state into the
 * play/pause buttons, time text, paused blink and track title, but only while the service holds a
 * playlist matching this one. Context-menu actions cover track info dialogs, sharing, cache
 * downloads and setting a track as a ringtone, notification or alarm sound, the last going through
 * a write-settings step and a storage-permission step that carry the pending choice across
 * activity results.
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
import android.content.res.Resources;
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

// Listing of audio items
public class Radio53008 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" key.
     */
    private static ParentHelper parentHelper = new ParentHelper();

    /**
     * Set true when a non-configuration instance is retained and reset to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set by updateRefreshMenu when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu can start the progress once it creates the item; hideRefreshProgress
     * clears it, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set only for expandable
     * playlists and is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * The playlist shown in the list. onServiceConnected may swap it for the service's own
     * instance when both describe the same playlist, so later index changes made here are made on
     * the service's object as well.
     */
    private Playlist playlist;
    /**
     * Cached view lookups. trackTitleView is also set to null on purpose to mark that the title
     * must be read again from the service, as syncPlayerUi checks.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Carries every broadcast this screen exchanges with the audio service, the playlist manager
     * and the ringtone service; set in onCreate before onStart registers receivers on it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Bound is true only between onServiceConnected and either onServiceDisconnected or onStop;
     * binding is raised when bindService is called, so onStart does not bind twice and onStop
     * unbinds even before the connection arrives.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    /**
     * True when the track resources call for expansion; the playlist is then loaded, expanded and
     * saved through the playlist manager instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * Compared with a stream url by isNewBadHtml; when equal, the remote stats fetch is skipped
     * and only the title is shown. Written from the RemoteInfoTask2 error callback and saved in
     * the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Text and scroll offset of the track info dialog. showTrackInfo fills them, onPrepareDialog
     * copies them into the views, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * True while the track info dialog is up; cleared by its OK button or by cancelling, and a
     * true value on restore forces a fresh playlist load in onCreate.
     */
    boolean showingTrackInfo;
    AudioItem pendingItem; // Item for which we're getting track info
    /**
     * The running info task; cancelled when the progress dialog is cancelled or in onDestroy, and
     * cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask pendingTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private boolean pendingPlaylistRefresh; // If true, playlist should be refreshed - playing first track if previously playing
    /**
     * Track index to play once both the playlist and the service are ready; -1 means none. It
     * comes from the starting intent and is consumed by whichever of onServiceConnected or
     * refreshPlaylistView runs with both available, which also clears pendingPlaylistRefresh.
     */
    private int autoPlayTrack = -1;
    /**
     * Flipped on every blink tick after the view is set from the old value, so visible and
     * invisible alternate.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that constructs the activity; track info results are posted through it
     * so dialog work happens on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and shown again after recreation.
     */
    private String statusText;
    private CacheBinding cacheBinding;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * The running cache reconciliation task; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Switches for the context-menu sound entries; populateContextMenu adds a ringtone,
     * notification or alarm entry only when its flag is true, and onContextItemSelected checks the
     * flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the context-menu share entry; shareVisible decides whether the options
     * menu keeps its share action.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm, as the context-menu groups use them)
     * and the track index waiting for permissions; -1 means nothing is pending. They survive the
     * trip to the write-settings screen and the storage-permission request and are reset when the
     * flow ends or is declined.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Gives this activity direct access to the AudioService instance. On connect the controls are
     * synced, the paused blink restarted if needed, and the playlists reconciled: an empty service
     * gets this playlist, a service already holding the same playlist lends its instance to this
     * screen, and a pending autoplay request is then served.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps a reference to the service; get() is cast straight to AudioService,
            // so the binder must come from that service.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            audioServiceBound = true;
            showTimeText();
            syncPlayerUi();

            // If we're looking at the playlist, and the active playlist is paused, then blink the time
            if (null != audioService
                    && isPlayingThisPlaylist()
                    && AudioService.PlaybackState.Paused
                    == audioService.getState()) {
                if (null != blinkController) {
                    blinkController.start();
                }
            }

            if (null != playlist && null != audioService) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced with this one; playerType 3 is
                // the value this screen sets each time before using the service.
                if (null == audioServicePlaylist || 0 == audioServicePlaylist.size()) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(useCacheService());
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    // The same playlist; update
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(useCacheService());
                    useCacheService();

                    // The adapter is pointed at the service's instance so row states follow the
                    // service's current index.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                useCacheService();
                // An explicit start track wins over a pending refresh, and both are cleared so
                // autoplay happens once. Example: an AutoPlayTrack extra of 2 plays index 2 here
                // and sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    playTrackAt(0); // Autoplay
                    pendingPlaylistRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Connection to the audio cache service. On connect it points the service at the shared cache
     * file and merges this screen's own cache file into it, then re-evaluates the cache switch.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio53008_cache.dat");
            useCacheService();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache binding is dropped with the lost connection.
            cacheBinding = null;
            useCacheService();
        }
    };

    /**
     * Blink timer for the time text while playback is paused; each tick shows or hides
     * timeCurrentView, and callers make the view visible again after each stop().
     */
    private BlinkTimer blinkController = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (null != timeCurrentView) {
                        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Polls the service position once a second. With a SeekBar both the bar and the text are set;
     * without one only the text is. A position of -1 is shown as "0:00". The runnable reposts
     * itself only while the service reports playing, so it ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int pos = audioService.getPosition();
                    if (-1 != pos) {
                        seekBar.setProgress(pos);
                        setTimeText(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) // Continue updating
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    showTimeText();
                    int pos = audioService.getPosition();
                    if (-1 != pos) {
                        setTimeText(formatTime(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Mirrors service broadcasts into the player controls. Each broadcast is ignored while the
     * service holds a different playlist, so playback of another playlist never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
                intent.getIntExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the state extra is missing or not a PlaybackState name,
                // so the service must always send a valid one.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        // Pause shows the play button and starts blinking the time text.
                        updatePlayPauseButtons(false);
                        if (null != blinkController) {
                            blinkController.start();
                        }
                        break;
                    case Playing:
                        // Playing stops the blink and forces the time visible, since stopping
                        // mid-blink could leave it hidden.
                        showSeekBar();
                        showTimeText();
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (null != blinkController && null != timeCurrentView) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before the reset.
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (null != blinkController && null != timeCurrentView) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clear track title if it is not "No track"
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the title the service is about to play and the pause
                        // button, and resets the time to "0:00" before position updates arrive.
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (null != blinkController && null != timeCurrentView) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so per-track state indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action)) {
                // Update SeekBar
                if (null != seekBar) {
                    // A missing extra is treated as position 0.
                    int pos = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(formatTime(pos));
                } else {
                    showTimeText();
                    int pos = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(pos));
                }
            } else if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showNowPlayingText();
                String trackTitle = intent.getStringExtra("velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");
                // Example: an empty title shows the no_track string; a non-empty title arriving
                // while the service is stopped and the status is anything but no_track becomes "",
                // so a stopped player shows no old title.
                if (null == trackTitle || 0 == trackTitle.length()) {
                    trackTitle = getString(R.string.no_track);
                } else if (null != audioService && AudioService.PlaybackState.Stopped == audioService.getState()
                        && null != statusText && !statusText.equals(getString(R.string.no_track))) {
                    // Clear track title if it is not "No track"
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change
            } else if ("velvomex.dubstep.music.ru.broadcast.ERROR".equals(action)) {
                // Service errors replace the title line; a null message leaves the title alone.
                String message = intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");
                if (null != message) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles playlist manager results. A loaded playlist replaces the current one, keeps the
     * saved shuffle mode with repeat forced OFF, is reconciled with the service, shown and saved
     * back; a failed load triggers expansion from resources; an expanded playlist is adopted the
     * same way but not saved here, and ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("velvomex.dubstep.music.ru.Radio53008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needStart is computed against the old playlist before it is replaced: it holds
                // when the service has no playlist or the same one, so the service is only
                // repointed when it is not busy with a different playlist.
                boolean needStart = (null != audioService
                        && (null == audioService.getPlaylist() ||
                        audioService.getPlaylist().isSameAs(playlist))); // Detect a change in playlist

                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                // Shuffle comes from getPlaylistMode, which prefers the saved preference over the
                // old playlist.
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                // The manager hands over its result through static state, not through the intent.
                Playlist newPlaylist = Radio53008_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Reconcile with the service before the adapter sees the new list, so a
                    // carried-over current index is what gets shown; the save then writes what is
                    // on screen.
                    syncPlaylists(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    // syncPlaylists can return without handing the list over; needStart still
                    // passes it to a service that had none or the same one.
                    if (needStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the play/pause buttons, current track, time remaining, SeekBar
                    showSeekBar();
                    showTimeText();
                    syncPlayerUi();
                    // The paused blink is reapplied because the controls were just rebuilt from
                    // service state.
                    if (null != audioService && isPlayingThisPlaylist()
                            && AudioService.PlaybackState.Paused == audioService.getState()) {
                        if (null != blinkController) {
                            blinkController.start();
                        }
                    }
                    useCacheService();
                }
            } else if ("velvomex.dubstep.music.ru.Radio53008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was in the saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("velvomex.dubstep.music.ru.Radio53008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Player will be started inside refresh code if pendingPlaylistRefresh
                boolean needStart = (null != audioService
                        && (null == audioService.getPlaylist() ||
                        audioService.getPlaylist().isSameAs(playlist))); // Detect a change in playlist

                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio53008_PlaylistManager.getCurrentPlaylist();
                // Same adoption as the loaded case minus the save, since expandPlaylist asks the
                // manager to save after expanding.
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylists(playlist);
                    refreshPlaylistView();

                    if (needStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    useCacheService();
                }
                // Progress ends even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("velvomex.dubstep.music.ru.Radio53008.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing; do not update current playlist from the saved playlist file
            } else if ("velvomex.dubstep.music.ru.Radio53008.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");
                if (null != statusCode) {
                    // Enum.valueOf throws on an unknown status name; only an expansion error needs
                    // action, to stop the refresh progress that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * On any broadcast it re-evaluates the cache switch.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            useCacheService();
        }
    }

    /**
     * Registered for the ringtone service's set and error actions while the activity is started;
     * onReceive only inspects the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "velvomex.dubstep.music.ru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles the cache entry of each playlist item with network state
     * and, when the audio service is bound, with playback state. The activity field must be set
     * before execute. It returns whether any entry changed, and onPostExecute redraws the list
     * only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio53008 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateUI = false;
            // Nothing is checked without a playlist and a bound cache service.
            if (null != currentPlaylist && null != activity.audioCacheService) {
                boolean onWifi = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (null != activity.audioService) {
                    // Playback-based states apply only to the item the service is on, and only
                    // when the service holds this playlist; otherwise AudioItem.empty() is what
                    // items are compared with.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on each step so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Based on network state
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    // Kept only on Wi-Fi with the file on disk
                                    if (!(onWifi && activity.isFileOnDisk(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        updateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.isFileOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updateUI = true;
                                }

                                // The state is read from the cacheItem fetched above, before any
                                // status change made in this step.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are sent for download only when the network allows
                                // it and the item is a downloadable track that is not a live
                                // stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    // Queue item for download if it can be downloaded
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // Playing in a different playlist; set to stopped
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    updateUI = true;
                                }
                            }

                            // Based on playback state
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUI = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                                // Otherwise leave it alone
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the kept flag and finished downloads are
                    // reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String fromUri = item.uri;

                            // Based on network state
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    // Kept only on Wi-Fi with the file on disk
                                    if (!(onWifi && activity.isFileOnDisk(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        updateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.isFileOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
            } else if (null != activity.playlist) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(updateUI);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateUI = (Boolean) result;
            // A cancelled task or a pass with no changes leaves the list untouched.
            if (!isCancelled() && updateUI && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Lower-cases the type word and appends a suffix, giving "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Colors for the player controls; toolbarColor comes from the swatch, the text color from the
     * swatch or from the toolbar theme.
     */
    private int toolbarColor;
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;
    /**
     * A swatchTextColor of -1 means no swatch color, so the text color is taken from the toolbar
     * theme attribute when one resolves, else the field keeps its previous value. The tint is
     * derived from the theme and text color and stored; play, pause, stop, title and time views
     * are all colored with toolbarTextColor.
     */
    private void applyToolbarTheme(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
            if (0 != toolbarTheme) {
                toolbarTextColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, toolbarTheme));
            }
        } else {
            toolbarTextColor = swatchTextColor;
        }

        toolbarTint = toolbarTextColor;
        int toolbarThemeAttr = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
        if (0 != toolbarThemeAttr) {
            toolbarTint = ThemeAttrs.getTintColor(ThemeAttrs.resolveTheme(this, toolbarThemeAttr), toolbarTextColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (null != play) {
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (null != pause) {
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (null != trackTitle) {
            trackTitle.setTextColor(toolbarTextColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (null != currentTime) {
            currentTime.setTextColor(toolbarTextColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (null != stop) {
            stop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchTextColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != controlLayout) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTextColor);
    }

    private AudioService audioService;
    /**
     * Read from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Display rotation captured in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;
    /**
     * -1 until onCreate sets the default; its color name fills the fallback share text.
     */
    int accentColor = -1;

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index. Pause
     * and stop only forward the action to a bound service. Previous and next go to the service
     * while it holds this playlist, otherwise they only move this playlist's cursor and redraw the
     * rows. The shuffle and repeat indicators step their modes and show a toast.
     */
    @Override
    public void onClick(View v) {
        if (null != v) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // With no playlist the index defaults to 0.
                    intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", null != playlist
                            ? playlist.getCurrentIndex()
                            : 0);
                    intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (null != audioService) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (null != audioService) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    // Moving the cursor locally does not start playback; a later play starts from
                    // the new index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Play in shuffle mode
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Play in sequential mode
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle through repeat modes
                Playlist.RepeatMode repeatMode = (null != playlist && null != playlist.repeatMode)
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                switch (repeatMode) {
                    case OFF:
                        // Set to repeat single track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Set to repeat all tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Set to no repeat
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override // PlaylistAdapter.ItemClickListener
    public final void onTrackClicked(int position) {
        // Negative positions are ignored; playTrackAt itself sends nothing when the adapter
        // returns no item for the position.
        if (position < 0)
            return;
        playTrackAt(position);

        // Track analytics
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override // PlaylistAdapter.ContextMenuListener
    public final void populateContextMenu(
            ContextMenu menu,
            int position) {
        // The menu item id is the track position and the group id selects the action, which
        // onContextItemSelected reads back. Only valid positions get entries; track info is
        // offered only for an existing item, the sound entries only when their flags allow, and
        // the ringtone entry only on a device with telephony.
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio53008_activity_title);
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
        // Parent activity class names come from a string-array resource.
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If access is now granted and a choice is pending, the flow continues with the storage
        // permission; otherwise the pending choice is dropped.
        if (50 == requestCode) {
            if (canWriteSettings()) {
                if (-1 != pendingRingtoneType && -1 != pendingTrackIndex) {
                    applySoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // If context item selected
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Set as ringtone
                    if (ringtoneAllowed) {
                        // Without write-settings access the user is first sent to the system
                        // screen; onActivityResult resumes with the same type and position.
                        if (canWriteSettings()) {
                            applySoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case 2:
                    // Set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case 3:
                    // Set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                case 4:
                    // Share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (null != playlist) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (null != selectedItem) {
                                String listeningToText = describeTrack(selectedItem);
                                // No description was possible, so the fallback text names the
                                // accent color.
                                if (0 == listeningToText.length()) {
                                    listeningToText = getString(
                                            R.string.listening_to,
                                            ColorNames.getName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (null != intent)
                            startActivity(intent);
                    }
                    return true;
                case 11: {
                    // Download and play once the download completes
                    AudioItem selectedItem = null != playlist
                            ? playlist.getItem(position)
                            : null;
                    // Live streams and non-downloadable items are skipped without a message.
                    if (null != selectedItem
                            && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream()) {
                        // Two request codes are taken from RequestCodes, one for this play intent
                        // and one for the playlist load intent carried inside it.
                        int requestCode = RequestCodes.next();

                        Playlist myPlaylist = playlist;
                        String title = selectedItem.title;

                        // The play intent carries the position, player type, playlist id, the
                        // manager's action prefix and, when present, the title, plus a pending
                        // intent that loads the saved playlist file.
                        Intent playItem = new Intent(
                                "velvomex.dubstep.music.ru.audio.action.PLAY",
                                null,
                                Radio53008.this,
                                AudioService.class);
                        playItem.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", position);
                        playItem.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                        if (null != myPlaylist)
                            playItem.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID", myPlaylist.id);
                        playItem.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX",
                                          Radio53008_PlaylistManager.getActionPrefix());
                        if (null != title && !title.isEmpty()) {
                            playItem.putExtra("velvomex.dubstep.music.ru.extra.TITLE", title);
                        }

                        Intent requestPlaylist = Radio53008_PlaylistManager.createLoadIntent(Radio53008.this, "Radio53008_playlist.json");
                        playItem.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio53008.this, RequestCodes.next(), requestPlaylist, 0));

                        final PendingIntent playItemIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playItem,
                                0);

                        // A bound cache service gets the request directly; otherwise the download
                        // action goes to AudioCacheService with autoplay on and the play intent as
                        // extras.
                        if (null != playItemIntent) {
                            if (null != audioCacheService) {
                                audioCacheService.downloadFile(selectedItem.uri, false, true, playItemIntent);
                            } else {
                                Intent intent = new Intent(
                                        "velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", true);
                                intent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT", playItemIntent);
                                startService(intent);
                            }

                            // Track analytics
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio53008.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                }
                case 12: {
                    // Download without playing
                    AudioItem selectedItem = null != playlist
                            ? playlist.getItem(position)
                            : null;
                    if (null != selectedItem
                            && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream()) {
                        // The same two routes as above, with autoplay off and no play intent.
                        if (null != audioCacheService) {
                            audioCacheService.download(selectedItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    return true;
                }
                case 13: {
                    // Cancel download
                    if (null != playlist && null != audioCacheService) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (null != selectedItem) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    return true;
                }
                case 19: {
                    // Delete the cached file
                    AudioItem selectedItem = null != playlist
                            ? playlist.getItem(position)
                            : null;
                    // Deleting works through either route, bound service or started service.
                    if (null != selectedItem) {
                        if (null != audioCacheService) {
                            audioCacheService.deleteFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "velvomex.dubstep.music.ru.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                    return true;
                }
                case 14:
                case 15:
                    // Play the selected item
                    playTrackAt(position);

                    // Track analytics
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause applies only when this playlist is in the service and the position is
                    // its current index; autoplay is turned off first.
                    if (null != audioService && null != playlist
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case 17:
                    if (null != audioService && null != playlist
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case 18:
                    if (null != audioService && null != playlist) {
                        boolean changed = false;
                        // On the current track playback stops and its cached progress resets to 0;
                        // on any other track only the progress is reset, and only with a bound
                        // cache service. The rows redraw when either happened.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (null != audioCacheService) {
                                // Clear streaming status from playing audio item
                                audioCacheService.setDownloadProgress(
                                        playlist.getItem(position).uri,
                                        0);
                            }
                            changed = true;
                        } else if (null != audioCacheService) {
                            audioCacheService.setDownloadProgress(
                                    playlist.getItem(position).uri,
                                    0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 6: {
                    // Track info
                    if (null != playlist) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (null != selectedItem) {
                            selectedItem.type.isLiveStream();
                            // The item to describe is remembered before the progress dialog opens;
                            // onPrepareDialog for dialog 3 starts the fetch from it.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the player controls and list, restores saved track info and flags, then picks
        // how the playlist is obtained: an expandable playlist is loaded from its saved file by
        // the manager, a plain one is built at once from resource arrays, and while the manager is
        // still loading only the flags and refresh progress are restored. Service binding and
        // receivers come later, in onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio53008_activity_title);

        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != audioControlsStub) {
            audioControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID as the inflated id lets the inflated layout's root keep the id it declares.
            audioControlsStub.setInflatedId(View.NO_ID);
            View musicControls = audioControlsStub.inflate();
            // When inflation yields no view the stub is hidden so the controls area takes no
            // space.
            if (null == musicControls) {
                audioControlsStub.setVisibility(View.GONE);
            }
        }

        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton)
            playButton.setOnClickListener(this);

        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton)
            pauseButton.setOnClickListener(this);

        if (null == stopButton)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (null != stopButton)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor is -1 only on the first creation of this instance.
        if (-1 == accentColor)
            accentColor = ColorNames.defaultColor(this);

        // True if track info was showing or being fetched
        boolean trackInfoPending;
        // trackInfoPending is true when the track info dialog was showing or a fetch was
        // pending. Either case forces a reload of the playlist below.
        if (null != savedInstanceState) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key differs from the field name; onSaveInstanceState writes the same
            // "LastBad7Html" key.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was interrupted, so it counts as track info
            // pending.
            if (null != pendingItem)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects.
            if (null != statusText)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreation after rotation does not
        // autoplay again.
        if (null != intent && null == savedInstanceState) {
            // Autoplay track at startup. -1 = no autoplay
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistRefresh = false;
        // While the manager is idle, expandability decides the path.
        if (!Radio53008_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio53008_track_types, R.array.Radio53008_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: with no dialog and no pending fetch, the saved file is reused if it is
                // under 86400000 ms, which is 24 hours, old; otherwise the limit is 0.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending)
                        ? 86400000L
                        : 0L; // If track info is involved, always reload
                loadPlaylist(maxAgeMillis);
            } else {
                // Built from four parallel resource arrays of files, titles, descriptions and
                // types, with the saved shuffle mode and repeat off.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio53008/radio_playlist_327778_271569_53008";
                Playlist.PlaylistExpander tracks = builder.fromResources(this,
                          R.array.Radio53008_track_files,
                          R.array.Radio53008_track_titles,
                          R.array.Radio53008_track_descriptions,
                          R.array.Radio53008_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();
                // The list is shown from the playlist just built, which also creates the adapter
                // on first use.
                refreshPlaylistView();
            }
        } else {
            if (null == savedInstanceState) {
                // On a fresh start the flags are recomputed; after recreation the restored ones
                // stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio53008_track_types, R.array.Radio53008_track_files);
            }

            // If the playlist is currently being expanded, show the refresh progress
            if (Radio53008_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display)
            rotation = display.getRotation();

        // -1 means no swatch color yet; the theme's text color is used until onToolbarSwatchReady
        // supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok,
                       new DialogInterface.OnClickListener() {
                           @Override
                           public final void onClick(
                                   DialogInterface dialog,
                                   int which) {
                               showingTrackInfo = false;
                           }
                       }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                result = builder.create();
                break;
            case 3:
                ProgressDialog info = new ProgressDialog(this);
                info.setMessage(getString(R.string.getting_track_info));
                info.setIndeterminate(true);
                info.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (null != pendingTask) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = info;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if ( null != shareItem ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu with the inflater; false is passed through as given.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        if (null != blinkController) {
            blinkController.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                String listeningToText = "";
                // Example: now-playing "Song" on a downloadable item with uri "u" gives the
                // listening_to text for "Song" with " u" appended after it; a title equal to the
                // no_track string is not used.
                if (null != audioService && audioService.hasTrack()) {
                    // Get name of current track
                    String trackTitle = audioService.getNowPlayingText();
                    if (null != trackTitle && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem && currentItem.isDownloadable()) {
                        if (listeningToText.length() > 0)
                            listeningToText = listeningToText + " ";
                        listeningToText = listeningToText + currentItem.uri;
                    }
                } else if (null != playlist && -1 != playlist.getCurrentIndex()) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningToText = describeTrack(currentItem);
                }
                if (0 == listeningToText.length()) {
                    listeningToText = getString(
                            R.string.listening_to,
                            ColorNames.getName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and player state are saved before the expansion replaces the
                // playlist.
                savePlaybackState();

                expandPlaylist();

                // Track analytics
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (null != audioService) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            // The user's action was not recognized; invoke the superclass to handle it.
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saves the scroll position, player state and current track to preferences each time the
        // screen leaves the foreground.
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(
            int id,
            Dialog dialog) {
        // Dialog 2 is refreshed from the stored fields: artist, album, year, stream status and
        // description each show their heading, divider and text only when non-empty. Dialog 3
        // starts the info fetch for pendingItem: live streams query remote stats unless the url
        // matches lastBadHtml, assets are read through a file descriptor, and other items are
        // fetched by url.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Update dialog with current track info
            if (showingTrackInfo && null != trackInfoView) {
                TextView trackTitleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != trackTitleTextView) {
                    // An empty or missing title shows the track_has_no_title string.
                    trackTitleTextView.setText(null != trackInfoTitle && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine    = trackInfoView.findViewById(R.id.artist_line);
                TextView trackArtistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (null != trackArtistTextView) {
                        trackArtistTextView.setText(trackInfoArtist);
                        trackArtistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (null != trackArtistTextView) {
                        trackArtistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine    = trackInfoView.findViewById(R.id.album_line);
                TextView trackAlbumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (null != trackAlbumTextView) {
                        trackAlbumTextView.setText(trackInfoAlbum);
                        trackAlbumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (null != trackAlbumTextView) {
                        trackAlbumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine    = trackInfoView.findViewById(R.id.year_line);
                TextView trackYearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (null != trackYearTextView) {
                        trackYearTextView.setText(trackInfoYear);
                        trackYearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (null != trackYearTextView) {
                        trackYearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastStatusHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastStatusLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackShoutcastTextView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != shoutcastStatusHeading) {
                        shoutcastStatusHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastStatusLine) {
                        shoutcastStatusLine.setVisibility(View.VISIBLE);
                    }
                    if (null != trackShoutcastTextView) {
                        trackShoutcastTextView.setText(trackInfoShoutcast);
                        trackShoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastStatusHeading) {
                        shoutcastStatusHeading.setVisibility(View.GONE);
                    }
                    if (null != shoutcastStatusLine) {
                        shoutcastStatusLine.setVisibility(View.GONE);
                    }
                    if (null != trackShoutcastTextView) {
                        trackShoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine    = trackInfoView.findViewById(R.id.description_line);
                TextView trackDescriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (null != trackDescriptionTextView) {
                        trackDescriptionTextView.setText(trackInfoDescription);
                        trackDescriptionTextView.setVisibility(View.VISIBLE);

                        // Posting runs the scroll after layout, so the saved offset is applied to
                        // a measured view.
                        ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scroll) {
                            final ScrollView finalScroll = scroll;
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Scroll to saved position
                                    finalScroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (null != trackDescriptionTextView) {
                        trackDescriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A final copy for the listener closures, which may run after pendingItem has been
            // cleared.
            final AudioItem item = pendingItem;
            if (null != item) {
                if (item.type.isLiveStream()) {
                    String url = item.uri;
                    // A url equal to the last bad one skips the network and shows the title alone.
                    if (isNewBadHtml(url)) {
                        pendingItem = item;
                        RemoteInfoTask2.DownloadListener listener = new RemoteInfoTask2.DownloadListener() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Empty stats follow; a missing page, or one that is no status page, is not asked for again.
                                if (code == RemoteInfoTask2.NO_PAGE || code == RemoteInfoTask2.NOT_STATS) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        RemoteInfoTask2 task = new RemoteInfoTask2(listener);
                        // Kept as pendingTask so cancelling dialog 3 or destroying the activity
                        // stops it.
                        pendingTask = task;
                        task.execute(new String[]{url});
                    } else {
                        // Show the title anyway
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    pendingItem = item;
                    // The file's tags go to the dialog through Radio53008$16; showTrackInfo takes stream stats.
                    TrackInfoListener listener = new Radio53008$16(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask asset = new AssetInfoTask(listener);
                        pendingTask = asset;
                        try {
                            String path = item.uri;
                            String folder = null != playlist ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with a
                            // null or empty folder the uri is used as it is.
                            String assetPath = null != folder && !"".equals(folder)
                                    ? folder + "/" + path
                                    : path;
                            asset.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (null != handler) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Get track info from a URL
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item to describe, so the progress dialog is closed on a later handler turn
                // rather than during its own preparation.
                if (null != handler) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the pending fetch, then on the handler closes the progress dialog, fills the track
     * info fields and opens dialog 2. With stream stats the title gets the current song appended
     * after a blank line and the status block lists online state, listeners, peak, maximum and
     * bitrate; with null or empty stats only the item title and description are shown.
     */
    void showTrackInfo(final AudioItem finalItem, final ListenerStats finalStats) {
        pendingTask = null;
        pendingItem = null;

        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcastStatus;
                    String lineSeparator = System.getProperty("line.separator");

                    // ListenerStats.empty() is compared by reference, so only that exact instance
                    // counts as empty.
                    if (null != finalStats && finalStats != ListenerStats.empty()) {
                        // Example: item title "Station" and song "Tune" give "Station", two line
                        // separators, then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = finalStats.getSongTitle().length() > 0
                                ? finalItem.title + lineSeparator + lineSeparator + finalStats.getSongTitle()
                                : finalItem.title;
                        // Any nonzero status reads as online.
                        shoutcastStatus = getString(finalStats.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, finalStats.currentListeners, finalStats.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, finalStats.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, finalStats.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, finalStats.bitrate);
                    } else {
                        trackInfoTitle = finalItem.title;
                        shoutcastStatus = "";
                    }

                    trackInfoShoutcast = shoutcastStatus;
                    // Artist, album and year are cleared, and the scroll reset to the top, for
                    // each new dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * False for a null url; otherwise true unless the url equals lastBadHtml. Example: lastBadHtml
     * "x" and url "x" give false.
     */
    private boolean isNewBadHtml(String url) {
        return null != url && !url.equals(lastBadHtml);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types applySoundWithPermission passes, mapped
        // here to RingtoneManager types. A denial or empty result sets nothing; in every case the
        // pending choice is cleared afterwards.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's last status decides what happens on return:
        // EXPANDED re-expands from resources, SAVED reloads the file if under a day old, and any
        // other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio53008_PlaylistManager.readStatus(this);
            if (PlaylistStatus.EXPANDED == playlistStatus) {
                expandPlaylist();
            } else if (PlaylistStatus.SAVED == playlistStatus) {
                loadPlaylist(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back; the dialog's scroll offset is stored only while it
        // is showing, otherwise the key is left out and onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (null != pendingItem)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (null != scroll) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds to the audio service unless already bound or binding, and registers each of the
        // three receivers only if it is not already registered; onStop undoes each, so the pairs
        // stay balanced across start and stop.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceBinding) {
            // Set before bindService so onStop unbinds even if the connection has not arrived.
            audioServiceBinding = true;
            Intent intent = new Intent(
                    "velvomex.dubstep.music.ru.audio.action.START",
                    null,
                    Radio53008.this,
                    AudioService.class);
            // The start intent carries the same player type 3 used everywhere else on this screen.
            intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (null == playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.Radio53008.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53008.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53008.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // With a service already known this refreshes the controls at once; a fresh bind updates
        // them again in onServiceConnected.
        syncPlayerUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is busy, cancels the cache task, unbinds
        // and unregisters everything onStart set up, and drops cached views so they are looked up
        // again.
        super.onStop();

        if (playlistExpandable && !Radio53008_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping trackTitleView also makes syncPlayerUi read the title from the service again on
        // the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fixed switches: the cache service is off, so onServiceConnected turns autoplay off; the seek
     * bar is off; time and now-playing text are on.
     */
    private static boolean useCacheService() {
        return false;
    }

    private static boolean showSeekBar() {
        return false;
    }

    private static boolean showTimeText() {
        return true;
    }

    private static boolean showNowPlayingText() {
        return true;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks the path
     * the cache service gives for that name.
     */
    private boolean isFileOnDisk(String fileName) {
        return null != audioCacheService
                && null != fileName
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asks the manager to load the saved playlist file if no older than maxAgeMillis; the result
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "velvomex.dubstep.music.ru.Radio53008.PlaylistManager.action.LOAD",
                null,
                this,
                Radio53008_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53008_playlist.json");
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Private preferences file for the shuffle and repeat modes; scroll position and player state
     * use getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("velvomex.dubstep.music.ru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: the saved preference, then this playlist's mode, then the service's, then
     * SEQUENTIAL. A saved name that is not a ShuffleMode makes valueOf throw, and a non-null
     * playlist returns its mode even when that mode is null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = null != savedMode ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (null == mode) {
            if (null != playlist) {
                return playlist.shuffleMode;
            }
            if (null != audioService) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be a different
     * one, then saves it; a null or empty toast text shows nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (null != this.playlist) {
            this.playlist.shuffleMode = mode;
        }

        Playlist playlist = null;
        if (null != audioService)
            playlist = audioService.getPlaylist();
        if (null != playlist) {
            // Apply to the currently selected playlist, if applicable
            playlist.shuffleMode = mode;
        }

        saveShuffleMode(mode);

        if (null != toastText && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void saveShuffleMode(Playlist.ShuffleMode mode) {
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service takes the mode through setRepeatMode while this playlist's field is set
        // directly; the mode is then saved under REPEAT_MODE.
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }

        if (null != playlist) {
            playlist.repeatMode = mode;
        }

        saveRepeatMode(mode);

        if (null != toastText && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void saveRepeatMode(Playlist.RepeatMode mode) {
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // Pause shows only when asked for and the service holds this playlist, and exactly one of
        // the two buttons is visible afterwards. Example: showPause true while another playlist
        // plays gives the play button.
        boolean localPause = false;

        if (showPause && isPlayingThisPlaylist()) {
            // Only show 'Pause' while this playlist is the one playing
            localPause = true;
        }

        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton) {
            if (localPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton) {
            if (localPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by which; the cancel listener
        // covers a dismissal without a button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String statusMessage) {
        // One Toast object is reused with its text replaced for each message; null or empty
        // messages are ignored.
        if (null != statusMessage && statusMessage.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(statusMessage);
                toast.show();
            }
        }
    }

    private void applySoundWithPermission(int ringtoneType, int position) {
        // Records the pending choice, then checks storage write permission. Without it, a
        // rationale dialog asks first when the platform says so, and the request code is the sound
        // type so onRequestPermissionsResult knows which sound to set. With it, the type maps to
        // its RingtoneManager constant and the pending choice is cleared. Example: type 2 at
        // position 4 calls setTrackAsSound(4, TYPE_NOTIFICATION).
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;

        if (PackageManager.PERMISSION_GRANTED
                != ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType is read when the button is pressed,
                                        // so it is the type recorded above unless a newer choice
                                        // replaced it.
                                        ActivityCompat.requestPermissions(
                                                Radio53008.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has been granted
            switch (ringtoneType) {
                case 1:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        // Stores the pending choice and asks for confirmation; OK opens the system write-settings
        // screen for this package with request code 50, and a decline or cancel clears the pending
        // choice.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setTrackTitle(String trackTitle) {
        // The text is stored before the view lookup, so it is kept even when the view is missing.
        statusText = trackTitle;

        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTimeText(String timeText) {
        if (null == timeCurrentView) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (null != timeCurrentView) {
            timeCurrentView.setText(timeText);
        }
    }

    private void refreshPlaylistView() {
        // Creates the adapter on first use and later only swaps its playlist. The saved scroll
        // position is restored each time, then a pending autoplay is served only when the service
        // is stopped, or paused on a different playlist, so a paused track of this playlist is
        // left alone. The request is consumed either way.
        if (null == recyclerView)
            return;
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio53008));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            // listIndex is written by savePlaybackState; 0 when absent.
            int scrollPos = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }

        if (null != playlist && null != audioService) {
            // Example: autoPlayTrack 3 with the service stopped plays index 3; with the service
            // paused on this playlist nothing plays, and autoPlayTrack still returns to -1.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingPlaylistRefresh = false;
            } else if (pendingPlaylistRefresh) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0); // Autoplay
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    private void savePlaybackState() {
        // Stores the first fully visible row (0 when none is fully visible), the playlist's player
        // state and its current index in the activity's own preferences.
        if (null != layoutManager) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == firstVisiblePosition)
                firstVisiblePosition = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    // Scroll the playlist accordingly when we return
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service's playlist isSameAs this one, whatever the playback state;
        // false without a service or playlist.
        return (null != audioService)
                && null != playlist
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private void syncPlaylists(Playlist newPlaylist) {
        // Check for list change
        if (null != audioService && null != newPlaylist) {
            Playlist serviceList = audioService.getPlaylist();
            if (null != serviceList) {
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the current track over to the new playlist
                    int currentIndex = serviceList.getCurrentIndex();
                    // Example: the service's index is 2 but its current item is not at index 2 of
                    // its list; the item is then searched in newPlaylist by item and then by uri,
                    // say found at 5, and 5 becomes the current index. An index not valid for
                    // newPlaylist is not set.
                    if (-1 == currentIndex
                            || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (-1 == currentIndex) {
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
                // Runs also when the service's list equals this screen's playlist, with no index
                // carried.
                newPlaylist.playerState = audioService.getState();
            }
            // A service without a playlist also receives newPlaylist here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The playlist's current index is set before the playlist is handed to the service, so the
     * service starts at this position. Nothing is sent when the adapter has no item at
     * position or the service is not bound.
     */
    private void playTrackAt(int position) {
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }
        // The adapter decides whether the position has an item; without one nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null != adapter ? adapter.getItem(position) : null;
        if (null != item
                && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null; // Show metadata update when it arrives
            // If the service is not bound yet, the same play intent is used to bind and
            // onServiceConnected syncs the controls; otherwise they are synced now.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    void syncPlayerUi() {
        // Updates title, time and buttons only while the service holds this playlist. The title is
        // read again only when trackTitleView is null, which onStop and playTrackAt arrange, and
        // the progress poller is started while playing.
        if (null != audioService && isPlayingThisPlaylist()) {
            // Update now playing title
            if (audioService.hasTrack()) {
                if (null == trackTitleView)
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                // A position of -1 reads as "0:00".
                setTimeText(-1 != pos
                        ? TimeFormatter.format(pos)
                        : "0:00");
                // Update time
                if (audioService.isPlaying() && null != timeCurrentView) // Continue updating
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            } else {
                setTimeText("0:00");
            }

            // Update play/pause
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist goes to the manager through setCurrentPlaylist while the intent carries
        // only the file name, so the static hand-over happens before the service is started.
        Intent intent = new Intent(
                "velvomex.dubstep.music.ru.Radio53008.PlaylistManager.action.SAVE",
                null,
                this,
                Radio53008_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53008_playlist.json");
        Radio53008_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Seeds the manager with a fresh playlist of this screen's name, saved shuffle mode and
        // repeat off, then sends the four resource array ids and the file name with
        // save-after-expanding on. The result comes back as PLAYLIST_EXPANDED or ERROR; the
        // refresh progress starts here and PlaylistManagerReceiver stops it in either case.
        Intent intent = new Intent(
                "velvomex.dubstep.music.ru.Radio53008.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio53008_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio53008/radio_playlist_327778_271569_53008";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClass = getClass().getName();
        Radio53008_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53008_track_files);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53008_track_titles);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53008_track_descriptions);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53008_track_types);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53008_playlist.json");
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshMenu();
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // none.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (null == tm) || (TelephonyManager.PHONE_TYPE_NONE != tm.getPhoneType());
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime write-settings check, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private void setTrackAsSound(int trackIndex, int which) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and telephony for ringtones, showing a toast for the first failure. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist myPlaylist = playlist;
            if (null != myPlaylist) {
                AudioItem item = myPlaylist.isValidIndex(trackIndex)
                    ? myPlaylist.getItem(trackIndex)
                    : null;
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(which)),
                                Toast.LENGTH_LONG)
                             .show();
                    } else if (!hasTelephony()
                            && RingtoneManager.TYPE_RINGTONE == which) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", myPlaylist.folder);
                        intent.putExtra(
                                "velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE",
                                which);
                        startService(intent);
                    }
                } else {
                    // Could not get item from playlist
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(which)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        int typeStringId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:        typeStringId = R.string.alarm_sound;              break;
            case RingtoneManager.TYPE_NOTIFICATION: typeStringId = R.string.notification_sound;       break;
            case RingtoneManager.TYPE_RINGTONE:     typeStringId = R.string.ringtone;                 break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeStringId);
    }

    /**
     * Builds the share text. Title "T", album "A" and year "Y" give "T (A, Y)", and title "T" with
     * only artist "R" gives "T (R)". A shareable uri is appended after a space. With no title the
     * uri alone is used. A non-empty result is wrapped in R.string.listening_to; otherwise "" is
     * returned.
     */
    private String describeTrack(AudioItem item) {
        String listeningToText = "";
        if (null != item) {
            String title = item.title;
            if (null != title && title.length() > 0) {
                String album  = item.album;
                String artist = item.artist;
                String year   = item.year;
                boolean hasAlbum = (null != album && album.length() > 0);
                boolean hasArtist = (null != artist && artist.length() > 0);
                boolean hasYear = (null != year && year.length() > 0);
                // Example: album "A" and year "Y" with no artist give "T (A, Y)"; year only gives
                // "T (Y)"; album, artist "R" and year give "T (A, R, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                if (item.isDownloadable()) {
                    // Example: title "T (R)" with downloadable uri "u" becomes "T (R) u".
                    listeningToText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    listeningToText = title;
                }
            } else if (null != item.uri && item.uri.length() > 0) {
                // Example: no title but uri "u" gives just "u", whether downloadable or not.
                listeningToText = item.uri;
            }
        }
        return listeningToText.length() > 0 ? getString(R.string.listening_to, listeningToText) : "";
    }

    private void hideRefreshProgress() {
        // Collapses the refresh action if the menu exists and cancels any deferred start.
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateRefreshMenu() {
        // Show refresh action in progress
        boolean started = true;
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            started = false;
        }
        startProgressWhenReady = started;
    }
}
