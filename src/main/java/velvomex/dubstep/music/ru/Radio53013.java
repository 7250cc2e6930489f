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
 * The activity listens to its own control buttons through onClick and takes row taps and
 * context-menu building from PlaylistAdapter, which is created in setupList with this activity
 * passed in as both listeners.
 */
public class Radio53013 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // Constructor
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Handles the playback broadcasts registered in onStart: state changes, position ticks,
     * now-playing text and errors. LocalBroadcastManager delivers them on the main thread, so the
     * views can be touched directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        // Constructor
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked first, so broadcasts about a playlist other than this activity's leave this
            // screen's title, time and buttons untouched. The check is also false while the
            // service is unbound or no playlist is set.
            boolean is_playing_this_playlist = isPlayingThisPlaylist();

            if (!is_playing_this_playlist) {
                return;
            }

            else if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action)) {

                // The state extra must be present and name a PlaybackState constant, because
                // valueOf throws NullPointerException for a null name and IllegalArgumentException
                // for an unknown one.
                String state = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
                int player_type = intent.getIntExtra(
                        "velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting. The title is refreshed from the service, the pause
                    // button is shown, the position restarts at zero and any blinking from an
                    // earlier pause is ended.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stopping the blink alone could leave the time text hidden if the last
                        // tick made it INVISIBLE, so visibility is restored explicitly.
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // refreshPlaybackUi writes the current position and schedules progressUpdater
                    // one second out, which keeps the time ticking while playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // In the paused state the time text is left in place and made to flash by
                    // blinkTimer, until a later state change stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // onStop nulls seekBar, so it is looked up again here before being reset. If
                    // the layout has no R.id.seekbar view, only the time text is reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track text.
                        // That message is kept, and any other track name is removed.
                        if (statusText != null) {
                            if (!statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change so each row's playing or paused
                // indicator follows the service. recyclerView is assumed to have been set in
                // onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action)) {

                // The same position is formatted for the time text whether or not a seek bar
                // exists. The seek bar is only moved when one has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setTimeText(timeString);
                } else {
                    int position = intent.getIntExtra(
                            "velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(position);
                    setTimeText(timeString);
                }

            } else if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");
                // The text is chosen in two steps. A null or empty text becomes the no_track
                // string. Otherwise, while the service is stopped and the title shows anything
                // other than no_track, the new text is replaced by "". For example, stopped with
                // the title "Song A", an incoming "Song B" is shown as blank. Stopped with the
                // title showing no_track, "Song B" is shown as sent.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(action)) {


            } else if ("velvomex.dubstep.music.ru.broadcast.ERROR".equals(action)) {

                // A null message is ignored, so a bare error broadcast leaves the current title in
                // place.
                String message = intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Turns the playlist manager service's results into a new playlist on this screen. LOADED and
     * EXPANDED install the playlist, NOT_LOADED falls back to expanding it, and ERROR stops the
     * refresh spinner after a failed expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // Constructor
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String s;

            // A saved playlist file was read. The manager publishes the result through the static
            // getCurrentPlaylist rather than in the intent.
            if ("velvomex.dubstep.music.ru.Radio53013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decides whether the service should adopt the new playlist: yes if it has none,
                // or if it holds one the same as this activity's. Another playlist in the service
                // is left alone. With no service bound the value stays false, which keeps the
                // audioService calls below from running on null.
                boolean play_new_playlist = false;
                if (audioService != null) {
                    Playlist service_playlist = audioService.getPlaylist();
                    if (service_playlist == null) {
                        play_new_playlist = true;
                    } else if (service_playlist.isSameAs(playlist)) {
                        play_new_playlist = true;
                    } else {
                        play_new_playlist = false;
                    }
                }

                // Read before playlist is replaced. getPlaylistMode returns the current playlist's
                // shuffle mode first, so the user's choice carries over to the new object. The
                // repeat mode is forced to OFF.
                Playlist.ShuffleMode shuffle_mode = getPlaylistMode();
                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;

                // A null result leaves the old playlist and the list as they were.
                Playlist playlist_new = Radio53013_PlaylistManager.getCurrentPlaylist();
                if (playlist_new != null) {

                    playlist = playlist_new;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    // The service's current track is carried into the new playlist before the list
                    // is rebuilt, so the highlighted row matches what is playing.
                    updateServicePlaylist(playlist);

                    // setupList repoints the adapter at the new playlist, restores the saved
                    // scroll row and may start a pending auto-play track.
                    setupList();
                    // The playlist just loaded is written back through the manager, with the
                    // manager's current playlist set to this object first.
                    savePlaylist();

                    if (play_new_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // A paused track whose playlist was just reloaded gets its blinking time text
                    // back, since nothing else restarts the blink on this path.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("velvomex.dubstep.music.ru.Radio53013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved file, so the playlist is rebuilt from the resource arrays and
                // the spinner is shown until PLAYLIST_EXPANDED or ERROR arrives.
                expandPlaylist();

            } else if ("velvomex.dubstep.music.ru.Radio53013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same installation as the loaded case. There is no save call here, because
                // expandPlaylist asks the manager to save after expanding, and there is no UI
                // refresh or blink restart.
                boolean play_new_playlist = false;
                if (audioService != null) {
                    Playlist service_playlist = audioService.getPlaylist();
                    if (service_playlist == null) {
                        play_new_playlist = true;
                    } else if (service_playlist.isSameAs(playlist)) {
                        play_new_playlist = true;
                    } else {
                        play_new_playlist = false;
                    }
                }

                Playlist.ShuffleMode shuffle_mode = getPlaylistMode();
                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;

                Playlist playlist_new = Radio53013_PlaylistManager.getCurrentPlaylist();
                if (playlist_new != null) {

                    playlist = playlist_new;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    updateServicePlaylist(playlist);

                    setupList();

                    if (play_new_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when the manager published no playlist, so the spinner never stays up
                // after an expand finishes.
                hideRefreshAction();

            } else if ("velvomex.dubstep.music.ru.Radio53013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("velvomex.dubstep.music.ru.Radio53013.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra must name a PlaylistStatus constant or valueOf throws. Only
                // ERROR_EXPANDING changes the screen, by hiding the spinner that expandPlaylist
                // started.
                s = intent.getStringExtra(
                        "velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        // Constructor
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("velvomex.dubstep.music.ru.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache entry into line with the files on
     * disk, the network and the playback state. It returns a Boolean telling whether any entry
     * changed, and onPostExecute uses it on the UI thread to redraw the list.
     */
    final class CacheUpdateTask extends AsyncTask {

        /**
         * Activity whose playlist, services and file checks the pass reads. It must be set before
         * execute, because every step dereferences it.
         */
        Radio53013 radio;

        @Override
        protected final Object doInBackground(Object[] params) {

            AudioItem item;
            AudioItem service_item;
            int count;
            String from_uri;
            boolean has_item;
            CacheItem cache_item;
            CacheItem.CacheState state;
            boolean playlist_updated = false;

            // Without a playlist or a connected cache service there is nothing to reconcile, and
            // the pass returns false.
            if (radio.playlist != null && radio.audioCacheService != null) {

                // Read once per pass, so every item is judged against the same network state.
                boolean on_wifi = NetworkState.isWifi();
                boolean download_allowed = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {
                    // When the service plays another playlist, service_item becomes
                    // AudioItem.empty(), so no item of this list counts as the service's item.
                    boolean is_playing_this_playlist =
                            radio.playlist.isSameAs(radio.audioService.getPlaylist());

                    if (is_playing_this_playlist) {
                        service_item = radio.audioService.getCurrentItem();
                    } else {
                        service_item = AudioItem.empty();
                    }

                    // The size is read once, before the loop. Cancellation is checked before each
                    // item, so cancel(true) from onStop ends the pass at the next item.
                    count = radio.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        } else {
                            item = radio.playlist.getItem(i);

                            if (item != null) {
                                from_uri = item.uri;
                                boolean is_service_item = item.isSameAs(service_item);

                                // Only items that already have a cache entry are reconciled. Items
                                // without one can still get a playback status below.
                                has_item = radio.audioCacheService.hasItem(from_uri);
                                if (has_item) {
                                    cache_item =
                                            radio.audioCacheService.getCacheItem(from_uri);

                                    // A flagged item loses the flag when not on Wi-Fi or when
                                    // its file is missing.
                                    if (cache_item.cached) {
                                        if (!(on_wifi
                                                && radio.isTrackCached(cache_item.fileName))) {
                                            radio.audioCacheService.setItemFlag(
                                                    from_uri, false);

                                            // Update the list adapter.
                                            playlist_updated = true;
                                        }
                                    } else if (cache_item.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        // A downloaded item whose file exists is flagged while on
                                        // Wi-Fi. Otherwise its entry is reset to NONE. The list
                                        // redraws in either case.
                                        if (on_wifi
                                                && radio.isTrackCached(cache_item.fileName)) {
                                            radio.audioCacheService.setItemFlag(
                                                    from_uri, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(
                                                    from_uri, CacheItem.CacheState.NONE);
                                        }

                                        // Update the list adapter.
                                        playlist_updated = true;
                                    }

                                    // If an item is waiting to download, try again now.
                                    state = cache_item.state;
                                    // Queued downloads are retried only when downloads are
                                    // allowed, and only for remote files that are not live
                                    // streams.
                                    if (download_allowed && state == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            radio.audioCacheService.download(item.uri);
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        // A row still marked PLAYING or STREAMING that is no
                                        // longer the service's item in this playlist is set to
                                        // STOPPED, so a stale indicator clears after playback
                                        // moves elsewhere.
                                        if (!is_playing_this_playlist || !is_service_item) {
                                            radio.audioCacheService.setItemStatus(
                                                    from_uri, CacheItem.CacheState.STOPPED);

                                            // Update the list adapter.
                                            playlist_updated = true;
                                        }
                                    }
                                }

                                // Runs after the reset above and whether or not the item has a
                                // cache entry, so the service's current item ends with its live
                                // status: STREAMING or PLAYING while playing, PAUSED while paused.
                                // A stopped service changes nothing here.
                                if (is_playing_this_playlist && is_service_item) {
                                    if (radio.audioService.isPlaying()) {
                                        if (radio.audioService.isStreaming()) {
                                            radio.audioCacheService.setItemStatus(from_uri,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            radio.audioCacheService.setItemStatus(from_uri,
                                                    CacheItem.CacheState.PLAYING);
                                        }

                                        // Update the list adapter.
                                        playlist_updated = true;

                                    } else if (radio.audioService.isPaused()) {

                                        radio.audioCacheService.setItemStatus(
                                                from_uri, CacheItem.CacheState.PAUSED);

                                        // Update the list adapter.
                                        playlist_updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else { // no audioService

                    // With no audio service there is no current item. Only the cached flag and
                    // DOWNLOADED states are reconciled, with no retry of queued downloads and no
                    // playback status.
                    count = radio.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        } else {
                            item = radio.playlist.getItem(i);

                            if (item != null) {
                                from_uri = item.uri;

                                has_item = radio.audioCacheService.hasItem(from_uri);
                                if (has_item) {
                                    cache_item =
                                            radio.audioCacheService.getCacheItem(from_uri);

                                    if (cache_item.cached) {
                                        if (!(on_wifi
                                                && radio.isTrackCached(cache_item.fileName))) {
                                            radio.audioCacheService.setItemFlag(
                                                    from_uri, false);

                                            // Update the list adapter.
                                            playlist_updated = true;
                                        }
                                    } else if (cache_item.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        if (on_wifi
                                                && radio.isTrackCached(cache_item.fileName)) {
                                            radio.audioCacheService.setItemFlag(
                                                    from_uri, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(
                                                    from_uri, CacheItem.CacheState.NONE);
                                        }

                                        // Update the list adapter.
                                        playlist_updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // Boxed so the untyped AsyncTask can pass the flag to onPostExecute.
            return new Boolean(playlist_updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread with the Boolean from doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {

            boolean playlist_updated = ((Boolean)result).booleanValue();
            // A cancelled pass or one that changed nothing leaves the list as drawn.
            if (!isCancelled() && playlist_updated) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    // Instance fields

    int accentColor = -1;
    /**
     * Last vibrant color from onToolbarSwatchReady, also painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Null until onServiceConnected fills it in, and dropped again in onDestroy. Every use is
     * guarded against null.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop. Together with serviceBinding it stops onStart
     * and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Inflated view of dialog 2, created in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState for its text views and scroll position.
     */
    private View trackInfoView;
    /**
     * These fields hold the track info dialog's contents. They are filled in showTrackInfo, saved
     * in onSaveInstanceState and read back in onCreate, so the dialog can be refilled after
     * rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean cacheConnected;
    /**
     * True when the resource arrays describe a playlist that has to be expanded through the
     * manager service. It decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * Asks for the first track to be played once the service and the playlist are both ready, if
     * no explicit autoPlayTrack is set.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is compared
     * against no_track to decide whether a stop clears the title, and it is saved across rotation.
     */
    private String statusText;
    /**
     * The refresh menu item, whose expanded action view serves as the loading spinner. It is null
     * until the options menu is created.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner was asked for before the menu existed, so onCreateOptionsMenu starts it
     * later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set from playlistExpandable and saved
     * across rotation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. It is cleared by the dialog's OK and cancel
     * handlers.
     */
    boolean showingTrackInfo = false;

    /**
     * Ringtone type (1, 2 or 3) of a request waiting on a permission, or -1. The two pending
     * fields are set together and cleared together.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index for the pending ringtone request, or -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    private Playlist playlist;
    private CacheBinding cacheBinding;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // Default control color until the toolbar theme supplies one.
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * True from bindService until the connection is undone in onStop, so a second onStart before
     * the callback does not bind again.
     */
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    private boolean showShareAction = true;
    /**
     * Visibility applied on the next blink tick. Each tick flips it.
     */
    private boolean timeTextVisible = false;
    /**
     * Created during construction on the main thread, so posted runnables run there. showTrackInfo
     * and onPrepareDialog use it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Last live-stream URL whose stats request came back empty. hasChangedHtml compares against it
     * so that URL is not fetched again, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Item whose track info is being fetched. Task callbacks check their URL against it and drop
     * results for any other item.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running track info task. Callbacks treat null as cancelled and ignore their results.
     */
    TrackInfoTask trackInfoTask;
    private static boolean enabled = true;
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1. It is played and
     * reset once the service and the list are both ready.
     */
    private int autoPlayTrack = -1;
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Runs when the audio service is bound. It picks up the service, lines up the service's
     * playlist with this activity's, and starts any auto-play track that was waiting for the
     * service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder b = (ServiceBinder)service;
            // The service reference may still come out null. refreshPlaybackUi and the checks
            // below all guard against that.
            audioService = (AudioService)b.reference.get();
            serviceBound = true;

            // The controls are synced first, so reopening the screen during playback shows the
            // current title, time and buttons right away.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Nothing to reconcile until the playlist has been built or loaded. In that case
            // setupList handles auto-play later.
            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist
                // without auto-play.
                if ((service_playlist == null) || (service_playlist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // the service is already loaded
                    if (playlist.isSameAs(service_playlist)) {
                        // When the playlists match, the activity adopts the service's instance, so
                        // both share one object with one current index and player state, and the
                        // adapter is repointed at it.
                        playlist = service_playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service_playlist);
                        }
                    }
                }

                // Play the selected track.
                if (autoPlayTrack >= 0) {
                    // An explicit track from the launching intent wins over pendingAutoPlay. Both
                    // flags are cleared so setupList does not play the track again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service. On connect it stores the service, points it at
     * "audio_cache.dat" and then calls mergeAndDeleteCache with this activity's own cache file
     * name. On disconnect it clears the flag and the binding.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder b = (ServiceBinder)service;

            audioCacheService = (AudioCacheService)b.reference.get();
            cacheConnected = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDeleteCache("Radio53013_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheConnected = false;
            cacheBinding = null;
        }
    };
    /**
     * Each tick flips the time text between visible and hidden. From timeTextVisible false, a tick
     * hides the text and sets the flag true, and the next tick shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });
    /**
     * Polls the service's position once a second while it plays. It reposts itself only while
     * isPlaying() is true, so pausing or stopping ends the loop, and refreshPlaybackUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        setTimeText(timeString);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String timeString = TimeFormatter.format(position);
                        setTimeText(timeString);
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Share text for an item: the title, then artist, album and year in parentheses, then a
     * shareable URI. Title "Intro", artist "Ann" and album "Live" give "Intro (Ann, Live)". Album
     * alone gives "Intro (Live)". With no title only the URI is used, and a null item gives an
     * empty label. A non-empty label is wrapped in the listening_to text; an empty one gives "".
     */
    private String buildTrackLabel(AudioItem item) {

        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean has_artist = artist != null && artist.length() > 0;
                boolean has_album = album != null && album.length() > 0;
                boolean has_year = year != null && year.length() > 0;
                // Any of the three adds a parenthesized part. Year alone turns "Intro" into "Intro
                // (1999)", and artist with year gives "Intro (Ann, 1999)".
                if (has_artist || has_album || has_year) {
                    // Append the artist, album and year in parentheses.
                    String details = title + " (";
                    if (has_artist) {
                        details += artist;
                        if (has_album) {
                            details += ", " + album;
                        }
                        if (has_year) {
                            details += ", " + year;
                        }
                    } else if (!has_album) {
                        if (has_year) {
                            details += year;
                        }
                    } else {
                        details += album;
                        if (has_year) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For downloadable items the URI follows the text after one space, so "Intro
                // (Ann)" becomes "Intro (Ann) " followed by the item's URI.
                if (item.isDownloadable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                label = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                label = item.uri;
            }
        }
        // listening_to is a format string that takes the label as its argument.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }
    /**
     * Sets a ringtone once storage write permission is in hand. type 1, 2 and 3 map to the
     * ringtone, notification and alarm types. If permission is missing, a system request is made
     * with the type as its request code, and onRequestPermissionsResult finishes the job using
     * pendingTrackIndex.
     */
    private void checkRingtonePermission(int type, int track) {

        String permission;

        // Save the arguments so we can retry the permission
        // check if permission is granted.
        pendingPermissionRequest = type;
        pendingTrackIndex = track;

        switch (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            case PackageManager.PERMISSION_GRANTED:

                // Types other than 1, 2 or 3 set nothing, but they still clear the pending fields.
                switch (type) {
                    case 1:
                        setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                        break;

                    case 2:
                        setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                        break;

                    case 3:
                        setRingtone(track, RingtoneManager.TYPE_ALARM);
                        break;
                }
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;

            case PackageManager.PERMISSION_DENIED:
            default:
                // When Android asks for a rationale, the confirm dialog explains the request
                // first. OK then makes the system request, and cancel or back clears the pending
                // fields.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permission = getString(R.string.file_save_permission_request);

                    showConfirmDialog(permission,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public final void onClick(DialogInterface d, int which) {

                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // The request code is the pending type, so
                                            // onRequestPermissionsResult can pick the ringtone
                                            // kind from it.
                                            ActivityCompat.requestPermissions(
                                                    Radio53013.this,
                                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingPermissionRequest);
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            // Forget the arguments since the permission check failed.
                                            pendingPermissionRequest = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {

                                @Override
                                public final void onCancel(DialogInterface d) {

                                    // Forget the arguments since the permission check failed.
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                }
                            });
                } else {
                    ActivityCompat.requestPermissions(
                            this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                }
                break;
        }
    }
    /**
     * False when either the service or the playlist is missing. Most UI updates and the prev/next
     * buttons depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return (
                audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()));
    }
    /**
     * Asks the manager service to read "Radio53013_playlist.json" if the file is no older than the
     * given age. onCreate passes 0 while track info is showing and one day (86400000 ms)
     * otherwise. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long age_in_millisecs) {

        // Load the saved playlist file, if it exists and
        // if it is not older than specified.
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53013.PlaylistManager.action.LOAD",
                null, this, Radio53013_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53013_playlist.json");
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", age_in_millisecs);
        startService(intent);
    }

    /**
     * Finishes a track info request. It clears the task and the pending item, so later callbacks
     * find nothing to match, then on the handler's thread removes progress dialog 3, fills the
     * trackInfo fields and shows dialog 2, which onPrepareDialog fills from those fields.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {

        // Clear the task handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {

                    removeDialog(3);

                    String shoutcast;

                    // ListenerStats.empty() is compared by reference. Null or the empty instance
                    // means no stats, so the dialog shows only the item title and hides the
                    // listener section.
                    if (stats == null || stats == ListenerStats.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        // A stream reporting a song puts it under the station title after a blank
                        // line, for example "Station", empty line, "Some Song".
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + separator + separator
                                    + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The listener section stacks five lines: online or offline (online when
                        // status is nonzero), current and unique listeners, peak, maximum and
                        // bitrate.
                        shoutcast =
                                getString(
                                        stats.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline)
                                        + separator
                                        + getString(
                                        R.string.metadata_current_listeners,
                                        stats.currentListeners,
                                        stats.uniqueListeners)
                                        + separator
                                        + getString(
                                        R.string.metadata_peak_listeners,
                                        stats.peakListeners)
                                        + separator
                                        + getString(
                                        R.string.metadata_max_listeners,
                                        stats.maxListeners)
                                        + separator
                                        + getString(
                                        R.string.metadata_bitrate,
                                        stats.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are the item's own (a stream has none), so values
                    // from an earlier item do not show.
                    trackInfoArtist = item.artist;
                    trackInfoAlbum = item.album;
                    trackInfoYear = item.year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }
    /**
     * The mode is applied to this activity's playlist and to the service's playlist, which may be
     * a different object. It is then saved under "PLAYLIST_MODE", where getPlaylistMode finds it
     * when neither playlist exists. A null or empty message skips the toast, as the options menu
     * passes.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle_mode, String message) {

        Playlist service_playlist;
        if (playlist != null) {
            playlist.shuffleMode = shuffle_mode;
        }
        if (audioService != null) {
            service_playlist = audioService.getPlaylist();
        } else {
            service_playlist = null;
        }
        if (service_playlist != null) {
            service_playlist.shuffleMode = shuffle_mode;
        }
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle_mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * One preference file named "velvomex.dubstep.music.ru.AudioActivity" holds the saved shuffle
     * and repeat modes.
     */
    private SharedPreferences getPlayerPreferences() {
        String name = "velvomex.dubstep.music.ru" + "." + "AudioActivity";
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }
    /**
     * The WRITE_SETTINGS check only exists from API 23 (M). Earlier versions report true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    /**
     * True for any non-null URL other than the last one whose stats failed. With lastBadHtml set
     * to URL A, A gives false, B gives true and null gives false.
     */
    private boolean hasChangedHtml(String html) {

        boolean changed = false;
        if (html != null && !html.equals(lastBadHtml)) {
            changed = true;
        }
        return changed;
    }
    /**
     * Opens the system screen that lets this package modify system settings, with request code 50.
     * onActivityResult checks again and continues with checkRingtonePermission using the saved
     * type and track.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {

        // Save the type and track so we can try the permission
        // again after the system settings change completes.
        pendingPermissionRequest = type;
        pendingTrackIndex = track;

        String permission = getString(R.string.write_settings_permission_request);

        showConfirmDialog(permission,
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface d, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:"
                                        + "velvomex.dubstep.music.ru"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Forget the type and track since the settings check failed.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface d) {

                        // Forget the type and track since the settings check failed.
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    /**
     * Both buttons share one click listener, which tells them apart by the which value. Dismissing
     * with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {

        AlertDialog dialog;
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        dialog = builder.create();
        dialog.show();
    }
    /**
     * Shows pause instead of play only when the caller passes true and the service is playing this
     * playlist. So updatePlayPauseButtons(true) while another playlist plays still shows play. The
     * buttons are looked up lazily in case onCreate ran before the controls existed.
     */
    private void updatePlayPauseButtons(boolean playPause) {

        boolean is_playing_this_playlist = (
                playPause && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (is_playing_this_playlist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (is_playing_this_playlist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The repeat mode goes to the service through its setter, to this activity's playlist and to
     * the "REPEAT_MODE" preference. A null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * False without a cache service or for a null or empty name. Otherwise the file path comes
     * from the cache service, and the result is whether that file exists.
     */
    private boolean isTrackCached(String fromUri) {

        return (audioCacheService != null &&
                fromUri != null &&
                fromUri.length() > 0 &&
                new File(audioCacheService.getFilePath(fromUri)).exists());
    }
    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track. If
     * the service holds a different playlist, nothing changes. If it holds an equivalent one, the
     * current index is carried over, then the player state, and then the new playlist replaces the
     * old one. A service with no playlist simply gets the new one.
     */
    private void updateServicePlaylist(Playlist resume_playlist) {

        if (audioService != null && resume_playlist != null) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                // If the service holds an equivalent playlist, carry over
                // its current track before replacing it.
                if (service_playlist != playlist) {
                    // An unrelated playlist in the service is left alone, and the method returns
                    // without calling setPlaylist.
                    if (!service_playlist.isSameAs(resume_playlist)) {
                        return;
                    }
                    int service_track =
                            service_playlist.getCurrentIndex();
                    // The service playlist's own index is used only if it still points at the item
                    // the service is playing. Otherwise the item is searched for in the new
                    // playlist by value and then by URI. For example, an index of 2 that disagrees
                    // with the playing item, found at 5 in the new list, gives 5.
                    if (service_track == -1
                            || !AudioItem.areSame(
                            service_playlist.getItem(service_track),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            service_track = resume_playlist.indexOf(item);
                            if (service_track == -1) {
                                service_track = resume_playlist.indexOf(item.uri);
                            }
                        } else {
                            service_track = -1;
                        }
                    }
                    // An index of -1, or one past the new playlist's end, leaves the new
                    // playlist's own current index.
                    if (resume_playlist.isValidIndex(service_track)) {
                        resume_playlist.setCurrentIndex(service_track);
                    }
                }
                // Copied even when the service already holds this same object, so the list shows
                // the right playing or paused state.
                resume_playlist.playerState = audioService.getState();
            }
            // Every path that reaches here replaces the service's playlist, and playerType is set
            // alongside it, as elsewhere in this class.
            audioService.setPlaylist(resume_playlist);
            audioService.playerType = 3;
        }
    }
    /**
     * Rebuilds the playlist from the resource arrays through the manager service, which saves it
     * afterwards and answers with PLAYLIST_EXPANDED or ERROR. The spinner is shown until one of
     * them arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53013.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio53013_PlaylistManager.class);

        // The name must match the one onCreate uses for the non-expandable case, so isSameAs
        // treats both builds as the same playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio53013" + "/"
                + "radio_playlist_327778_271569_53013";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();

        // The manager is given a playlist built from the name and modes alone before the service
        // starts, and it fills that playlist from the track arrays in the intent.
        Radio53013_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio53013_track_files);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio53013_track_titles);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio53013_track_descriptions);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio53013_track_types);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53013_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }
    /**
     * Binds the playlist to the list, restores the scroll row and then starts any auto-play that
     * was waiting for the playlist. It returns at once if recyclerView is null.
     */
    private void setupList() {

        RecyclerView.Adapter adapter;
        SharedPreferences prefs;
        int index;

        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as both of its listeners. Later calls
        // only swap the playlist, which keeps the row layout and the scroll state.
        adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio53013);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlist_adapter = (PlaylistAdapter)adapter;
            if (playlist_adapter != null) {
                playlist_adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position.
        prefs = getPreferences(MODE_PRIVATE);
        // "listIndex" is written by savePlaybackState. Without a saved value the list starts at
        // row 0.
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Play the selected track.
        if (playlist != null && audioService != null) {
            // Auto-play only starts when the service is stopped, or is paused on another playlist.
            // A paused track of this same playlist is left paused. Either way autoPlayTrack is
            // cleared, so the track plays at most once.
            if (autoPlayTrack >= 0) {
                boolean same_playlist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !same_playlist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing requested, the method returns before touching pendingAutoPlay.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean same_playlist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !same_playlist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }
    private void showToast(String text) {

        if (text != null && text.length() > 0) {
            // The Toast is created once with empty text, and each call sets new text on it.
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
     * Colors the play, pause and stop icons and the title and time text. -1 means the color is
     * taken from the toolbar theme, and if the theme has none the current textColor is kept.
     * tintColor is derived from the theme with textColor as its fallback.
     */
    private void applyToolbarColors(int primaryTextColor) {
        if (primaryTextColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, toolbarTheme));
            }
        } else {
            textColor = primaryTextColor;
        }
        tintColor = textColor;
        int toolbarTheme = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeAttrs.getTintColor(ThemeAttrs.resolveTheme(this, toolbarTheme), textColor);
        }

        // Views are looked up on each call, so colors land even if the controls were inflated
        // after the first call.
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        img = (ImageView)findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Checks in order: storage is mounted, a playlist exists, the index is valid, the track is not
     * a live stream, and a ringtone target has telephony. The first failure shows a long toast and
     * stops. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {

        AudioItem item;
        Toast toast;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (playlist == null) {
            String message = getString(R.string.error_no_playlist);
            toast = Toast.makeText(this,
                    message,
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        // Out-of-range indexes, including -1 left by a cleared pending request, give a null item
        // and the error toast.
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        } else {
            item = null;
        }

        if (item == null) {
            String message = getString(
                    R.string.error_could_not_get_selected_item);
            toast = Toast.makeText(this,
                    message,
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // A live stream has no fixed data to copy into a ringtone file, so the request is refused.
        if (item.type.isLiveStream()) {
            // Can't read data from live stream.
            String message = getString(
                    R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type));
            toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        // Notification and alarm sounds are allowed without a phone radio. Only the ringtone type
        // needs telephony.
        if (!hasTelephony() &&
                type == RingtoneManager.TYPE_RINGTONE) {
            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
            toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        Intent intent =
                new Intent(this, SetRingtoneService.class);

        intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    /**
     * The time view is looked up lazily, so this works before and after onStop clears cached
     * views. Without the view the text is dropped.
     */
    private void setTimeText(String text) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    /**
     * Starts a track of this playlist in the service. The current index is set first so the list
     * highlights the row. The item comes from the adapter, the play intent carries TRACK_INDEX,
     * and an unbound service is bound here with the UI refresh left to onServiceConnected.
     */
    private void playTrack(int trackIndex) {

        PlaylistAdapter adapter = null;

        if (playlist != null) {
            // Set even when no service is bound and the method returns early, so the chosen row
            // stays current.
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView must already exist. It is set in onCreate.
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item == null || audioService == null) {
            return;
        } else {
            // The service is given this playlist before the play intent, so TRACK_INDEX refers to
            // this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start the service and set the list index.
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the view makes refreshPlaybackUi fetch the now-playing text again, because
            // it only sets the title when trackTitleView is null.
            trackTitleView = null;
            // Not bound, so binding starts here and the early return leaves the UI update to
            // onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }
    private void setTrackTitle(String title) {

        // statusText is kept even when the view is missing, so the title can be restored after
        // rotation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other type throws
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
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Resolution order: this playlist's mode, then the service's mode, then the saved
     * "PLAYLIST_MODE", and SEQUENTIAL when nothing was saved. A saved name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            String saved_mode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
            mode = saved_mode != null
                    ? Playlist.ShuffleMode.valueOf(saved_mode)
                    : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    /**
     * The refresh item's expanded action view acts as the busy indicator. Before the menu exists
     * the request is stored in startProgressWhenReady, and onCreateOptionsMenu carries it out.
     */
    private void showRefreshAction() {
        boolean start_later;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            start_later = false;
        } else {
            // The menu item isn't ready yet; start when it is.
            start_later = true;
        }
        startProgressWhenReady = start_later;
    }
    /**
     * Collapses the spinner if there is one and drops any deferred request, so a menu created
     * later does not start it.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Row tap from PlaylistAdapter. Negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    @Override
    public final void populateContextMenu(ContextMenu menu, int id) {

        // The group id of each menu item picks the action and the item id carries the track index.
        // onContextItemSelected reads both back. Invalid indexes produce an empty menu.
        if (playlist != null && playlist.isValidIndex(id)) {

            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info appears only when the item exists. A missing item gets the generic
                // menu title.
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Each sound option follows its enabled flag. The ringtone option also needs
            // telephony, matching the check in setRingtone.
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio53013_activity_title);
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
        return Radio53013.parentHelper.isReachable(
                this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Request code 50 is the write settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and both pending fields survived, the flow continues with the storage
     * permission check. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {

        boolean can_write;

        switch (requestCode) {
            case 50:
                can_write = canWriteSettings();
                if (can_write) {
                    if (pendingPermissionRequest != -1
                            && pendingTrackIndex != -1) {
                        checkRingtonePermission(
                                pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    // Forget the type and track since the settings check failed.
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Devices that return no TelephonyManager are treated as having telephony. Otherwise the
     * result is any phone type other than PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {

        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            result =  (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as
     * intents, previous and next move within the service or locally, and the two indicators toggle
     * shuffle and cycle repeat.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {

            int id = v.getId();

            if (id == R.id.play) {

                // Play hands this playlist to the service and starts its current track, or track 0
                // with no playlist. Nothing happens until the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX",
                            playlist == null ? 0 : playlist.getCurrentIndex());
                    playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {
                // While this playlist is playing the service moves the track. Otherwise only the
                // local current index moves and the list is redrawn so the highlighted row
                // follows.
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this,
                            message,
                            Toast.LENGTH_LONG);
                    toast.show();
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    toast.show();
                }

            } else if (id == R.id.indicator_shuffle) {

                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                if (oldShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode sequentialMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(sequentialMode, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
                // playlist or repeat mode counts as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode oldRepeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (oldRepeatMode) {
                    case OFF:
                        Playlist.RepeatMode oneTrackMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(oneTrackMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        Playlist.RepeatMode allTracksMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(allTracksMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        Playlist.RepeatMode noRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(noRepeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id is the action. Groups 1 to 4 and 6 come from
     * populateContextMenu. The other groups play, pause, stop, download, cancel or delete a track.
     * Handled groups return true. An id of -1, or an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent;
        int id = item.getItemId();
        if (id != -1) {
            int group_id = item.getGroupId();
            switch (group_id) {

                // Track info only stores the item and shows progress dialog 3. onPrepareDialog
                // starts the fetch that later replaces it with dialog 2.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Remember which item we're getting the info for.
                            pendingTrackInfoItem = audioItem;
                            // Launch the Track Info dialog.
                            showDialog(3);
                        }
                    }
                    return true;

                case 1:
                    // The two-step permission flow: write settings access first if missing, then
                    // storage permission, then setRingtone. A disabled option is still reported as
                    // handled.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // Check for WRITE_EXTERNAL_STORAGE permission.
                            checkRingtonePermission(1, id);
                        } else {
                            // Get write settings permission.
                            requestWriteSettingsPermission(1, id);
                        }
                        return true;
                    }
                    return true;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            // Check for WRITE_EXTERNAL_STORAGE permission.
                            checkRingtonePermission(2, id);
                        } else {
                            // Get write settings permission.
                            requestWriteSettingsPermission(2, id);
                        }
                        return true;
                    }
                    return true;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            // Check for WRITE_EXTERNAL_STORAGE permission.
                            checkRingtonePermission(3, id);
                        } else {
                            // Get write settings permission.
                            requestWriteSettingsPermission(3, id);
                        }
                        return true;
                    }
                    return true;

                case 4:
                    if (shareEnabled) {
                        intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                // An item with no title and no URI gives an empty label, so the
                                // default listening_to message with the accent color's name is
                                // shared instead.
                                String text = buildTrackLabel(audioItem);
                                if (text.length() == 0) {
                                    text = getString(
                                            R.string.listening_to,
                                            ColorNames.getName(this, accentColor));
                                }

                                // Launch the system app menu so the user can
                                // select another app (mail, text, etc.).
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                String message =
                                        getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this,
                                        message,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this,
                                    message,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    return true;

                // Play from the menu falls through to the analytics calls after the switch, then
                // returns true.
                case 15:
                case 14:
                    playTrack(id);
                    break;

                case 16:
                    // Pause and stop act only on the row that is this playlist's current track in
                    // the service. Other rows are ignored.
                    if (audioService != null) {
                        if (playlist != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;

                case 17:
                    if (audioService != null) {
                        if (playlist != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;

                // Download, then play: a PLAY intent for AudioService is wrapped in a
                // PendingIntent and handed to the cache service, which delivers it once the file
                // is downloaded. Live streams and items that cannot be downloaded fall through to
                // return true and do nothing.
                case 11:
                    // Play the cached file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Taken before the load intent's code, so each of the two
                                // PendingIntents gets its own request code from
                                // RequestCodes.next().
                                int requestCode = RequestCodes.next();
                                Playlist resume_playlist = playlist;
                                String track_title = audioItem.title;

                                intent = new Intent("velvomex.dubstep.music.ru.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", id);
                                intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);

                                // Add the playlist ID so the service can
                                // restore the playlist.
                                if (resume_playlist != null) {
                                    intent.putExtra(
                                            "velvomex.dubstep.music.ru.extra.PLAYLIST_ID",
                                            resume_playlist.id);
                                }

                                // The playlist id, the manager prefix and the nested load intent
                                // let the service restore this playlist when the PLAY intent
                                // arrives.
                                intent.putExtra(
                                        "velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio53013_PlaylistManager.getActionPrefix());

                                if (track_title != null && !track_title.isEmpty()) {
                                    intent.putExtra(
                                            "velvomex.dubstep.music.ru.extra.TITLE",
                                            track_title);
                                }

                                // Intent that reloads the playlist.
                                Intent load_intent = Radio53013_PlaylistManager.newLoadIntent(
                                        this,
                                        "Radio53013_playlist.json");
                                // Lets the service reload "Radio53013_playlist.json" through the
                                // manager.
                                PendingIntent pending_intent = PendingIntent.getService(
                                        this, RequestCodes.next(), load_intent, 0);
                                intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT",
                                        pending_intent);

                                // Create the pending intent that will be
                                // delivered after the track is downloaded.
                                pending_intent = PendingIntent.getService(this,
                                        requestCode, intent, 0);

                                if (pending_intent != null) {
                                    // With the cache service bound the download is requested
                                    // directly. Otherwise the same request goes out as an intent
                                    // with AUTOPLAY and the pending PLAY intent attached.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri, false, true,
                                                pending_intent);
                                    } else { // audioCacheService == null

                                        // Download the file.
                                        Intent download_intent =
                                                new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(),
                                                        AudioCacheService.class);

                                        download_intent.putExtra(
                                                "velvomex.dubstep.music.ru.extra.FROM_URI",
                                                audioItem.uri);

                                        download_intent.putExtra(
                                                "velvomex.dubstep.music.ru.extra.AUTOPLAY", true);

                                        download_intent.putExtra(
                                                "velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT",
                                                pending_intent);

                                        startService(download_intent);
                                    }
                                    // Breaking out, instead of returning, runs the analytics calls
                                    // after the switch.
                                    break;
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                    return true;

                // Stops playback if this row is the current track in the service, then resets the
                // row's download progress to 0 and redraws the list. With no cache service and no
                // matching playback, nothing changes.
                case 18:
                    boolean refresh = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setDownloadProgress(playlist.getItem(id).uri, 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getItem(id).uri, 0);
                            refresh = true;
                        }
                        if (refresh) {
                            // Refresh the list so the cache
                            // indicator and menu items are correct.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                case 12:
                    // Save the file to the cache.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Save to cache: a plain download with AUTOPLAY false, sent directly
                            // or by intent depending on whether the cache service is bound.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else { // audioCacheService == null
                                    Intent download_intent =
                                            new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);

                                    download_intent.putExtra(
                                            "velvomex.dubstep.music.ru.extra.FROM_URI",
                                            audioItem.uri);

                                    download_intent.putExtra(
                                            "velvomex.dubstep.music.ru.extra.AUTOPLAY", false);

                                    startService(download_intent);
                                }
                                return true;
                            }
                        }
                    }
                    return true;

                // Cancelling needs the bound cache service. Without one the menu item does
                // nothing.
                case 13:
                    // Cancel the file download.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;

                // Deleting works with or without the bound cache service, falling back to a DELETE
                // intent.
                case 19:
                    // Delete the cached file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else { // audioCacheService == null
                                Intent delete_intent =
                                        new Intent("velvomex.dubstep.music.ru.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                delete_intent.putExtra(
                                        "velvomex.dubstep.music.ru.extra.FROM_URI",
                                        audioItem.uri);

                                startService(delete_intent);
                            }
                            return true;
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
            // Reached only through the breaks in the play and download-then-play cases.
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Builds the screen: the controls are inflated into the stub, the buttons are wired, the list
     * is set up and saved state is restored. Then the playlist is built or requested from the
     * manager, unless the manager is already busy. Auto-play from the launching intent is honoured
     * only on a fresh launch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        boolean show_track_info_after_rotation;

        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio53013_activity_title);

        {
            // The controls layout is swapped into the stub, so it must be inflated before the
            // buttons and the time text are looked up below.
            ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
            if (stub != null) {

                stub.setLayoutResource(R.layout.radio_controls);

                // With NO_ID the inflated layout keeps the id it declares instead of taking one
                // from the stub.
                stub.setInflatedId(View.NO_ID);
                View contentView = stub.inflate();
                if (contentView == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }

        // Play button.
        if (playButton == null) {
            // The buttons are found only after the stub has been inflated, since they live in
            // radio_controls.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Stop button.
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. Several methods dereference recyclerView without
        // a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorNames.defaultColor(this);
        }

        // Only a rotation or a restore brings a Bundle. The keys match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {

            // Restore the dialog state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running when the activity was destroyed leaves its item in
            // the Bundle. Its presence makes the playlist load below ignore the saved file's age
            // limit.
            show_track_info_after_rotation = (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Update the current track view.
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is put back before any playlist or service callback can replace
            // it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Update the Progress menu item.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Get the playlist state.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            show_track_info_after_rotation = false;
        }

        // Get the selected track index, to play after the playlist is loaded or expanded.
        Intent intent = getIntent();
        // On a restore the launching intent is the same one seen before, so its auto-play track is
        // not replayed.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is idle this activity starts the work itself. When the manager is
        // already busy, its broadcast will deliver the playlist later.
        if (!Radio53013_PlaylistManager.isLoadingOrExpanding(this)) {

            // Set whether the playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio53013_track_types,
                    R.array.Radio53013_track_files);

            // Expandable playlists go through the manager: a recent saved file is loaded, and
            // PLAYLIST_NOT_LOADED triggers expansion. The menu keeps its refresh item for them.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the previous playlist. If it is more than
                // one day old or track info is being shown, it is
                // not reused.
                loadPlaylist(showingTrackInfo || show_track_info_after_rotation ? 0 : 86400000);
            } else {
                // Fixed playlists are built right here from the four resource arrays and bound to
                // the list at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio53013" + "/"
                        + "radio_playlist_327778_271569_53013";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Radio53013_track_files,
                        R.array.Radio53013_track_titles,
                        R.array.Radio53013_track_descriptions,
                        R.array.Radio53013_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // Called before playlist is assigned, so the mode comes from the service or the
                // saved preference.
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();
                setupList();
            }
        } else {
            // On a restore playlistExpandable and needRefreshAction already came from the Bundle,
            // so they are only computed for a fresh launch.
            if (savedInstanceState == null) {
                // This is a new activity launch. Set whether the playlist is expandable.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio53013_track_types,
                        R.array.Radio53013_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Update the menu item.
            if (Radio53013_PlaylistManager.isExpanding(this)) {
                // A running expand gets its spinner back, or a deferred request if the menu does
                // not exist yet.
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
        // The rotation at creation is recorded in displayRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors are applied now. onToolbarSwatchReady repaints later if a palette color
        // arrives.
        applyToolbarColors(-1);
    }
    /**
     * Creates managed dialog 2, the track info view with an OK button, and dialog 3, an
     * indeterminate progress dialog. Both OK and cancel on dialog 2 clear showingTrackInfo, and
     * cancelling dialog 3 cancels the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        ProgressDialog progress_dialog;
        AlertDialog.Builder builder;

        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView, since onPrepareDialog fills it again
                // each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public final void onClick(DialogInterface d, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            case 3:
                progress_dialog = new ProgressDialog(this);
                progress_dialog.setMessage(getString(R.string.getting_track_info));
                progress_dialog.setIndeterminate(true);
                progress_dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Clearing trackInfoTask and the pending item makes late callbacks
                                // drop their results. removeDialog discards the dialog so the next
                                // showDialog(3) starts a new fetch.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progress_dialog;
                break;
            default:
                // Ids other than 2 and 3 go to the superclass's managed dialogs.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon, or removed entirely.
        if (showShareAction) {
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

        // The refresh item exists only for expandable playlists. It is captured here so
        // showRefreshAction can expand it, and a spinner deferred before the menu existed is
        // started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base activity's overload gets the inflater and the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void onDestroy() {
        // A running info task is cancelled so it cannot post dialogs to a destroyed activity. The
        // service reference is dropped too.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();

    }
    /**
     * Options menu handler. Items marked handled return true. The shuffle items and unknown ids
     * fall through to the superclass after any change has been applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        boolean handled = false;

        if (handled == false) {

            switch (item.getItemId()) {

                // Repeat choices need a playlist. Without one they are left for the superclass.
                case R.id.repeat_mode_single:
                    if (playlist != null) {
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, null);
                        handled = true;
                    }
                    break;

                case R.id.repeat_mode_all:
                    if (playlist != null) {
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, null);
                        handled = true;
                    }
                    break;

                case R.id.repeat_mode_off:
                    if (playlist != null) {
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, null);
                        handled = true;
                    }
                    break;

                // The shuffle items apply the mode but leave handled false, so the superclass also
                // sees the selection.
                case R.id.shuffle_mode_on:
                    Playlist.ShuffleMode sequentialMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(sequentialMode, null);
                    break;

                case R.id.shuffle_mode_off:
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, null);
                    break;

                case R.id.goto_current_track:
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;

                // Share text comes from the service's now-playing text when it has a track, with
                // the URI of a downloadable item appended. Otherwise it is built from this
                // playlist's current item. If both give nothing, the default listening_to message
                // names the accent color.
                case R.id.share:
                    // Append the URL.
                    String text = "";
                    // A now-playing text equal to no_track is not shared.
                    if (audioService != null && audioService.hasTrack()) {
                        String source_name = audioService.getNowPlayingText();
                        if (source_name != null
                                && source_name.length() > 0
                                && !source_name.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, source_name);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isDownloadable()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    } else if (playlist != null) {
                        // A current index of -1 means no track is selected, so the default message
                        // is used.
                        int idx = playlist.getCurrentIndex();
                        if (idx != -1) {
                            text = buildTrackLabel(playlist.getCurrentItem());
                        }
                    }

                    // Add the default message.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.listening_to,
                                ColorNames.getName(this, accentColor));
                    }

                    // Launch the system app menu so the user can
                    // select another app (mail, text, etc.).
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                    handled = true;

                    break;
                // Refresh saves the scroll row and the player state first, then rebuilds the
                // playlist through the manager.
                case R.id.refresh:
                    savePlaybackState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        } else {
            return true;
        }
    }

    /**
     * The scroll row and the player state are saved on every pause, so setupList can restore the
     * row the next time the list is bound.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills managed dialogs each time they are shown. Dialog 2 copies the trackInfo fields into
     * the view and hides sections that are empty. Dialog 3 starts the fetch for
     * pendingTrackInfoItem. Live streams get listener stats, assets and remote files get their
     * tags read, and each task reports back through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        TextView tv;
        View trackInfoArtistHeading;
        View trackInfoArtistLine;
        TextView trackInfoArtistTextView;
        View trackInfoAlbumHeading;
        View trackInfoAlbumLine;
        TextView trackInfoAlbumTextView;
        View trackInfoYearHeading;
        View trackInfoYearLine;
        View trackInfoShoutcastHeading;
        View trackInfoShoutcastLine;
        TextView trackInfoDescriptionView;
        TextView trackInfoShoutcastTextView;
        View trackInfoDescriptionHeading;
        View trackInfoDescriptionLine;
        TextView trackInfoYearTextView;

        switch (id) {
            case 2:
                // The view is only filled while the dialog is meant to be open and after
                // onCreateDialog has inflated it.
                if (showingTrackInfo && trackInfoView != null) {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank heading.
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            tv.setText(getString(R.string.track_has_no_title));
                        } else {
                            tv.setText(trackInfoTitle);
                        }
                    }
                    trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoArtistTextView= (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text are shown or hidden together,
                    // so an empty artist leaves no stray heading. The album, year, listener and
                    // description sections follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistTextView != null) {
                            trackInfoArtistTextView.setText(trackInfoArtist);
                            trackInfoArtistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistTextView != null) {
                            trackInfoArtistTextView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    trackInfoAlbumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumTextView != null) {
                            trackInfoAlbumTextView.setText(trackInfoAlbum);
                            trackInfoAlbumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumTextView != null) {
                            trackInfoAlbumTextView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                    trackInfoYearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearTextView != null) {
                            trackInfoYearTextView.setText(trackInfoYear);
                            trackInfoYearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoYearTextView != null) {
                            trackInfoYearTextView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoShoutcastLine  = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoShoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastTextView != null) {
                            trackInfoShoutcastTextView.setText(trackInfoShoutcast);
                            trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastTextView != null) {
                            trackInfoShoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    trackInfoDescriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionView != null) {
                            trackInfoDescriptionView.setText(trackInfoDescription);
                            trackInfoDescriptionView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content. Scrolling earlier would be clamped to the
                                // unmeasured height.
                                final ScrollView scrollView = sv;
                                sv.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionView != null) {
                            trackInfoDescriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // With no item to fetch, the progress dialog removes itself through a post rather
                // than from inside its own prepare call.
                AudioItem requestedItem = pendingTrackInfoItem;
                if (requestedItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                if (requestedItem.type.isLiveStream()) {
                    // Stats are fetched unless this URL is the one that last failed. In that case
                    // the dialog opens at once without the listener section.
                    if (hasChangedHtml(requestedItem.uri)) {
                        // Launch the task.
                        pendingTrackInfoItem = requestedItem;

                        RemoteInfoTask2.DownloadListener statsCallback = new RemoteInfoTask2.DownloadListener() {

                            public final void onTaskCancelled(boolean cancelled) {
                                if (cancelled && trackInfoTask != null) {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {

                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // the empty stats that follow mark the failure
                            }

                            @Override
                            public final void onStatsLoaded(ListenerStats stats) {
                                String url = requestedItem.uri;
                                // An empty stats result marks a failure. It still shows the
                                // dialog, but with no listener section.
                                boolean failed = stats == ListenerStats.empty();

                                AudioItem item = null;

                                // Only update the UI for the item still being requested.
                                if (trackInfoTask != null && pendingTrackInfoItem != null) {
                                    // A result for a URL other than the pending item's is dropped,
                                    // as is any result arriving after cancel cleared
                                    // trackInfoTask.
                                    if (url.equals(pendingTrackInfoItem.uri)) {
                                        item = pendingTrackInfoItem;
                                    }
                                }
                                if (failed) {
                                    // Remember the failing URL so it isn't requested again.
                                    lastBadHtml = url;
                                }
                                if (item != null) {
                                    showTrackInfo(item, failed ? ListenerStats.empty() : stats);
                                }
                            }
                        };

                        // The task is stored before execute, so the callbacks' non-null check on
                        // trackInfoTask holds once results arrive.
                        RemoteInfoTask2 remote_task = new RemoteInfoTask2(statsCallback);
                        trackInfoTask = remote_task;
                        remote_task.execute(new String[] {requestedItem.uri});
                    } else {

                        showTrackInfo(requestedItem, ListenerStats.empty());
                    }
                } else {
                    // Launch the task.
                    pendingTrackInfoItem = requestedItem;

                    // Items that are not live streams read their tags from the file. They are
                    // set on the item before the dialog shows.
                    TrackInfoListener callback = new TrackInfoListener() {

                        // For tag reads, a cancel clears the task and the pending item and removes
                        // the progress dialog through the handler.
                        public final void onTaskCancelled(boolean cancelled) {
                            if (cancelled && trackInfoTask != null) {

                                // Clear the task handler.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            String url = requestedItem.uri;

                            AudioItem item = null;

                            // Only update the UI for the item still being requested.
                            if (trackInfoTask != null && pendingTrackInfoItem != null) {
                                if (url.equals(pendingTrackInfoItem.uri)) {
                                    item = pendingTrackInfoItem;
                                }
                            }
                            if (item != null) {
                                // Tags found in the file are written onto the item itself, and
                                // showTrackInfo copies them into the dialog fields. A null info
                                // keeps the item's existing values.
                                if (info != null) {
                                    item.artist = info.artist;
                                    item.album = info.album;
                                    item.year = info.year;
                                }
                                showTrackInfo(item, ListenerStats.empty());
                            }
                        }
                    };

                    // Asset items are opened as file descriptors from the APK's assets, and all
                    // other items are read from their URL.
                    if (requestedItem.isAsset()) {
                        // Read the data from the app's assets.
                        AssetInfoTask asset_task = new AssetInfoTask(callback);
                        trackInfoTask = asset_task;
                        try {
                            String url = requestedItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is joined with the URI. Folder "music"
                            // and URI "a.mp3" give "music/a.mp3", and an empty or null folder
                            // leaves "a.mp3".
                            String path = (folder != null && !"".equals(folder))
                                    ? folder + "/" + url
                                    : url;
                            // openFd throws IOException when the path is missing from the assets.
                            asset_task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException e) {
                            // On a failed open nothing is fetched, so the pending state is cleared
                            // and the progress dialog removed. Otherwise it would stay open.
                            e.printStackTrace();
                            // Clear the task handler.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Read the data remotely.
                        RemoteInfoTask remote_task = new RemoteInfoTask(callback);
                        // Stored before execute, like the other tasks, so the callbacks accept its
                        // result.
                        trackInfoTask = remote_task;
                        remote_task.execute(new String[] {requestedItem.uri});
                    }
                }
                break;
            default:
                break;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result = true;

        if (result != false) {
            result = super.onPrepareOptionsMenu(menu) ? true : false;
        }

        return result;
    }
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        // Request codes 1, 2 and 3 are the ringtone type codes passed to requestPermissions.
        switch (requestCode) {
            // Each case reads the track from pendingTrackIndex. A denied request sets nothing, and
            // the pending fields are cleared after the switch in every case.
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        // Forget the type and track since the permission check is complete.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }
    @Override
    protected void onRestart() {

        super.onRestart();

        // Expand or load the playlist.
        if (playlistExpandable) {
            AdManager.refresh();

            // The saved status picks the recovery: EXPANDED expands again and SAVED reloads the
            // file if it is less than a day old. Any other status leaves the playlist as it is.
            PlaylistStatus status = Radio53013_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance. onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Save the dialog state.
        if (pendingTrackInfoItem != null) {
            // A fetch still in progress is saved so onCreate can tell the load to skip the file
            // age limit after rotation.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing. Otherwise the
        // value saved earlier is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys are the ones onCreate reads back to refill the track info dialog.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Update the Progress menu item.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save the playlist state.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text.
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent, unless a binding is already done or in
     * progress. It registers each receiver that is not yet registered and shows the current
     * playback state.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // Read on each start, so a changed preference takes effect when the screen returns.
        sourceType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service.
        if (!serviceBound && !serviceBinding) {
            // Set before bindService, because onServiceConnected can arrive later and a second
            // onStart must not bind again.
            serviceBinding = true;
            final Intent startIntent = new Intent(
                    "velvomex.dubstep.music.ru.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the broadcast receivers.
        if (audioServiceReceiver == null) {
            // A null receiver field means not registered. onStop unregisters each receiver and
            // nulls it, so each onStart registers a fresh one.
            IntentFilter intentFilter =
                    new IntentFilter("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("velvomex.dubstep.music.ru.Radio53013.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("velvomex.dubstep.music.ru.Radio53013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("velvomex.dubstep.music.ru.Radio53013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("velvomex.dubstep.music.ru.Radio53013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("velvomex.dubstep.music.ru.Radio53013.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Set the playback status text.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Save the playlist.
        if (playlistExpandable && !Radio53013_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is saved on stop, unless the manager is already saving or
            // expanding, which would write its own result.
            savePlaylist();
        }

        // Stop the cache update task.
        if (cacheTask != null) {
            // cancel(true) also interrupts the background pass. doInBackground checks isCancelled
            // before each item.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the audio service.
        if (serviceBound || serviceBinding) {
            // A completed binding, or one still pending, is undone here.
            unbindService(audioServiceConnection);
            // Both flags are cleared, so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }
        // onServiceConnected starts the blinking again for a paused track.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // The time text is made visible again in case the last blink tick hid it.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // The receivers are unregistered while the activity is stopped, so broadcasts in that time
        // are not handled. onServiceConnected and refreshPlaybackUi resync the screen after the
        // next start.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed and any deferred request is dropped. onCreate shows it again if
        // the manager is still expanding.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {

        // -1 means the palette found no vibrant color, so the controls keep their background. The
        // text color is applied either way, and -1 there means the theme's color.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Saves the first fully visible row as "listIndex" (0 when none is fully visible), plus the
     * playlist's player state name and current index. It does nothing before the list's layout
     * manager exists.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION) {
                scrollIndex = 0;
            }

            // Save the list position index.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        // playlist.playerState must be non-null here, because name() is called on
                        // it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Pushes the service's current state into the controls, but only while the service is playing
     * this playlist. With a track it shows the position ("0:00" for -1) and schedules
     * progressUpdater one second out while playing. The title is refreshed only after playTrack or
     * onStop has cleared trackTitleView.
     */
    private void refreshPlaybackUi() {

        // Set the playback status text.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // A view that is already cached keeps its title, which the broadcasts keep
                // current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeString;
                if (position != -1) {
                    timeString = TimeFormatter.format(position);
                } else {
                    timeString = "0:00";
                }
                setTimeText(timeString);

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // The button choice uses isPlaying, so a paused track shows play.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * Asks the manager to write this playlist to "Radio53013_playlist.json". The manager picks up
     * the object from setCurrentPlaylist, so that call has to come before startService. The result
     * arrives as a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {

        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53013.PlaylistManager.action.SAVE",
                null, this, Radio53013_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53013_playlist.json");
        Radio53013_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
