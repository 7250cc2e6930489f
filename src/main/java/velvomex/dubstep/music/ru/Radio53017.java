/*
 * Lists a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * per-track caching handled by AudioCacheService. The playlist is either built directly from
 * resource arrays or loaded, expanded and saved by the Radio53017_PlaylistManager service, which
 * answers with local broadcasts that PlaylistManagerReceiver handles. The playlist field is shared
 * state: it can be replaced by the service's own instance on connect or by the manager's result on
 * load. Most handlers first check isCurrentPlaylistActive, because the service may be playing
 * another playlist. onStart binds the player and registers the receivers, and onStop undoes both
 * and saves the playlist.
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

import velvomex.dubstep.music.ru.AudioService.PlaybackState;
import velvomex.dubstep.music.ru.CacheItem.CacheState;
import velvomex.dubstep.music.ru.Playlist.AdvanceMode;
import velvomex.dubstep.music.ru.Playlist.RepeatMode;
import velvomex.dubstep.music.ru.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Passes itself to the PlaylistAdapter created in updateAdapter, so row taps arrive in
 * onTrackClicked and long presses arrive in populateContextMenu. The player control buttons wired
 * in onCreate call onClick.
 */
public class Radio53017 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean staticFlag = true;

    /**
     * One static helper is shared by every instance of this activity and queried by
     * isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    // Permission request codes for the ringtone-related context menu actions
    private static final int REQUEST_CODE_RINGTONE = 1;
    /**
     * The values 1 to 3 are also the context-menu group ids that start each action in
     * onContextItemSelected. handleRingtonePermission and onRequestPermissionsResult switch on
     * them again, so a renumbering must be made in all three places at once.
     */
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches this value and then retries or clears the pending ringtone request.
     */
    private static final int WRITE_SETTINGS = 50;

    // Dialog IDs
    private static final int TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. PROGRESS_DIALOG is shown
     * while a track-info task runs, and TRACK_INFO is shown once showTrackInfo has the result.
     */
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Set only from a swatch colour other than -1 in onToolbarSwatchReady, where it becomes the
     * background of the music_controls layout.
     */
    private int toolbarColor;

    /**
     * -1 means unset, and onCreate replaces it with ColorNames.defaultColor. Both share paths use
     * its colour name in the fallback text when no track text can be built.
     */
    int accentColor = -1;

    /**
     * Reconciles the cache service's per-URL records with the files on disk and with the player's
     * state, then reports whether any record changed. The activity field must point at this
     * activity before execute, because doInBackground dereferences it without a check. The result
     * is a Boolean that onPostExecute uses to decide whether the list needs redrawing.
     */
    class CacheSyncTask extends AsyncTask {
        Radio53017 activity;

        // Occasionally synchronize with cache service
        @Override
        protected final Object doInBackground(Object[] rparams) {
            // This local copy is used only for the null check; the loops below read
            // activity.playlist again.
            Playlist current_playlist = activity.playlist;
            boolean something_changed = false;
            if (current_playlist != null && activity.cacheService != null) {
                // Network state is read once per run, so every item in one pass is judged against
                // the same online and Wi-Fi answers.
                boolean anything_available = NetworkState.isOnline();
                boolean wifi_available = NetworkState.isWifi();

                // If a player is bound, the pass also copies the service's play state onto the
                // current item's record; if not, the else branch only checks files.
                if (activity.audioService != null) {
                    // The service's current item only counts when the service is playing this
                    // playlist. Otherwise AudioItem.empty() is used, so no item is treated as
                    // current.
                    boolean active_playlist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current_item =
                            active_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    something_changed = false;
                    // The isCancelled test lets the cancel(true) call in onStop end a long pass
                    // between items instead of after the whole playlist.
                    for (int i = 0;  i < n && !isCancelled();  i++) {
                        AudioItem a_item = activity.playlist.getItem(i);
                        if (a_item != null) {
                            String url = a_item.uri;
                            boolean current = a_item.isSameAs(current_item);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem c_item = activity.cacheService.getCacheItem(url);

                                // A record flagged as cached loses its flag when its file is gone
                                // or when the device is offline. For example, a cached item
                                // checked with no network becomes unflagged even if its file is
                                // still on disk.
                                if (c_item.cached) {
                                    // File must have been deleted from external cache
                                    if (!(anything_available && activity.cachedFileExists(c_item.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        something_changed = true;
                                    }
                                }
                                else if (c_item.state == CacheState.DOWNLOADED) {
                                    if (anything_available && activity.cachedFileExists(c_item.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheState.NONE);
                                    }
                                    something_changed = true;
                                }

                                // The queued and playing checks below read the state stored on
                                // c_item, the record fetched before the updates above.
                                CacheState c_status = c_item.state;
                                // A queued item starts downloading only on Wi-Fi, and only if it
                                // is downloadable and not a live stream. Without Wi-Fi it stays
                                // QUEUED until a later pass.
                                if (wifi_available && c_status == CacheState.QUEUED) {
                                    // Start download
                                    if (a_item.isDownloadable() && !a_item.type.isLiveStream()) {
                                        activity.cacheService.download(a_item.uri);
                                    }
                                }
                                else if ((c_status == CacheState.PLAYING ||
                                        c_status == CacheState.STREAMING) && (!active_playlist || !current)) {
                                    activity.cacheService.setItemStatus(url, CacheState.STOPPED);
                                    something_changed = true;
                                }
                            }

                            // The current item's record copies the player's state: streaming gives
                            // STREAMING, other playback gives PLAYING, and pause gives PAUSED. A
                            // stopped player leaves the record as it is, and continue skips
                            // setting the change flag.
                            if (active_playlist && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(url, CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheState.PLAYING);
                                }
                                else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    activity.cacheService.setItemStatus(url, CacheState.PAUSED);
                                }
                                something_changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no player bound only the file check runs. In both branches of that
                    // check, continue skips the change flag when nothing is written.
                    int n = activity.playlist.size();
                    something_changed = false;
                    for (int i = 0;  i < n && !isCancelled();  i++) {
                        AudioItem a_item = activity.playlist.getItem(i);
                        if (a_item != null) {
                            String url = a_item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem c_item = activity.cacheService.getCacheItem(url);

                                if (c_item.cached) {
                                    // File must have been deleted from external cache
                                    if (anything_available && activity.cachedFileExists(c_item.fileName))
                                        continue;
                                    activity.cacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (c_item.state != CacheState.DOWNLOADED)
                                        continue;
                                    if (anything_available && activity.cachedFileExists(c_item.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheState.NONE);
                                    }
                                }
                                something_changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed because AsyncTask is used raw here, so the result travels as an Object and
            // onPostExecute casts it back.
            return new Boolean(something_changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean something_changed = (Boolean) result;
            // The adapter is redrawn only for an uncancelled task that changed at least one record
            // and only while the list view exists; the full notifyDataSetChanged covers any row
            // the pass touched.
            if (!isCancelled() && something_changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for TRACK_INFO. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is saved across recreation, restored by a
     * posted scrollTo in onPrepareDialog, and reset to 0 for each new result in showTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. setTrackInfo fills them, the instance bundle carries
     * them across recreation, and onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. Context-menu group 6 sets it just before showing
     * PROGRESS_DIALOG, onPrepareDialog reads it to choose a fetch task, and it is saved as
     * "GettingTrackInfo" so a recreated activity counts the dialog as still open.
     */
    AudioItem pendingTrack;
    /**
     * The running info task. Cancelling the progress dialog or destroying the activity calls
     * cancel(true) on it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last page string reported as no page or no stats by the stream info task; isNewHtml compares
     * against it. It is declared volatile so that a write made on any thread is seen by later
     * reads.
     */
    volatile String lastBadHtml;

    /**
     * True from showTrackInfo until the dialog's OK button or cancel. It is saved in the bundle
     * and makes onCreate load the playlist with a zero age limit.
     */
    boolean showingTrackInfo;

    /**
     * playlistExpandable is true when the resource track types need expanding by the manager
     * service; it controls the save in onStop and the reload in onRestart. When autoPlayFirst is
     * true, the first track is played as soon as the service and playlist are both ready.
     */
    private boolean playlistExpandable, autoPlayFirst, configChanging;
    /**
     * May be replaced by the service's own Playlist object in onServiceConnected or by the
     * manager's result in PlaylistManagerReceiver. After the first of these, the activity and the
     * service share one instance, and index changes show in both.
     */
    private Playlist playlist;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper. Task
     * callbacks use it to touch dialogs there.
     */
    private final Handler handler = new Handler();

    /**
     * Assigned in onCreate. playTrack, onClick, onServiceConnected and the receivers call
     * getAdapter on it without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshItem is the toolbar refresh entry, and null until the menu exists. refreshing records
     * an animation asked for before that, which onCreateOptionsMenu replays. refreshNeeded decides
     * whether the refresh entry is kept at all.
     */
    private MenuItem refreshItem;
    private boolean refreshing;
    private boolean refreshNeeded;

    private CacheBinding cacheBinding;

    /**
     * Set as soon as bindService is called, so onStart does not bind twice before
     * onServiceConnected sets serviceBound. onStop unbinds if either flag is set.
     */
    private boolean bindingRequested;

    /**
     * Both are taken from the binder's reference in the connection callbacks. The audio service is
     * set to null in onDestroy, and most uses check it for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private boolean cacheServiceBound;

    // Player controls
    private SeekBar seekBar;
    /**
     * Looked up lazily with findViewById. onStop clears titleView and seekBar so the next use
     * finds them again. updatePlaybackUi treats a null titleView as a sign that the title must be
     * rewritten.
     */
    private TextView currentTimeView, titleView;
    private ImageButton playButton, pauseButton, stopButton;

    // Keep track of intents around runtime permissions
    private int pendingRequestCode = -1;
    /**
     * -1 in either field means no ringtone request is waiting. handleRingtonePermission and
     * requestWriteSettingsPermission set both together, and every outcome resets both together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of one still on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle. It is saved in the bundle, and the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Both colours are overwritten by applyToolbarColors, which onCreate calls with -1 and
     * onToolbarSwatchReady calls again.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    // Context menu settings
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * True pins the share item to the toolbar in onCreateOptionsMenu; false removes it from the
     * menu.
     */
    private boolean showShareAction = true;

    /**
     * Cleared in onServiceDisconnected and in onStop.
     */
    private boolean serviceBound;    // Keep track of binding status

    /**
     * Flipped on each blink tick; the value read decides whether the time text is shown or hidden
     * on that tick.
     */
    private boolean blinkState;

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. onServiceConnected or
     * updateAdapter, whichever runs first with both a playlist and a service, consumes it and
     * resets it to -1, so it acts at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and cleared in onStop, so null means not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Once the player is bound, this connection aligns the service's playlist with the activity's
     * and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;

            // The UI is refreshed before the playlists are aligned, so the title, time and buttons
            // reflect whichever playlist the service already had.
            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == PlaybackState.Paused) {
                startBlinking();    // Start blinking for Paused state
            }

            if (playlist != null && audioService != null) {
                // Set playlist to synchronize with audio service
                Playlist active_playlist = audioService.getPlaylist();
                if (active_playlist != null && active_playlist.size() != 0) {
                    // If the service holds the same playlist, the activity adopts the service's
                    // object and points the adapter at it, so later index changes by either side
                    // stay in step. If the service holds another non-empty playlist, neither side
                    // is changed here.
                    if (playlist.isSameAs(active_playlist)) {
                        playlist = active_playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(active_playlist);
                    }
                }
                else {
                    // Empty service playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launching intent wins over autoPlayFirst, and both
                // requests are cleared so neither repeats.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at "audio_cache.dat" and then told to merge the
     * per-activity file "Radio53017_cache.dat" into it; the order sets the target file before the
     * merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio53017_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    // Toggles the elapsed time text while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView == null)
                return;

            if (blinkState)
                currentTimeView.setVisibility(View.VISIBLE);
            else
                currentTimeView.setVisibility(View.INVISIBLE);

            blinkState = !blinkState;
        }
    });

    /**
     * Reschedules itself every 1000 ms while the service reports playing, and stops by not posting
     * again. A position of -1 puts -1 into the seek bar and shows "0:00". When there is no seek
     * bar, the delay is posted on currentTimeView instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                // Update position slider
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                // Continue running while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                // Update current timeline text
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                // Continue running while playing
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Example: title "Song", album "LP", artist "Band" gives "Song (LP, Band)". A shareable URL is
     * appended after a space, and without a title only the URL is used. A non-empty result is
     * wrapped in the listening_to string; an empty one, as for a null item, is returned as "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean album_available = album != null && album.length() > 0;
                boolean artist_available = artist != null && artist.length() > 0;
                boolean year_available = year != null && year.length() > 0;
                if (album_available || artist_available || year_available) {
                    // Summarize metadata
                    String metadata = "";
                    if (album_available) {
                        metadata += album;
                        if (artist_available)
                            metadata += ", " + artist;
                        if (year_available)
                            metadata += ", " + year;
                    }
                    else if (artist_available) {
                        metadata += artist;
                        if (year_available)
                            metadata += ", " + year;
                    }
                    else if (year_available) {
                        metadata += year;
                    }

                    if (metadata.length() > 0)
                        title += " (" + metadata + ")";
                }

                if (item.type.isLiveStream()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                text = title;
            }
            else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // listening_to is a format string that takes the built text as its single argument.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The pending code and index are stored first. The rationale dialog reads pendingRequestCode
     * when it is clicked, and onRequestPermissionsResult reads pendingTrackIndex. Every outcome
     * resets both to -1.
     */
    private void handleRingtonePermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // Check for write permission
        if (ContextCompat.checkSelfPermission(Radio53017.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale check is true when the user has denied the permission before without
            // asking not to be asked again. In that case the confirm dialog explains first, and
            // its OK button makes the same request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio53017.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously, then request the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio53017.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio53017.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Storage permission is already granted, so the request code is mapped to a
            // RingtoneManager type and the service starts at once. For example, REQUEST_CODE_ALARM
            // gives TYPE_ALARM. An unknown code starts nothing but still clears the pending pair.
            int ringtoneChoice = RingtoneManager.TYPE_RINGTONE;
            boolean handled = false;
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    ringtoneChoice = RingtoneManager.TYPE_RINGTONE;
                    handled = true;
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    ringtoneChoice = RingtoneManager.TYPE_NOTIFICATION;
                    handled = true;
                    break;
                case REQUEST_CODE_ALARM:
                    ringtoneChoice = RingtoneManager.TYPE_ALARM;
                    handled = true;
                    break;
            }
            if (handled)
                startSetRingtoneService(index, ringtoneChoice);
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load "Radio53017_playlist.json" with the given age limit in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53017.PlaylistManager.action.LOAD",
                null, this, Radio53017_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53017_playlist.json");
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Called from the task listeners with the result. It clears the task and pending track at
     * once, then posts the dialog work to the main-thread handler: it removes the progress dialog,
     * fills the fields, resets the scroll and shows TRACK_INFO.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * ListenerStats.empty() is compared by reference, as a sentinel. A non-zero status counts as
     * online. Artist, album and year are the item's: a file's tags that its tag reader put there.
     * A stream has none, so onPrepareDialog hides their rows.
     */
    private void setTrackInfo(AudioItem item, ListenerStats listeners) {
        String metadata;
        if (listeners != null && listeners != ListenerStats.empty()) {
            String newLine = System.getProperty("line.separator");
            // For example, item title "Station" with song title "Song" gives "Station", a blank
            // line, and "Song". An empty song title leaves only the item title.
            trackInfoTitle = listeners.getSongTitle().length() > 0 ?
                    item.title + newLine + newLine + listeners.getSongTitle() : item.title;
            // Builds one block of five lines: status, current and unique listeners, peak, maximum
            // and bitrate. trackInfoShoutcast stores the block, and the dialog's section is hidden
            // when it is empty.
            metadata = getString(listeners.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine + getString(R.string.metadata_current_listeners,
                            listeners.currentListeners, listeners.uniqueListeners)
                    + newLine + getString(R.string.metadata_peak_listeners, listeners.peakListeners)
                    + newLine + getString(R.string.metadata_max_listeners, listeners.maxListeners)
                    + newLine + getString(R.string.metadata_bitrate, listeners.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            metadata = "";
        }
        trackInfoShoutcast = metadata;
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's. These may be one object
     * after onServiceConnected, and the double write is harmless. The mode's name is saved as
     * "PLAYLIST_MODE", which getPlaylistMode reads back. commit writes synchronously.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Tells the service and the activity's playlist, then saves the name as "REPEAT_MODE". Menu
     * callers pass null text, so they show no toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A playing state only counts when the service is playing this activity's playlist. For
     * example, while another playlist plays, this screen still shows Play and hides Pause.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing)
            playing = isCurrentPlaylistActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * False when no cache service is bound or the name is null or empty; otherwise the name is
     * resolved to a full path by the cache service and the file is checked.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    // Cache HTML so parsers can always access the most recently downloaded version
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the pending pair, then asks the user to open the system screen that grants
     * write-settings access for this package. The result returns in onActivityResult with
     * WRITE_SETTINGS, which retries handleRingtonePermission if access was granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
                                // Result arrives when back from settings activity
                                startActivityForResult(intent, WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Keep the service's current track when adopting a newly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist old = audioService.getPlaylist();
            if (old != null) {
                if (old != playlist) {
                    if (!old.isSameAs(newPlaylist))
                        return;
                    int current_index = old.getCurrentIndex();
                    // For example, if the old index is 4 but the service's current item now sits
                    // at index 2 of the new list, indexOf finds 2. If the item is missing there
                    // too, -1 fails isValidIndex and the index is left alone.
                    if (current_index == -1 || !AudioItem.areSame(old.getItem(current_index), audioService.getCurrentItem())) {
                        AudioItem most_recent = audioService.getCurrentItem();
                        if (most_recent != null) {
                            current_index = newPlaylist.indexOf(most_recent);
                            if (current_index == -1)
                                current_index = newPlaylist.indexOf(most_recent.uri);
                        }
                        else
                            current_index = -1;
                    }
                    if (newPlaylist.isValidIndex(current_index))
                        newPlaylist.setCurrentIndex(current_index);
                }
                // Reached either after the index was carried over or when the service already
                // holds the activity's own playlist object; both take on the service's current
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the text colour of the theme named by the toolbar_theme attribute; if that
     * attribute is missing, primaryColor keeps its previous value. secondaryColor is derived from
     * the theme's tint, and the buttons and texts are tinted with primaryColor using SRC_IN.
     */
    private void applyToolbarColors(int primary_color) {
        if (primary_color == -1) {
            int siteTheme = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
            if (siteTheme != 0) {
                primary_color = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, siteTheme));
                this.primaryColor = primary_color;
            }
        }
        else
            this.primaryColor = primary_color;

        this.secondaryColor = this.primaryColor;
        int siteTheme = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
        if (siteTheme != 0)
            this.secondaryColor = ThemeAttrs.getTintColor(
                    ThemeAttrs.resolveTheme(this, siteTheme), this.primaryColor);

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null)
            trackTitleText.setTextColor(this.primaryColor);

        TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null)
            timeCurrentText.setTextColor(this.primaryColor);

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, and the
     * item is not a live stream. A ringtone also needs a phone radio. Each failure shows its own
     * toast. Otherwise SetRingtoneService gets the item, the playlist folder and the type, and
     * reports back by broadcast to SetRingtoneReceiver.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        // Check if external storage is available
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Radio53017.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem a_item = null;
            if (playlist.isValidIndex(index))
                a_item = playlist.getItem(index);
            if (a_item != null) {
                if (a_item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are allowed on any device; only TYPE_RINGTONE
                // needs hasPhoneService, so a device without telephony gets the toast below.
                if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(Radio53017.this, SetRingtoneService.class);
                    intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", a_item);
                    intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(Radio53017.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    void setCurrentTimeText(String time_text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time_text);
    }

    /**
     * Moves the activity's playlist to the index first, then reads the item through the adapter.
     * Without an item or a bound service nothing more happens. Clearing titleView makes
     * updatePlaybackUi write the new track's title. If the service is not bound yet, the same
     * intent is also used to bind, and the UI refresh waits for onServiceConnected.
     */
    private void playTrack(int index) {
        if (this.playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Keeps the text in statusText as well as on screen, so it survives recreation through the
     * bundle.
     */
    void setTrackTitle(String status) {
        statusText = status;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(status);
    }

    /**
     * Only the three RingtoneManager types used by the request codes are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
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

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers an empty-shell playlist with the manager, carrying the name, saved shuffle mode,
     * repeat OFF and owner class. It then asks the manager to expand the resource arrays into it
     * and save the file afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53017.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio53017_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio53017/radio_playlist_327778_271569_53017";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.ownerClass = getClass().getName();
        Radio53017_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53017_track_files);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53017_track_titles);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53017_track_descriptions);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53017_track_types);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53017_playlist.json");
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // Call when playlist is initialized and when broadcasts are received
    private void updateAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio53017));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            boolean serviceUsingPlaylist;
            if (autoPlayTrack >= 0) {
                serviceUsingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceUsingPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                serviceUsingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceUsingPlaylist))
                    playTrack(0);
            }
            else
                return;
            autoPlayFirst = false;
        }
    }

    /**
     * Named preference file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
     * own preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("velvomex.dubstep.music.ru.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored name wins, converted with valueOf, which throws on a name that is not a ShuffleMode
     * constant. Without one, the playlist's mode is used, then the service's, then SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        ShuffleMode mode = stored != null ? ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Every loaded or expanded playlist gets repeat OFF from here, whatever REPEAT_MODE holds.
     */
    private static RepeatMode getRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * Saves the first fully visible row, with -1 for an empty or unlaid list stored as 0, so
     * updateAdapter can scroll back. It also saves the player state name and current index. Called
     * from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state == null)
            return;
        SharedPreferences.Editor editor = state.edit();
        if (editor == null)
            return;
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * True only when a service is bound and it is playing a playlist with the same identity as
     * this activity's. Most playback handlers use this to decide between acting on the service and
     * acting locally.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Needs both the timer and the view. The view is set visible afterwards, so a blink stopped in
     * its hidden phase does not leave the time invisible.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23 on, writing system settings needs the user's explicit grant; older versions
     * allow it without one.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE blocks
     * ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu exists, the animation starts now and refreshing is cleared. If not, refreshing
     * is set so onCreateOptionsMenu starts it once the item is found.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        }
        else
            refreshing = true;
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshing = false;
    }

    /**
     * Does nothing unless the service is playing this activity's playlist. The title is written
     * only when titleView is null, which playTrack and onStop bring about. While playing, the
     * first progress tick is scheduled 1000 ms out.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylistActive()) {
            if (audioService.hasTrack()) {
                // Set track name as title text
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // Show elapsed time
                int currentPosition = audioService.getPosition();
                setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

                // Start updating slider
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent is
     * sent, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53017.PlaylistManager.action.SAVE",
                null, this, Radio53017_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53017_playlist.json");
        Radio53017_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkHelper != null)
            blinkHelper.start();
    }

    @Override
    public final void onTrackClicked(int index) {
        // A negative index means no row, so nothing plays.
        if (index < 0)
            return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneEnabled && hasPhoneService())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio53017_activity_title);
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
        // The question is passed to the shared helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Must retry pending request
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Reset pending request
                pendingRequestCode = -1;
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
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.playerType = 3;
                // Always send index, the current track might have changed without a service update
                int current_index = playlist != null ? playlist.getCurrentIndex() : 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", current_index);
                intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isCurrentPlaylistActive())
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistActive())
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.next(AdvanceMode.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            ShuffleMode mode = getPlaylistMode();
            if (mode == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // A playlist with no repeat mode is treated as OFF, so the first tap selects
            // ONE_TRACK.
            RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int index = id;

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        handleRingtonePermission(REQUEST_CODE_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, index);
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        handleRingtonePermission(REQUEST_CODE_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, index);
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        handleRingtonePermission(REQUEST_CODE_ALARM, index);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM, index);
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem a_item = playlist.getItem(index);
                        if (a_item != null) {
                            String textToShare = buildNowPlayingText(a_item);
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to,
                                        ColorNames.getName(this, accentColor));
                            }
                            // An item with no title and no URI builds no text, so the colour-name
                            // fallback above is shared instead.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                return true;
            // Only stores the item and opens the progress dialog. onPrepareDialog sees
            // pendingTrack and starts the matching info task.
            case 6:
                if (playlist != null) {
                    AudioItem a_item = playlist.getItem(index);
                    if (a_item != null) {
                        a_item.type.isLiveStream();
                        pendingTrack = a_item;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                return true;
            // Context menu sub-options: Play, Cache
            case 11:
                if (playlist != null) {
                    AudioItem a_item = playlist.getItem(index);
                    if (a_item != null && a_item.isDownloadable() && !a_item.type.isLiveStream()) {
                        // Two codes from RequestCodes.next are used, one for the load intent and
                        // one for the play intent. PendingIntents whose intents differ only in
                        // extras would otherwise match and replace each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = a_item.title;
                        Intent playIntent = new Intent("velvomex.dubstep.music.ru.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", index);
                        playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio53017_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("velvomex.dubstep.music.ru.extra.TITLE", title);

                        Intent filesIntent = Radio53017_PlaylistManager.createLoadIntent(this,
                                "Radio53017_playlist.json");
                        playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), filesIntent, 0));

                        // The cache service gets this PendingIntent to start playback at the
                        // chosen index once the download ends. If it is not bound, the same work
                        // is sent as a DOWNLOAD intent with AUTOPLAY true.
                        PendingIntent serviceIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (serviceIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(a_item.uri, false, true, serviceIntent);
                            }
                            else {
                                // Set up service download-and-play action
                                Intent downloadIntent = new Intent(
                                        "velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", a_item.uri);
                                downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT", serviceIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem a_item = playlist.getItem(index);
                    if (a_item != null && a_item.isDownloadable() && !a_item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(a_item.uri);
                        }
                        else {
                            // Set up service download action
                            Intent downloadIntent = new Intent(
                                    "velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", a_item.uri);
                            downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem a_item = playlist.getItem(index);
                    if (a_item != null)
                        cacheService.cancelDownload(a_item.uri);
                }
                return true;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing; for any other row they do nothing but still consume
                    // the event.
                    boolean canPause = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (canPause) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean canStop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (canStop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                }
                return true;
            case 18:
                if (audioService != null && playlist != null) {
                    // The download progress is reset to 0 in both branches. Only when the row is
                    // the service's current track is playback also stopped. The rows are redrawn
                    // only if something was reset.
                    boolean updateAdapter = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setDownloadProgress(playlist.getItem(index).uri, 0);
                        updateAdapter = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setDownloadProgress(playlist.getItem(index).uri, 0);
                        updateAdapter = true;
                    }

                    if (updateAdapter) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                            a.notifyDataSetChanged();
                    }
                }
                return true;
            case 19:
                // Delete from cache
                if (playlist != null) {
                    AudioItem a_item = playlist.getItem(index);
                    if (a_item != null) {
                        // A bound cache service deletes the file at once; otherwise a DELETE
                        // intent starts the service to do it.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(a_item.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", a_item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio53017_activity_title);

        ViewStub player_stub = (ViewStub) findViewById(R.id.music_controls);
        if (player_stub != null) {
            player_stub.setLayoutResource(R.layout.radio_controls);
            player_stub.setInflatedId(View.NO_ID);
            View player_view = player_stub.inflate();
            if (player_view == null)
                player_stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.accentColor == -1)
            this.accentColor = ColorNames.defaultColor(this);

        boolean wasShowingTrackInfo;
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            // The key names here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track means a fetch was running, so the dialog counts as open for
            // the load decision below.
            if (pendingTrack != null)
                wasShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            wasShowingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        // Read only when there is no saved state; after recreation the index was already used or
        // dropped, and reading it again would replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;

        if (!Radio53017_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio53017_track_types,
                    R.array.Radio53017_track_files);

            // The age limit is 86400000 ms, one day, normally, and 0 when the track-info dialog is
            // or was open.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Refresh playlist unless track info was being shown
                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio53017/radio_playlist_327778_271569_53017";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Radio53017_track_files,
                        R.array.Radio53017_track_titles,
                        R.array.Radio53017_track_descriptions,
                        R.array.Radio53017_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            // The manager is already busy, so the playlist arrives by broadcast. The flags are
            // computed here on a fresh start and restored from the bundle otherwise.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable
                        = Playlist.isExpandable(this, R.array.Radio53017_track_types,
                        R.array.Radio53017_track_files);

            if (Radio53017_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 takes the toolbar theme's colours until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case PROGRESS_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(PROGRESS_DIALOG);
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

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
        else
            menu.removeItem(R.id.share);

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing)
                startRefreshAnimation();
        }
        else {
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

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnValue = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                returnValue = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    returnValue = true;
                }
                break;
            case R.id.share: {
                String textToShare = "";
                // Share text comes from the service's now-playing text unless that equals the
                // no_track string, with the stream URI appended for live streams. Without a track
                // it comes from the playlist's current item, and the colour-name fallback covers
                // an empty result.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.type.isLiveStream()) {
                        if (textToShare.length() > 0)
                            textToShare += " ";
                        textToShare += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textToShare = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to,
                            ColorNames.getName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                returnValue = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, Radio53017.this, audioService.getClass()));
                returnValue = true;
                break;
        }

        if (!returnValue) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }

        return returnValue;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once laid out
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == PROGRESS_DIALOG) {
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                // A stream whose URI matches lastBadHtml is not fetched again; the dialog shows
                // right away with ListenerStats.empty(), so no stats block appears.
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        this.pendingTrack = track;
                        RemoteInfoTask2.DownloadListener listener = new RemoteInfoTask2.DownloadListener() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                showTrackInfo(track, stats);
                            }

                            // A missing page or one that is no status page is not asked for again.
                            @Override
                            public void onError(String html, int code) {
                                if (code == RemoteInfoTask2.NO_PAGE || code == RemoteInfoTask2.NOT_STATS)
                                    lastBadHtml = html;
                            }
                        };
                        RemoteInfoTask2 streamTask = new RemoteInfoTask2(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, ListenerStats.empty());
                    return;
                }

                this.pendingTrack = track;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // The file's tags go on its item, where setTrackInfo reads them.
                        track.artist = info != null ? info.artist : "";
                        track.album = info != null ? info.album : "";
                        track.year = info != null ? info.year : "";
                        showTrackInfo(track, ListenerStats.empty());
                    }
                };
                // Asset tracks are read from the APK's assets. For example, folder "music" with
                // URI "a.mp3" opens "music/a.mp3", and a null or empty folder opens "a.mp3". A
                // file that cannot be opened still shows the dialog, with empty stats.
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = track.uri;
                        String trackFolder = playlist != null ? playlist.folder : null;
                        String fullTrackPath = trackFolder != null && !"".equals(trackFolder)
                                ? trackFolder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullTrackPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(track, ListenerStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask fileTask = new RemoteInfoTask(listener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{track.uri});
                return;
            }
            // No pending track means there is nothing to fetch, so the progress dialog is removed
            // by a post instead of staying open.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int ringtoneChoice = RingtoneManager.TYPE_RINGTONE;
        boolean handled = false;
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                ringtoneChoice = RingtoneManager.TYPE_RINGTONE;
                handled = true;
                break;
            case REQUEST_CODE_NOTIFICATION:
                ringtoneChoice = RingtoneManager.TYPE_NOTIFICATION;
                handled = true;
                break;
            case REQUEST_CODE_ALARM:
                ringtoneChoice = RingtoneManager.TYPE_ALARM;
                handled = true;
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        if (handled) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingTrackIndex, ringtoneChoice);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio53017_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle save) {
        super.onSaveInstanceState(save);

        if (pendingTrack != null)
            save.putParcelable("GettingTrackInfo", pendingTrack);
        save.putString("LastBad7Html", lastBadHtml);
        save.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                save.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        save.putString("TrackInfoTitle", trackInfoTitle);
        save.putString("TrackInfoAlbum", trackInfoAlbum);
        save.putString("TrackInfoArtist", trackInfoArtist);
        save.putString("TrackInfoYear", trackInfoYear);
        save.putString("TrackInfoShoutcast", trackInfoShoutcast);
        save.putString("TrackInfoDescription", trackInfoDescription);
        save.putBoolean("StartProgressWhenActionReady", refreshing);
        save.putBoolean("NeedRefreshAction", refreshNeeded);
        save.putBoolean("PlaylistIsExpandable", playlistExpandable);
        save.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("velvomex.dubstep.music.ru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.Radio53017.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53017.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53017.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio53017_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindingRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        stopBlinking();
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primary_color, int secondary_color) {
        if (primary_color != -1) {
            this.toolbarColor = primary_color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(secondary_color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Applies the manager's results. For LOADED and EXPANDED, whether the service should follow is
     * decided before the playlist field is replaced, by comparing the service's playlist with the
     * old one. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceFollowsPlaylist = false;
            if ("velvomex.dubstep.music.ru.Radio53017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    serviceFollowsPlaylist = true;

                RepeatMode repeat_mode = getRepeatMode();
                // Could have been changed from options menu
                ShuffleMode mode = getPlaylistMode();
                // The loaded playlist gets repeat OFF and the saved shuffle mode, is aligned with
                // the service, is shown, and is saved again.
                Playlist p = Radio53017_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = mode;
                    syncWithServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();

                    if (serviceFollowsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Start blinking for Paused state
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }
            if ("velvomex.dubstep.music.ru.Radio53017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
                return;
            }
            // No save here, because refreshPlaylist asked the manager to save after expanding. The
            // refresh animation stops even when no playlist came back.
            if ("velvomex.dubstep.music.ru.Radio53017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    serviceFollowsPlaylist = true;

                RepeatMode repeat_mode = getRepeatMode();
                ShuffleMode mode = getPlaylistMode();
                Playlist p = Radio53017_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = mode;
                    syncWithServicePlaylist(playlist);
                    updateAdapter();

                    if (serviceFollowsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"velvomex.dubstep.music.ru.Radio53017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "velvomex.dubstep.music.ru.Radio53017.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is converted with valueOf, which throws on an unknown name. Only
                // ERROR_EXPANDING changes the UI, by stopping the refresh animation.
                String statusType = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");
                if (statusType != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusType);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for audio playback service messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays another playlist, so another screen's
            // playback never changes this screen.
            if (!isCurrentPlaylistActive())
                return;

            if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action)) {
                String state_name = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
                intent.getIntExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and zero progress, and Playing restarts the
                // progress updates. Stopped resets the progress and clears the title unless it
                // shows the no_track text. Paused starts the time blink. Every state change
                // redraws the rows.
                switch (PlaybackState.valueOf(state_name)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // If statusText contains error message, don't blank it out
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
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

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is in milliseconds, shared by the bar's progress and the time
                // text.
                if (seekBar != null) {
                    int seek_msecs = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek_msecs);
                    setCurrentTimeText(TimeFormatter.format(seek_msecs));
                    return;
                }
                int seek_msecs = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(seek_msecs));
                return;
            }
            if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Text that arrives while stopped is
                // blanked unless the title currently shows no_track.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // The no-audio text should just be blank
                    text = "";
                }
                setTrackTitle(text);
                return;
            }
            if (!"velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(action)
                    && "velvomex.dubstep.music.ru.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; TRACK_CHANGED needs no handling here.
                String errorMessage =
                        intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
}
