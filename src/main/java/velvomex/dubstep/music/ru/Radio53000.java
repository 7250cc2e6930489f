/*
 * Activity that lists audio tracks, live streams among them, and drives their playback through a
 * bound AudioService. The playlist is either built at once from resource arrays or obtained
 * through the Radio53000_PlaylistManager service, which loads, expands and saves a JSON file;
 * PlaylistManagerReceiver applies the local broadcasts that report the results. Buttons and row
 * menus send intents to AudioService. Its state broadcasts come back through AudioServiceReceiver,
 * which updates the title, time, buttons and blink timer only while the service's playlist
 * isSameAs this one. Row menus also set ringtones, share track text, manage the audio cache and
 * fetch track info through progress dialog 3 and info dialog 2; ringtones need a write-settings
 * step and then a storage-permission step, linked by pendingRequestCode and pendingIndex. onStart
 * binds and registers receivers, onStop saves, unbinds and unregisters, and the instance state
 * bundle carries dialog contents across recreation.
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

import velvomex.dubstep.music.ru.AudioService.PlaybackState;
import velvomex.dubstep.music.ru.CacheItem.CacheState;
import velvomex.dubstep.music.ru.Playlist.AdvanceMode;
import velvomex.dubstep.music.ru.Playlist.RepeatMode;
import velvomex.dubstep.music.ru.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio53000 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static ParentHelper sharedActivityHelper = new ParentHelper();
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Background task that reconciles cache records with files and playback state; onStop cancels
     * it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * When true and no explicit track was requested, playback starts at index 0 once both the
     * service and the playlist are available. onCreate resets it to false, and onServiceConnected
     * and updatePlaylistView clear it after their first check.
     */
    private boolean autoPlayPending;
    private boolean retainedConfig;
    /**
     * Records that the refresh animation should run although the refresh menu item did not exist
     * yet; onCreateOptionsMenu starts the animation once the item is found. It is saved in the
     * instance state, so a recreated activity resumes the animation.
     */
    private boolean startProgress;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. Set true when the
     * playlist is expandable, and carried across recreation in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays describe an expandable playlist. It selects the
     * manager-service path in onCreate, makes onStop save the playlist and makes onRestart reload
     * or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Item whose track info is being fetched while progress dialog 3 is up. It is saved under
     * "GettingTrackInfo", so after recreation onPrepareDialog for dialog 3 can start the fetch
     * again for the same item.
     */
    AudioItem pendingItem;
    /**
     * Fetch in flight for the track info dialog, or null. The task listeners check this field
     * before acting, so a result that arrives after the progress dialog was cancelled (which nulls
     * the field) is dropped.
     */
    TrackInfoTask infoTask;
    /**
     * Holds the uri of the last live stream whose listener stats came back empty. isNewBadHtml
     * compares against it, so that stream is shown with empty stats at once instead of being
     * queried again. Survives recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while info dialog 2 should show its content; cleared by the dialog's OK button or by
     * cancelling it, and saved in the bundle.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private MenuItem refreshItem;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the live view, onPrepareDialog reapplies it, and it is reset to 0 whenever new info is
     * loaded.
     */
    int trackInfoScrollY;
    /**
     * Strings shown by dialog 2. A null or empty one hides its heading, divider and text in
     * onPrepareDialog, and all of them are saved and restored through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Playlist shown in the list. After the service connects and reports the same list, this field
     * may hold the very object the service plays, so index and state changes are shared between
     * them.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and compared with the
     * no_track string by the audio receiver to decide whether a stopped player blanks the title.
     */
    private String statusText;
    /**
     * -1 marks the colour as unset, and onCreate replaces it with ColorNames.defaultColor. Share
     * actions turn it into a colour name for the text used when no track text exists.
     */
    int accentColor = -1;
    /**
     * 1, 2 or 3 for a pending ringtone, notification or alarm request, or -1 for none. The same
     * numbers serve as permission request codes and as context-menu group ids.
     */
    private int pendingRequestCode = -1;
    /**
     * List index that goes with pendingRequestCode. Both are always set together and reset to -1
     * together.
     */
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of the one already shown instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private int swatchColor;
    /**
     * Tint for the control icons and texts; applyToolbarTheme overwrites this colour and the next
     * one at the end of onCreate and again when a toolbar swatch arrives.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarColorAlt = 0xDFFFFFFF;
    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
     * reports in. Checking both keeps onStart from binding twice while a bind is outstanding, and
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * These flags decide which context menu entries populateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * cacheBound follows cacheConnection. Cache actions test audioCacheService for null instead:
     * when it is set they call the service directly, otherwise they send intents to
     * AudioCacheService.
     */
    private boolean cacheBound;
    private CacheBinding cacheBinding;
    private AudioCacheService audioCacheService;
    /**
     * Visibility that the next blink tick applies to the time text; each tick applies it and then
     * flips it.
     */
    private boolean timeVisible = false;
    private TextView timeCurrentView;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks change
     * dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private TextView trackTitleView;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 for none. It is read only on a fresh
     * launch and reset to -1 the first time it is checked with both playlist and service
     * available, so it starts at most one playback.
     */
    private int autoPlayTrack = -1;
    /**
     * Looked up lazily in the Stopped branch of the audio receiver and cleared in onStop; the
     * other code handles null by updating only the time text.
     */
    private SeekBar seekBar;
    /**
     * Bind callbacks for AudioService; onStart and playTrack bind with this connection and onStop
     * unbinds it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Reconciles the two playlists once the service is up. A service list that isSameAs ours
        // replaces our object, an empty or missing one is replaced by ours, and a different one is
        // left alone. Any pending autoplay request runs after that.
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            // The binder carries a reference to the service; the code below checks audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            Radio53000.this.updatePlaybackUi();
            // A paused player on this playlist restarts the blinking time display, as the Paused
            // branch of the audio receiver does.
            if (Radio53000.this.audioService != null && Radio53000.this.isPlayingThisPlaylist()
                    && Radio53000.this.audioService.getState() == PlaybackState.Paused) {
                if (Radio53000.this.blinkTimer != null) {
                    Radio53000.this.blinkTimer.start();
                }
            }
            if (playlist != null && Radio53000.this.audioService != null) {
                Playlist servicePlaylist = Radio53000.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps the current index and playback state
                    // the service holds, and the adapter is pointed at the same object so the rows
                    // reflect it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        Radio53000.this.audioService.playerType = 3;
                        Radio53000.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio53000.this.audioService.setPlaylist(playlist);
                    Radio53000.this.audioService.playerType = 3;
                    Radio53000.this.audioService.setAutoPlay(false);
                }
                // autoPlayTrack takes priority over autoPlayPending. Both are cleared here, so a
                // later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    Radio53000.this.autoPlayPending = false;
                } else if (Radio53000.this.autoPlayPending) {
                    playTrack(0);
                    Radio53000.this.autoPlayPending = false;
                }
            }
        }

        public final void onServiceDisconnected(ComponentName cn) {
            serviceBound = false;
        }
    };
    /**
     * Cache service callbacks. The shared cache file is made current before mergeAndDeleteCache is
     * called with this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio53000_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName cn) {
            cacheBound = false;
            // cacheBinding is dropped together with the connection.
            cacheBinding = null;
        }
    };
    /**
     * Alternates the time text between visible and invisible on each tick to mark a paused player.
     * Each place that stops the timer also sets the view visible again, so stopping cannot leave
     * the time hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Refreshes the position from the service and reposts itself every 1000 ms while the service
     * is playing; once playback pauses or stops it no longer reschedules. A position of -1 shows
     * "0:00", while the seek bar still receives -1.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setTimeText(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(curPos);
                        setTimeText("0:00");
                    }
                    // The repost goes to the seek bar's queue when the bar exists and to the time
                    // view's queue otherwise; view posts run on the main thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        setTimeText(TimeFormatter.format(curPos));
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
     * Builds the share text for one item. Example: title "Song", artist "A", no album and year
     * "2001" give "Song (A, 2001)", and a downloadable item gets its uri appended after a space.
     * Without a title the uri alone is used, and a null item, or one with neither title nor uri,
     * yields "".
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; the first part present opens the list and the others follow after
                // commas.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isDownloadable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A non-empty text goes through the listening_to format; an empty one is returned as "".
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }
    /**
     * Step after the write-settings check. With storage permission granted, it maps the request
     * code to a RingtoneManager type (1 ringtone, 2 notification, 3 alarm) and starts the work at
     * once. Otherwise it asks for the permission, and onRequestPermissionsResult finishes the job
     * with the saved pendingIndex.
     */
    private void handleRingtoneRequest(int permissionRequestCode, final int index) {
        this.pendingRequestCode = permissionRequestCode;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the user sees it first. OK requests the
            // permission with the stored code, while Cancel or dismissing the dialog drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio53000.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio53000.this.pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            case Dialog.BUTTON_NEUTRAL:
                            default:
                                Radio53000.this.pendingRequestCode = -1;
                                Radio53000.this.pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Radio53000.this.pendingRequestCode = -1;
                        Radio53000.this.pendingIndex = -1;
                    }
                });
            } else {
                // Direct request; the answer arrives in onRequestPermissionsResult under this same
                // code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            // A code outside 1 to 3 leaves type at 0 and nothing is started, but the pending pair
            // is still cleared below.
            int type = 0;
            switch (permissionRequestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    break;
            }
            if (type != 0) {
                this.startSetRingtone(index, type);
            }
            this.pendingRequestCode = -1;
            this.pendingIndex = -1;
        }
    }
    /**
     * Asks the playlist manager service to read the saved JSON playlist if it is no older than the
     * given age in milliseconds. The outcome comes back as a PLAYLIST_LOADED broadcast, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long duration) {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53000.PlaylistManager.action.LOAD", null, this, Radio53000_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53000_playlist.json");
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
        startService(intent);
    }
    /**
     * Completion path for the live-stream stats fetch. It clears the task and the pending item
     * first, so a later cancel of the progress dialog does nothing, then swaps progress dialog 3
     * for info dialog 2 on the main thread. Example: stats with song title "X" give item.title,
     * two line separators, then "X".
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Radio53000.this.removeDialog(3);
                    String shoutcast = "";
                    // Stats are compared with ListenerStats.empty() using ==, not equals; null or
                    // that result skips the status block and keeps the item's own title.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online; the
                        // current and unique listeners, peak, maximum and bitrate lines follow,
                        // each after a line separator.
                        shoutcast = Radio53000.this.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = shoutcast + lineSeparator + (Radio53000.this.getString(R.string.metadata_current_listeners, new Object[] { stats.currentListeners, stats.uniqueListeners }));
                        shoutcast = shoutcast + lineSeparator + (Radio53000.this.getString(R.string.metadata_peak_listeners, new Object[] { stats.peakListeners }));
                        shoutcast = shoutcast + lineSeparator + (Radio53000.this.getString(R.string.metadata_max_listeners, new Object[] { stats.maxListeners }));
                        shoutcast = shoutcast + lineSeparator + (Radio53000.this.getString(R.string.metadata_bitrate, new Object[] { stats.bitrate }));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are set to "" so dialog 2 hides their rows for a
                    // stream.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object, then stores its name under "PLAYLIST_MODE", where getPlaylistMode and
     * later playlist builds read it. The toast appears only for a non-empty message, so menu
     * callers pass null to stay silent.
     */
    private void setPlaylistMode(ShuffleMode mode, String message) {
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
        SharedPreferences preferences = this.getPlaybackPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Same pattern for repeat: the service gets the mode through setRepeatMode, the local playlist
     * directly, and the name is stored under "REPEAT_MODE". The playlist receiver sets a freshly
     * loaded or expanded playlist back to OFF without reading this stored value.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences preferences = this.getPlaybackPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * One listener handles both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside taps, which reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * The pause button shows only when the service is playing and its playlist isSameAs ours; in
     * every other case the play button shows. The buttons are looked up lazily and skipped if
     * absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * True for a non-null uri that differs from the last one whose stats were empty. Example: with
     * lastBadHtml null, any non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }
    /**
     * Brings the given playlist in line with the one the service is playing, keeping the service's
     * current track and state.
     */
    private void syncWithServicePlaylist(Playlist loaded) {
        // Nothing happens without a service or a loaded list.
        if (this.audioService != null && loaded != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                // When the service already plays the object held in the playlist field, only the
                // state is copied below and the loaded list keeps its own index.
                if (!current.equals(this.playlist)) {
                    // A different list in the service is left untouched: the method returns before
                    // setPlaylist, so the service keeps what it has.
                    if (!current.isSameAs(loaded)) {
                        return;
                    }
                    // The service's index is trusted only if its item matches what the service
                    // reports as current. Otherwise the current item is searched in the loaded
                    // list, first as an item and then by uri, and no current item gives -1.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: if the current item sits at position 4 of the loaded list, index 4
                    // is set; -1 or any other invalid index leaves the loaded list's own index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list inherits the service's current playback state.
                loaded.playerState = this.audioService.getState();
            }
            // Also reached when the service had no playlist; the service then holds the loaded
            // object itself.
            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }
    /**
     * Asks first, then opens the system write-settings screen for this package with request code
     * 50. onActivityResult resumes the saved request when the permission is then present; Cancel
     * or dismissal clears it.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int index) {
        this.pendingRequestCode = permissionRequestCode;
        this.pendingIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
                        Radio53000.this.startActivityForResult(settingsIntent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    case Dialog.BUTTON_NEUTRAL:
                    default:
                        Radio53000.this.pendingRequestCode = -1;
                        Radio53000.this.pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Radio53000.this.pendingRequestCode = -1;
                Radio53000.this.pendingIndex = -1;
            }
        });
    }
    /**
     * Does nothing for null or empty text. The Toast is created once with empty text and reused
     * afterwards.
     */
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
     * The time view is looked up once and cached; unlike the title view, onStop does not clear it.
     */
    private void setTimeText(String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }
    /**
     * Chooses the control colour and applies it. 0xFFFFFFFF asks for the text colour of the
     * toolbar_theme attribute, and the colour stays as it was when no such theme resolves; any
     * other value is used as given. The play, pause and stop icons get the colour through an
     * SRC_IN filter, which recolours the icon shape, and the title and time get it as text colour.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == 0xFFFFFFFF) {
            int toolbarThemeId = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.toolbarColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, toolbarThemeId));
            }
        } else {
            this.toolbarColor = textColor;
        }
        // toolbarColorAlt starts equal to the chosen colour and becomes the theme's tint of it
        // when a toolbar theme resolves.
        this.toolbarColorAlt = this.toolbarColor;
        int toolbarThemeId = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.toolbarColorAlt = ThemeAttrs.getTintColor(ThemeAttrs.resolveTheme(this, toolbarThemeId), this.toolbarColor);
        }
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }
        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Refuses with a toast when external storage is not mounted, when the item is a live stream,
     * or when a ringtone (type 1) is requested while hasPhone() is false. That is the case
     * only when the telephony manager reports PHONE_TYPE_NONE. Otherwise SetRingtoneService does
     * the work and reports back through SetRingtoneReceiver.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        // External storage must be mounted; otherwise the toast names the requested sound type
        // through ringtoneTypeLabel.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams are refused for all three sound types.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the type go to SetRingtoneService as
                        // extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Also records the text in statusText, which is saved across recreation and read by the audio
     * receiver.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Starts the track at the given index through the service. The item is looked up through the
     * adapter, so nothing plays until the adapter exists and returns an item, nor while no service
     * is connected; autoplay therefore waits for onServiceConnected or updatePlaylistView.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            // The index is set on the local playlist first, even when no playback follows.
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        // The service receives our playlist, with autoplay off, before the play intent that
        // carries the index.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updatePlaybackUi, which sets the title only
            // when that field is null, show the new now-playing text.
            this.trackTitleView = null;
            // When the connection is gone, the same play intent is used to bind again, and
            // onServiceConnected reconciles the playlists once it reconnects.
            if (this.serviceBound) {
                this.updatePlaybackUi();
            } else {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            }
        }
    }
    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException;
     * the callers here pass only the three types mapped from request codes 1 to 3.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int labelRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelRes = R.string.alarm_sound;
                break;
            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelRes);
    }
    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String buildEventKey() {
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Rebuilds the playlist through the manager service. A descriptor with name, shuffle mode from
     * preferences, repeat OFF and owner class becomes the manager's current playlist, and the
     * intent carries the resource array ids for the tracks. The result arrives as
     * PLAYLIST_EXPANDED, which stops the refresh animation started here; an ERROR_EXPANDING status
     * stops it too.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53000.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio53000_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Radio53000/radio_playlist_327778_271569_53000";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = this.getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClass = this.getClass().getName();
        Radio53000_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53000_track_files);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53000_track_titles);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53000_track_descriptions);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53000_track_types);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53000_playlist.json");
        // The same JSON file name that loadPlaylist and savePlaylist use is passed, with
        // SAVE_AFTER_EXPANDING set to true.
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    /**
     * Shows the current playlist and runs any pending autoplay. The adapter is created once with
     * this activity as click and context-menu listener, and later calls only swap its playlist.
     * The list then scrolls to the position saved as "listIndex" by savePlaybackPosition, or 0 if
     * none was saved.
     */
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio53000));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay requests are consumed here even when they do not start playback.
        if (this.playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different list.
                // Example: paused on this same list, the paused track is kept and the request is
                // dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }
    /**
     * Named preferences file for the playback modes, separate from the per-activity file returned
     * by getPreferences, which holds list position and player state.
     */
    private SharedPreferences getPlaybackPreferences() {
        return this.getSharedPreferences("velvomex.dubstep.music.ru.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Resolves the shuffle mode: the stored "PLAYLIST_MODE" name first, then the local playlist,
     * then the service, and SEQUENTIAL as the last fallback. valueOf accepts the stored name only
     * when it matches a ShuffleMode constant, as setPlaylistMode writes it.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode mode = null;
        SharedPreferences preferences = this.getPlaybackPreferences();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                mode = ShuffleMode.valueOf(modeName);
            }
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    /**
     * Stores the first fully visible row as "listIndex" (0 when no row is fully visible), plus the
     * playlist's state name and current index. Nothing is written before the layout manager
     * exists.
     */
    private void savePlaybackPosition() {
        int firstVisible = 0;
        if (layoutManager != null) {
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when the service is connected and its playlist isSameAs ours; many UI updates and
     * receiver actions depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && Radio53000.this.playlist != null && Radio53000.this.playlist.isSameAs(audioService.getPlaylist());
    }
    /**
     * Before API 23 no runtime grant is needed to write system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE makes this false.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Expands the refresh item's action view when the menu exists; before that it sets
     * startProgress, so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean startLater = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            startLater = false;
        }
        this.startProgress = startLater;
    }
    /**
     * Collapses the refresh action view if present and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgress = false;
    }
    /**
     * Refreshes the title, time text and buttons from the service, and does nothing unless the
     * service plays this playlist. With a track, the position is shown and, while playing,
     * progressUpdater is scheduled after 1000 ms; without one the time resets to "0:00".
     */
    private void updatePlaybackUi() {
        if (this.audioService == null || !this.isPlayingThisPlaylist()) {
            return;
        }
        if (this.audioService.hasTrack()) {
            // The title is read only when the cached view is null, which holds before the first
            // lookup and after playTrack or onStop has reset it.
            if (this.trackTitleView == null) {
                setTrackTitle(this.audioService.getNowPlayingText());
            }
            int curPos = this.audioService.getPosition();
            if (curPos != -1) {
                this.setTimeText(TimeFormatter.format(curPos));
            } else {
                this.setTimeText("0:00");
            }
            if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
            }
        } else {
            this.setTimeText("0:00");
        }
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }
    /**
     * The playlist to save is handed to the manager through its static current-playlist slot
     * before the SAVE intent goes out, and the intent itself names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53000.PlaylistManager.action.SAVE", null, this, Radio53000_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53000_playlist.json");
        Radio53000_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }
    /**
     * Negative positions are ignored; any other position starts playback of that row.
     */
    public final void onTrackClicked(int i) {
        if (i >= 0) {
            this.playTrack(i);
            buildEventKey();
            this.getActivityTitleForAnalytics();
        }
    }
    /**
     * Each option's group id selects its case in onContextItemSelected, and its item id carries
     * the list index. The track info entry (group 6) is offered only for a non-null item. The
     * ringtone entry requires the same hasPhone() condition that startSetRingtone checks.
     */
    public final void populateContextMenu(ContextMenu menu, int index) {
        // Nothing is added for a missing playlist or an invalid index.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio53000_activity_title);
    }
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    protected boolean isDetailActivity() {
        return false;
    }
    protected boolean isParentReachable() {
        return sharedActivityHelper.isReachable(this, "material");
    }
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Request code 50 comes back from the write-settings screen. If the permission now exists and
     * a request is pending, handleRingtoneRequest continues with the storage-permission step;
     * otherwise the pending request is dropped. Every result, code 50 included, is also passed to
     * super.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingIndex != -1) {
                    this.handleRingtoneRequest(this.pendingRequestCode, this.pendingIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Handles the control buttons and the shuffle and repeat indicators by view id.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Prev and next go to the service only when it plays this playlist. Otherwise they
            // move the local current index and redraw the rows, and with no playlist a toast
            // reports it.
            if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.play) {
                // Play hands our playlist to the service and asks for our current index, or 0 with
                // no playlist; without a connected service the press does nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    buildEventKey();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode resolved
                // by getPlaylistMode.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // repeat mode counts as OFF, so the first press selects ONE_TRACK.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : RepeatMode.OFF) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    /**
     * Dispatches by group id, with the item id as the row index. Groups 1 to 3 go through the
     * permission steps, 4 shares, 6 fetches track info, and 11 to 19 drive playback and the audio
     * cache; unknown groups and an item id of -1 go to super.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        AudioItem item;
        switch (groupId) {
            // The write-settings permission is checked first; the storage permission is checked
            // afterwards inside handleRingtoneRequest.
            case 1:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.handleRingtoneRequest(1, position);
                    } else {
                        this.requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.handleRingtoneRequest(2, position);
                    } else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.handleRingtoneRequest(3, position);
                    } else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        item = this.playlist.getItem(position);
                        if (item != null) {
                            String listeningText = this.buildListeningText(item);
                            String shareText = "";
                            // With no title and no uri, the share text falls back to the
                            // listening_to format filled with the accent colour's name.
                            if (listeningText.length() == 0) {
                                shareText = Radio53000.this.getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                            } else {
                                shareText = listeningText;
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog starts
            // the actual fetch.
            case 6:
                if (this.playlist != null) {
                    item = this.playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            default:
                switch (groupId) {
                    case 11:
                        if (this.playlist != null) {
                            item = this.playlist.getItem(position);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from
                                // RequestCodes.next(). PendingIntents whose intents differ only in
                                // extras are otherwise matched as one, and with flags 0 the
                                // existing one keeps its old extras, such as an earlier track
                                // index.
                                int requestCode = RequestCodes.next();
                                Playlist pl = this.playlist;
                                String itemTitle = item.title;
                                // Play command handed to the cache service as a PendingIntent,
                                // carrying the row index, player type 3, the playlist id, the
                                // manager's action prefix, an optional title and a second
                                // PendingIntent that reloads the saved playlist file.
                                Intent i = new Intent("velvomex.dubstep.music.ru.audio.action.PLAY", null, this, AudioService.class);
                                i.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", position);
                                i.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                                if (pl != null) {
                                    i.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID", pl.id);
                                }
                                i.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX", Radio53000_PlaylistManager.getActionPrefix());
                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    i.putExtra("velvomex.dubstep.music.ru.extra.TITLE", itemTitle);
                                }
                                Intent loadIntent = Radio53000_PlaylistManager.createLoadIntent(this, "Radio53000_playlist.json");
                                i.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pi = PendingIntent.getService(this, requestCode, i, 0);
                                if (pi != null) {
                                    // A connected cache service gets the request directly;
                                    // otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                                    // PendingIntent starts AudioCacheService.
                                    if (this.audioCacheService != null) {
                                        audioCacheService.downloadFile(item.uri, false, true, pi);
                                    } else {
                                        i = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", item.uri);
                                        i.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", true);
                                        i.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT", pi);
                                        this.startService(i);
                                    }
                                    buildEventKey();
                                    this.getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Download without playing: the same two routes, with AUTOPLAY false.
                    case 12:
                        if (this.playlist != null) {
                            item = this.playlist.getItem(position);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    audioCacheService.download(item.uri);
                                } else {
                                    Intent i = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", item.uri);
                                    i.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false);
                                    startService(i);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the connected cache service; without it the selection does
                    // nothing.
                    case 13:
                        if (this.playlist != null && this.audioCacheService != null) {
                            item = this.playlist.getItem(position);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                        break;
                    // Both groups simply play the row.
                    case 14:
                    case 15:
                        this.playTrack(position);
                        buildEventKey();
                        this.getActivityTitleForAnalytics();
                        break;
                    // Pause and stop act only when the row is the current index of the playlist
                    // the service plays; player type 3 and autoplay off are set before the
                    // command.
                    case 16:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                        break;
                    // Stops playback if the row is the service's current track, and resets the
                    // row's download progress to 0 when the cache service is connected; the rows
                    // redraw when either of these happened.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.stopPlayback();
                                if (this.audioCacheService != null) {
                                    audioCacheService.setDownloadProgress(this.playlist.getItem(position).uri, 0);
                                }
                                changed = true;
                            } else if (this.audioCacheService != null) {
                                audioCacheService.setDownloadProgress(this.playlist.getItem(position).uri, 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached file directly or, without a connected cache service,
                    // through a DELETE intent.
                    case 19:
                        if (this.playlist != null) {
                            item = this.playlist.getItem(position);
                            if (item != null) {
                                if (this.audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(item.uri);
                                } else {
                                    Intent i = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", item.uri);
                                    startService(i);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
        }
        return true;
    }
    /**
     * Sets up the controls and list, restores saved state, then obtains the playlist. If the
     * manager is idle, an expandable playlist is loaded from its saved file and any other is built
     * at once from the resource arrays. If the manager is busy loading or expanding, the playlist
     * arrives later through the receiver registered in onStart.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio53000_activity_title);
        // The controls layout is inflated into the stub, and the stub is hidden when inflation
        // returns no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ColorNames.defaultColor(this);
        }
        boolean trackInfoOpen = false;
        // Restores what onSaveInstanceState wrote; the key strings on both sides must match
        // exactly.
        if (bundle != null) {
            trackInfoOpen = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoOpen;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // A saved pending item means a track info fetch was running, which counts as the info
            // dialog being open when the load age is chosen below.
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoOpen = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(statusText);
            }
            this.startProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        // The launch extra is read only on first creation, so recreating after rotation does not
        // trigger autoplay again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Radio53000_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio53000_track_types, R.array.Radio53000_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 0 while track info is shown or being fetched, and 86400000 ms
                // (24 hours) otherwise.
                this.loadPlaylist(this.showingTrackInfo || trackInfoOpen ? 0 : 86400000L);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Radio53000/radio_playlist_327778_271569_53000";
                pe = pe.fromResources(this, R.array.Radio53000_track_files, R.array.Radio53000_track_titles, R.array.Radio53000_track_descriptions, R.array.Radio53000_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = this.getPlaylistMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.ownerClass = this.getClass().getName();
                this.playlist = pe.build();
                this.updatePlaylistView();
            }
        } else {
            // Manager busy: on a fresh start the expandability flags are recomputed; after
            // recreation they come from the bundle.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio53000_track_types, R.array.Radio53000_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already under way shows the refresh animation, deferred until the menu
            // exists.
            if (Radio53000_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // The value 0xFFFFFFFF makes applyToolbarTheme take the colour from the toolbar theme.
        this.applyToolbarTheme(0xFFFFFFFF);
    }
    /**
     * Creates the managed dialogs: 2 is the track info dialog built on a freshly inflated view
     * kept in trackInfoView, 3 is the indeterminate progress dialog shown while info is fetched.
     * Other ids go to super.
     */
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and clears the task and item,
                // so the listeners ignore any late result; removeDialog discards the dialog so it
                // is created anew next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface di) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Radio53000.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        return dialog != null ? dialog : super.onCreateDialog(dialogId);
    }
    /**
     * Inflates the options menu. The share item is forced into the toolbar with its icon, or
     * removed; the refresh item is kept only when needRefreshAction is set, and any animation
     * requested earlier starts here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgress) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels a running info fetch and drops the service reference; unbinding has already happened
     * in onStop.
     */
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    /**
     * Handles the options menu. Items that leave handled false fall through to super, whose answer
     * is returned.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Refresh saves the list position first, so updatePlaylistView can scroll back to it
            // once the expanded list arrives.
            case R.id.refresh:
                this.savePlaybackPosition();
                this.expandPlaylist();
                buildEventKey();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            // Share text, in order of preference: the service's now-playing text (ignoring the
            // no_track placeholder) plus the uri of a downloadable current item; else the local
            // current item through buildListeningText; else the accent colour name. Example:
            // now-playing "Song" and a downloadable uri "u" give the listening_to text for "Song",
            // a space, then "u".
            case R.id.share:
                String listeningText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        listeningText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.isDownloadable()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += item.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningText = this.buildListeningText(this.playlist.getCurrentItem());
                }

                String shareText = "";
                if (listeningText.length() == 0) {
                    shareText = Radio53000.this.getString(R.string.listening_to, ColorNames.getName(this, this.accentColor));
                } else {
                    shareText = listeningText;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                this.startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }
    /**
     * The list position and player state are saved each time the activity leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        this.savePlaybackPosition();
        this.retainedConfig = false;
    }
    /**
     * Dialog 3 starts the info fetch for pendingItem; dialog 2 fills the info view from the
     * trackInfo fields. A null pendingItem makes dialog 3 remove itself.
     */
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId != 2) {
            if (dialogId == 3) {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri last produced empty stats is not queried again;
                        // the dialog gets empty stats directly.
                        if (isNewBadHtml(item.uri)) {
                            this.pendingItem = item;
                            RemoteInfoTask2.DownloadListener statsListener = new RemoteInfoTask2.DownloadListener() {
                                public final void onError(String html, int code) {
                                    // the empty stats that follow mark this uri
                                }

                                public final void onStatsLoaded(ListenerStats stats) {
                                    if (infoTask != null) {
                                        // Empty or null stats record the uri in lastBadHtml, so
                                        // the next request for it skips the network.
                                        if (stats == null || stats == ListenerStats.empty()) {
                                            lastBadHtml = item.uri;
                                        }
                                        showTrackInfo(item, stats);
                                    }
                                }
                            };
                            // The task is stored in infoTask before execute, because the listener
                            // checks that field before delivering.
                            RemoteInfoTask2 task = new RemoteInfoTask2(statsListener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        TrackInfoListener infoListener = new TrackInfoListener() {
                            public final void onTrackInfo(final TrackInfo info) {
                                // A null infoTask means the request was cancelled, so the result
                                // is dropped; otherwise the task state is cleared and the dialogs
                                // are swapped on the main thread.
                                if (infoTask != null) {
                                    infoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public final void run() {
                                                removeDialog(3);
                                                // The fetched title wins when non-empty, else the
                                                // item's own title. Artist, album and year come from
                                                // the fetched info and may be null, which dialog 2
                                                // treats like empty.
                                                if (info != null && info.title != null && info.title.length() > 0) {
                                                    trackInfoTitle = info.title;
                                                } else {
                                                    trackInfoTitle = item.title;
                                                }
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                if (info != null) {
                                                    trackInfoArtist = info.artist;
                                                    trackInfoAlbum = info.album;
                                                    trackInfoYear = info.year;
                                                }
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        // Assets are read through a file descriptor, with the playlist folder as
                        // prefix when one is set. Example: folder "music" and uri "a.mp3" open
                        // "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoListener);
                            this.infoTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;
                                AssetFileDescriptor afd = this.getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.infoTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is handed to RemoteInfoTask by uri.
                            RemoteInfoTask task = new RemoteInfoTask(infoListener);
                            this.infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        public final void run() {
                            Radio53000.this.removeDialog(3);
                        }
                    });
                }
            }
        } else {
            // Rows are filled only while showingTrackInfo is set and the view exists. Each
            // optional section shows with its heading and divider when its string is non-empty and
            // is hidden completely otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = "";
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descView != null) {
                        descView.setText(this.trackInfoDescription);
                        descView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restoring the scroll offset is posted, so it runs after the new text
                            // has been laid out.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descView != null) {
                        descView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Codes 1 to 3 come from handleRingtoneRequest; a granted first result maps to the matching
     * RingtoneManager type and uses the saved pendingIndex. Denial, an empty result array or any
     * other code starts nothing, and the pending pair is cleared in every case.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int type = 0;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        if (type != 0) {
            this.startSetRingtone(this.pendingIndex, type);
        }
        this.pendingRequestCode = -1;
        this.pendingIndex = -1;
    }
    /**
     * For an expandable playlist, the manager's status decides what happens on return from the
     * background: EXPANDED triggers a new expansion, SAVED a load with a 24-hour maximum age, and
     * any other status nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio53000_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    protected void onResume() {
        super.onResume();
    }
    /**
     * Marks that a configuration change is retaining this instance's data; onPause resets the
     * flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Writes the state that onCreate reads back. The info dialog's scroll offset is taken from the
     * live view only while the dialog is showing; otherwise the key is absent and onCreate falls
     * back to 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    /**
     * Binds to AudioService unless already bound or binding, and registers the three local
     * receivers. Each receiver field is null only before the first start or after onStop, so
     * repeated starts do not register twice. The final updatePlaybackUi does nothing until the
     * service has connected.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("velvomex.dubstep.music.ru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.Radio53000.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53000.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53000.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        this.updatePlaybackUi();
    }
    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, stops blinking with the time left visible and
     * unregisters the receivers. The cached title view and seek bar are dropped so they are looked
     * up again, and the refresh animation stops.
     */
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio53000_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding is skipped when no bind was made. Both flags are reset so the next onStart
        // binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        this.blinkTimer.stop();
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    /**
     * 0xFFFFFFFF means no swatch colour: the controls background stays as it is, while the text
     * colour is still applied.
     */
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        if (swatchColor != 0xFFFFFFFF) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyToolbarTheme(bodyTextColor);
    }
    protected void onUserLeaveHint() {
    }
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    /**
     * Receives playlist manager results. LOADED and EXPANDED both adopt the manager's current
     * playlist, reset its repeat mode to OFF, apply the saved shuffle mode, sync with the service
     * and refresh the list. LOADED also saves the list and refreshes the playback UI, while
     * EXPANDED stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("velvomex.dubstep.music.ru.Radio53000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service with
                // the old list; a connected service with no playlist counts as a match.
                boolean playlistsMatch = Radio53000.this.audioService != null && (Radio53000.this.audioService.getPlaylist() == null || Radio53000.this.audioService.getPlaylist().isSameAs(Radio53000.this.playlist));
                RepeatMode rm = RepeatMode.OFF;
                ShuffleMode sm = getPlaylistMode();
                Playlist loadedPlaylist = Radio53000_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    // The match branch below gives the new list to the service even when
                    // syncWithServicePlaylist returned early because the service's list differs
                    // from the new one.
                    syncWithServicePlaylist(playlist);
                    updatePlaylistView();
                    savePlaylist();
                    if (playlistsMatch) {
                        Radio53000.this.audioService.setPlaylist(playlist);
                        Radio53000.this.audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && Radio53000.this.isPlayingThisPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("velvomex.dubstep.music.ru.Radio53000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("velvomex.dubstep.music.ru.Radio53000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsMatch = Radio53000.this.audioService != null && (Radio53000.this.audioService.getPlaylist() == null || Radio53000.this.audioService.getPlaylist().isSameAs(Radio53000.this.playlist));
                RepeatMode rm = RepeatMode.OFF;
                ShuffleMode sm = getPlaylistMode();
                Playlist loadedPlaylist = Radio53000_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncWithServicePlaylist(playlist);
                    updatePlaylistView();
                    if (playlistsMatch) {
                        Radio53000.this.audioService.setPlaylist(playlist);
                        Radio53000.this.audioService.playerType = 3;
                    }
                }
                Radio53000.this.stopRefreshAnimation();
            } else if ("velvomex.dubstep.music.ru.Radio53000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("velvomex.dubstep.music.ru.Radio53000.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the UI, by stopping the refresh animation.
                String statusName = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio53000.this.stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("velvomex.dubstep.music.ru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Brings the cache service's records in line with the files on disk and with the service's
     * playback, one playlist item at a time. The boolean result says whether any record changed,
     * and onPostExecute redraws the list when it is true. Cancellation is checked before each
     * item.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are inspected; it must be set before execute.
         */
        Radio53000 owner;

        protected final Object doInBackground(Object[] objs) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Network state is read once per run, before any item is visited.
                boolean onWifi = NetworkState.isWifi();
                boolean allowCacheDownloads = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // Per-item playback states are assigned only when the service plays this
                    // playlist; otherwise the comparison item is AudioItem.empty().
                    boolean isCurrentPlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int listCount = this.owner.playlist.size();
                    changed = false;
                    int i = 0;
                    while (i < listCount) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameTrack = item.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cache = this.owner.audioCacheService.getCacheItem(uri);
                                // A "cached" flag is cleared when its file is missing. Off Wi-Fi
                                // no file counts as present, so every flag is cleared.
                                if (cache.cached) {
                                    boolean isFileAvailable = false;
                                    if (onWifi && owner.audioCacheService != null && (cache.fileName != null && cache.fileName.length() > 0 && (new File(owner.audioCacheService.getFilePath(cache.fileName)).exists()))) {
                                        isFileAvailable = true;
                                    }
                                    if (!isFileAvailable) {
                                        this.owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cache.state == CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record without the cached flag gets the flag
                                    // when its file exists and the device is on Wi-Fi, and drops
                                    // back to NONE otherwise; either way it counts as a change.
                                    boolean isFileAvailable = false;
                                    if (onWifi && owner.audioCacheService != null && (cache.fileName != null && cache.fileName.length() > 0 && (new File(owner.audioCacheService.getFilePath(cache.fileName)).exists()))) {
                                        isFileAvailable = true;
                                    }
                                    if (isFileAvailable) {
                                        this.owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState status = cache.state;
                                // QUEUED records start downloading when downloads are allowed, for
                                // downloadable items that are not live streams.
                                if (allowCacheDownloads && status == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(item.uri);
                                    }
                                } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record on anything but the service's
                                    // current track becomes STOPPED.
                                    if (!isCurrentPlaylist || !isSameTrack) {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (isCurrentPlaylist && isSameTrack) {
                                if (this.owner.audioService.isPlaying()) {
                                    CacheState status;
                                    AudioCacheService audioCacheService;
                                    if (this.owner.audioService.isStreaming()) {
                                        audioCacheService = this.owner.audioCacheService;
                                        status = CacheState.STREAMING;
                                    } else {
                                        audioCacheService = this.owner.audioCacheService;
                                        status = CacheState.PLAYING;
                                    }
                                    audioCacheService.setItemStatus(uri, status);
                                    changed = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without the service only the file checks run; playback states are left as
                    // they are.
                    int listCount = this.owner.playlist.size();
                    changed = false;
                    int i = 0;
                    while (i < listCount) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cache = this.owner.audioCacheService.getCacheItem(uri);
                                if (cache.cached) {
                                    boolean isFileAvailable = false;
                                    if (onWifi && owner.audioCacheService != null) {
                                        if (cache.fileName != null && cache.fileName.length() > 0) {
                                            isFileAvailable = new File(owner.audioCacheService.getFilePath(cache.fileName)).exists();
                                        }
                                    }
                                    if (!isFileAvailable) {
                                        this.owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cache.state == CacheState.DOWNLOADED) {
                                    boolean isFileAvailable = false;
                                    if (onWifi) {
                                        if (owner.audioCacheService != null && (cache.fileName != null && cache.fileName.length() > 0 && (new File(owner.audioCacheService.getFilePath(cache.fileName)).exists()))) {
                                            isFileAvailable = true;
                                        }
                                    }
                                    if (isFileAvailable) {
                                        this.owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            } else if (owner.playlist != null && owner.audioCacheService == null) {

            }
            return changed;
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object obj) {
            boolean changed = ((Boolean) obj).booleanValue();
            // Rows redraw only for a run that was not cancelled and changed something, and only
            // while the list view exists.
            if (!isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Applies AudioService broadcasts to the controls. Every action is ignored unless the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action)) {
                PlaybackState state = null;
                String statusName = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
                intent.getIntExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlaybackState constant.
                state = PlaybackState.valueOf(statusName);
                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed position, and
                    // stops any blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped zeroes the position, shows the play button and stops blinking.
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
                        // The title is blanked unless it already shows the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything through updatePlaybackUi, which also schedules
                    // progressUpdater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Rows redraw after every state change, so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0; the seek bar moves only when it has
                // already been looked up.
                if (seekBar != null) {
                    int curPos = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(curPos);
                    setTimeText(TimeFormatter.format(curPos));
                } else {
                    int curPos = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(curPos));
                }
            } else if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track placeholder. A non-empty text while
                // the service is stopped blanks the title, unless the title currently reads
                // no_track or is null, in which case the new text is shown. Example: stopped, with
                // title "Song" and new text "Other", gives "".
                String nowPlayingText = intent.getStringExtra("velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("velvomex.dubstep.music.ru.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line; a missing message leaves the title as
                // it is.
                String msg = intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
}
