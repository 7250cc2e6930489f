/*
 * Shows a radio track list and controls playback by binding to AudioService and sending it
 * intents. The list is built directly from bundled resource arrays, or loaded and expanded through
 * a playlist-manager service, and then shown in a RecyclerView. onStart binds the service and
 * registers local broadcast receivers, and onStop undoes both; the receivers keep the title,
 * elapsed time, seek bar and play/pause buttons in step with the service. The activity's playlist
 * field, the service's playlist and the manager's static current playlist are reconciled whenever
 * a load or expansion finishes. Context menus handle track info, sharing, ringtone setting and
 * cache actions, and runtime permission flows park their request in pendingMode and
 * pendingTrackIndex until the result arrives.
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

import velvomex.dubstep.music.ru.AudioService.PlaybackState;
import velvomex.dubstep.music.ru.CacheItem.CacheState;
import velvomex.dubstep.music.ru.Playlist.AdvanceMode;
import velvomex.dubstep.music.ru.Playlist.PlaylistSource;
import velvomex.dubstep.music.ru.Playlist.RepeatMode;
import velvomex.dubstep.music.ru.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Displays the radio list and controls playback by communicating with the AudioService.
 */
public class Radio53007 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The request code used with startActivityForResult to handle
     * the WRITE_SETTINGS permission.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Context-menu group ids. populateContextMenu tags each entry with one of these groups and
     * puts the track position in the item id, and onContextItemSelected switches on the group to
     * pick the action.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_INFO = 6;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the RecyclerView. It is replaced whole when the playlist manager reports a
     * load or expansion, and after binding it may be swapped for the very object the service
     * holds, so changes to it can reach the service.
     */
    private Playlist playlist;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether the
     * parent activity can be reached, passing the "material" style name.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    private AudioService audioService;
    /**
     * serviceBound is set only inside onServiceConnected. serviceBinding marks a bindService call
     * that has been issued but may not have connected yet; onStart skips binding while either flag
     * is set, and onStop unbinds when either is set, so a bind still in flight is released too.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioServiceReceiver stateReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheBinding cacheBinding;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache entries with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheTask;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * -1 means no color has been chosen, and onCreate then falls back to ColorNames.defaultColor.
     * Share text uses its color name as the last fallback.
     */
    int themeColor = -1;
    private int toolbarColor;
    private static final int INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    private View trackInfoView;
    /**
     * True while the track-info dialog is showing. It is saved across recreation, and when it is
     * set onCreate loads the playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view; captured in onSaveInstanceState and
     * reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the info dialog's contents. showTrackInfo fills them, onPrepareDialog
     * writes them into the views, and all six go into the saved-instance bundle so a recreated
     * dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog. It is parcelled into saved
     * state, and onCreate treats a restored one as a pending info request.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewBadHtml compares a stream uri against this value; a live stream whose uri equals it
     * skips the remote fetch and gets empty listener stats. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored, and on a Stopped broadcast it decides whether the title is blanked.
     */
    private String statusText;
    private boolean playlistExpandable;
    /**
     * When set, track 0 plays as soon as both the playlist and the service are available;
     * onServiceConnected and refreshAdapter consume it.
     */
    private boolean autoPlayPending;
    /**
     * A ringtone request waiting on a permission. Mode 1, 2 or 3 means ringtone, notification or
     * alarm, and -1 in both fields means nothing is waiting. The values survive the trip to the
     * system settings screen or the permission prompt, and are reset once the request is resolved
     * or declined.
     */
    private int pendingMode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB colors for controls and text, starting as partly transparent white; applyThemeColor
     * overwrites both.
     */
    private int textColor = 0xDFFFFFFF;
    private int textColorActive = 0xDFFFFFFF;
    /**
     * Feature switches for the context menu. populateContextMenu checks them before adding an
     * entry and onContextItemSelected checks them again before acting, so turning one off removes
     * the entry and blocks the action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * The refresh item from the last inflated menu, or null when the menu has not been built or
     * refresh was removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * replays the request. needRefreshAction decides whether the refresh item stays in the menu at
     * all.
     */
    private boolean startProgress;
    private boolean needRefreshAction;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the paused-state blink; the blinker toggles it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private boolean retainedInstance;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none.
     * onServiceConnected and refreshAdapter each check it and reset it to -1 after use, so it acts
     * at most once.
     */
    private int autoPlayTrack = -1;


    /**
     * Bound in onStart and playTrack, released in onStop. On connect it reconciles the service's
     * playlist with this screen's playlist and then runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder yields the service through reference.get(), so audioService can still be
            // null here; the following steps check for that.
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;
            
            // Draws the current title, time and buttons before any playlist handover, using
            // whatever the service already holds.
            syncPlayerUi();

            // Resumes the blinking clock when the service is paused on this same list, for example
            // after returning to the screen.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, adopts this screen's list with autoplay
                // off and does not start playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {

                    // When the service already holds an equivalent list, the activity switches to
                    // the service's instance. Both then share one object, with the service's
                    // current index and state, and the adapter is pointed at it as well.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track index from the launching intent wins over the generic request
                // to play track 0, and both requests are cleared after use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    
    /**
     * On connect, points the cache service at the shared audio_cache.dat and hands this screen's
     * own cache file name to mergeAndDeleteCache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;
            
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio53007_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping cacheBinding along with the flag leaves no stale handle after the cache
            // service goes away.
            cacheBinding = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time view between visible and invisible, giving a blinking
     * clock while paused; stopBlinking stops the timer and makes the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for an item. Album, artist and year fields are joined inside
     * parentheses after the title, skipping empty ones. For example, title "Song", album "A", no
     * artist and year "Y" give "Song (A, Y)". Without a title the uri alone is used. A
     * non-empty result passes through the listening_to string; otherwise "" is returned.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                
                // A downloadable item also gets its uri after a space, so "Song (A, Y)" becomes
                // "Song (A, Y)" followed by a space and the uri.
                if (item.isDownloadable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                s = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }
        // The text is wrapped by the listening_to format string; an item with neither title nor
        // uri gives "", and callers then substitute their own fallback.
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Turns a RingtoneManager type into its user-facing label for toasts. Any value other than the
     * ringtone, notification or alarm constant throws IllegalArgumentException, so callers must
     * pass only those three.
     */
    private String ringtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                 id = R.string.notification_sound;
                break;
                
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
                
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * A missing TelephonyManager counts as having a phone; the result is false only when the phone
     * type is PHONE_TYPE_NONE. It hides the ringtone menu entry and refuses a ringtone on such
     * devices.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Expands the refresh action view so it shows progress. When the options menu has not been
     * created yet, startProgress is set instead so that onCreateOptionsMenu can expand it later.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        else {
            startProgress = true;
        }
    }

    /**
     * Clears startProgress even when there is no menu item, so a later menu creation will not
     * start a spinner that is no longer wanted.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgress = false;
    }
    
    /**
     * Asks the playlist-manager service to read Radio53007_playlist.json, passing maxAge as the
     * maximum age in milliseconds; PlaylistManagerReceiver handles the loaded and not-loaded
     * replies.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53007.PlaylistManager.action.LOAD", null, this,
                Radio53007_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53007_playlist.json");
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, not the intent,
     * so setCurrentPlaylist must run before startService or a different list would be saved.
     */
    private void savePlaylist() {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53007.PlaylistManager.action.SAVE", null, this,
                Radio53007_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53007_playlist.json");
        Radio53007_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist from the expander's name, modes and owner class without calling
     * fromResources, and parks it in the manager. It then asks the manager to fill that playlist
     * from the four resource arrays and save it afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53007.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio53007_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio53007/radio_playlist_327778_271569_53007";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClass = getClass().getName();
        // Parking the playlist must happen before startService, since the manager picks it up from
        // the static slot rather than from the intent.
        Radio53007_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53007_track_files);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53007_track_titles);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio53007_track_descriptions);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio53007_track_types);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53007_playlist.json");
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts right away; a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
        // status hides it again.
        updateRefreshAction();
    }

    /**
     * True only when the service is bound and its list isSameAs this one. Service broadcasts and
     * button states are gated on it, so playback started from another screen does not drive this
     * screen's controls.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first use or hands the current playlist to the existing one, scrolls
     * back to the saved row, and then consumes any pending autoplay request. It returns early
     * before the layout is built, when recyclerView is still null.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        else if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio53007));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The row index written by savePlaybackState, or 0 the first time.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean differentPlaylist = false;
            // An explicit track plays only if the service is stopped, or is paused on a different
            // list. Playing, or paused on this same list, leaves playback alone, and the request
            // is dropped either way.
            if (autoPlayTrack >= 0) {
                differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                final boolean stopped = audioService.isStopped();
                if (stopped || (audioService.isPaused() && differentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                final boolean stopped = audioService.isStopped();
                if (stopped || (audioService.isPaused() && differentPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing was requested, so the flag reset below is skipped.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Makes index current, hands the whole list to the service and starts it with a play intent
     * carrying the index. Nothing is sent when the adapter has no item at index or the service is
     * not bound, but the playlist's current index has already been changed by then.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes syncPlayerUi look it up again and write the
            // service's now-playing text, which it only does when the view reference is null.
            trackTitleView = null;
            // When the service is not bound, binding with the same intent lets onServiceConnected
            // sync the UI later; otherwise the UI is synced now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                syncPlayerUi();
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and, for the ringtone type only, the device has a phone.
     * The first failing check shows a toast. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view lazily because it sits in the inflated controls and the reference can
     * be cleared; a missing view is skipped silently.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the Stopped
     * logic still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Without a time view the timer keeps running; once it is stopped, the view is forced
        // visible so it does not stay hidden in the invisible phase.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00; used when the service reports Stopped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and the layout manager
     * returns -1. It also stores the playlist's player state name and current index. Nothing is
     * saved before the layout manager exists, and commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Before API 23 the write-settings permission is granted at install, so only newer platforms
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Parks the request and asks the user for confirmation. On OK it opens the system
     * write-settings screen for this package, and the answer returns in onActivityResult under
     * WRITE_SETTINGS_REQUEST_CODE. Negative or cancel drops the parked request.
     */
    private void requestWriteSettingsPermission(final int mode, int index) {
        pendingMode = mode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
                        startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingMode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingMode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * mode doubles as the permission request code, which lets onRequestPermissionsResult map codes
     * 1, 2 and 3 back to ringtone, notification and alarm. When storage permission is already
     * held, the sound is set at once and the parked request is cleared.
     */
    private void requestRingtonePermission(final int mode, int index) {
        pendingMode = mode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user sees an explanation
            // first and the system prompt comes only after OK; otherwise the prompt is shown
            // directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the parked pendingMode as the request code; it holds the
                                // same value as mode because the dialog opens right after it was
                                // set.
                                ActivityCompat.requestPermissions(Radio53007.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingMode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingMode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingMode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, mode);
            }
        }
        else {
            // A mode outside 1 to 3 sets nothing but still clears the parked request.
            switch (mode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingMode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml: with lastBadHtml null, "x" gives
     * true and null gives false; with lastBadHtml "x", "x" gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the pending fetch and then, on the handler's thread, closes the progress dialog,
     * fills the info fields and shows the info dialog. Real stats add the stream's song title
     * after a blank line plus a block of lines: online or offline status, current and unique
     * listeners, peak, maximum and bitrate. With null or the ListenerStats.empty() instance the
     * block is empty, and onPrepareDialog hides that section.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        pendingTask = null;
        pendingItem = null;
            
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(PROGRESS_DIALOG);
                    String title = item.title;
                    // The check against empty() compares identity, so only that exact instance
                    // counts as empty.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String dlm = System.getProperty("line.separator");
                        String songTitle = stats.getSongTitle();
                        if (songTitle.length() > 0) {
                            title += dlm + dlm + songTitle;
                        }
                        trackInfoTitle = title;
                        trackInfoShoutcast =
                                getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + dlm +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + dlm +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + dlm +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + dlm +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else {
                        trackInfoTitle = title;
                        trackInfoShoutcast = "";
                    }
                    // This path always blanks artist, album and year, so those three sections stay
                    // hidden in the dialog it opens.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's
     * current track position when it is playing from the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds a different object from the activity's current list,
                // continue only if that object is equivalent to the new list; an unrelated list is
                // left untouched.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only when the item at that index matches
                    // the service's current item. Otherwise the current item is looked up in the
                    // new list, by item first and then by uri; for example, if the playing uri now
                    // sits at position 4 in a reordered list, index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new list so that it matches what is
                // actually playing.
                newPlaylist.playerState = audioService.getState();
            }
            // This is reached when the service holds no list or the activity's current one, or an
            // equivalent list whose index was carried over above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Acts only while the service plays this list. The title is written only when the cached view
     * reference is null, a position of -1 shows 0:00, and while playing it schedules
     * progressUpdater one second later, which then keeps rescheduling itself.
     */
    void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Background pass that brings the cache service's entries in line with the playlist, file
     * existence, network state and the service's current item. It returns whether any entry
     * changed, and onPostExecute then redraws the list. It reads the activity's fields from the
     * worker thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio53007 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // Wi-Fi and download permission are read once per pass and applied to every item.
                final boolean onWifi = NetworkState.isWifi();
                final boolean canDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {

                    final boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Off this list, the current item is AudioItem.empty(), and isCurrentItem is
                    // computed against that.
                    final AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    // The loop checks isCancelled on each step, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // An entry marked available but whose file is gone, or any
                                // entry while the device is off Wi-Fi, loses its available flag.
                                if (cacheItem.cached) {
                                    boolean cached = onWifi &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cached) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean cached = onWifi &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cached) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // Uses the state read before the updates above. Queued entries
                                // start downloading when downloads are allowed and the item is
                                // downloadable and not live; PLAYING or STREAMING marks on
                                // anything other than the service's current item become STOPPED.
                                CacheState state = cacheItem.state;
                                if (canDownload && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    if (!isCurrentList || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item's state mirrors the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, PAUSED when paused, and
                            // unchanged when stopped.
                            if (isCurrentList && isCurrentItem) {
                                CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheState.PAUSED;
                                }
                                if (state != null) {
                                    activity.audioCacheService.setItemStatus(uri, state);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the availability flags are reconciled; no
                    // downloads start and no playback states change.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean cached = onWifi &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && 
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cached) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean cached = onWifi &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && 
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cached) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            final Boolean updated = (Boolean) result;
            // A cancelled pass never redraws, even if it changed entries before it stopped.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
  
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio53007_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" style name to the shared ParentHelper.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names taken from a string-array resource, which the base class uses for parent
        // navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container that onCreate fills.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the radio controls, wires the buttons and list, restores saved state, and then
     * either builds the playlist from resources at once or asks the manager to load it. Autoplay
     * requests are read only on a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio53007_activity_title);

        // Inflates radio_controls into the music_controls stub. NO_ID as the inflated id lets the
        // inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons exist only after the stub is inflated, so they are looked up here and not
        // earlier.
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
        // Fixed size lets the RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorNames.defaultColor(this);
        }

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored open dialog or a restored pending info request later forces a fresh
            // playlist load.
            trackInfoPending = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the restored text back into the title view before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        final Intent intent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so recreation after rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already loading for this screen: a list that Playlist.isExpandable
        // accepts is loaded from the saved JSON, and any other list is built straight from the
        // four resource arrays and shown at once.
        if (!Radio53007_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio53007_track_types, R.array.Radio53007_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                long maxAge = 1000 * 60 * 60 * 24; // 1 day
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio53007/radio_playlist_327778_271569_53007";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Radio53007_track_files,
                        R.array.Radio53007_track_titles,
                        R.array.Radio53007_track_descriptions,
                        R.array.Radio53007_track_types);
                tracks.source = PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = RepeatMode.OFF;
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        }
        else {
            // A load already in flight: on recreation the restored flags are kept, on a fresh
            // start they are recomputed, and the spinner is shown if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio53007_track_types, R.array.Radio53007_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio53007_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColor for the toolbar theme's text color.
        applyThemeColor(-1);
    }

    /**
     * -1 takes the text color from the toolbar theme attribute, and any other value is used as is;
     * opaque white is also the int -1, so it selects the theme color too. textColorActive then
     * becomes the theme's tint of that color, or stays equal to textColor when the attribute is
     * missing. The play, pause and stop icons are tinted and the title and time are recolored.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int textColorAttr = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
            if (textColorAttr != 0) {
                Context toolbarTheme = ThemeAttrs.resolveTheme(this, textColorAttr);
                textColor = ThemeAttrs.getTextColor(toolbarTheme);
            }
        }
        else {
            textColor = color;
        }

        textColorActive = textColor;

        int textColorAttr = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
        if (textColorAttr != 0) {
            Context toolbarTheme = ThemeAttrs.resolveTheme(this, textColorAttr);
            textColorActive = ThemeAttrs.getTintColor(toolbarTheme, textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textAndIconsColor) {
        // -1 as the swatch means no toolbar color, so the controls keep their background; the text
        // color is applied either way.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textAndIconsColor);
    }

    /**
     * Managed dialogs: each is built once per id here and filled in onPrepareDialog every time it
     * is shown. INFO_DIALOG keeps its inflated view in trackInfoView, and closing it by OK or
     * cancel clears showingTrackInfo. Cancelling PROGRESS_DIALOG aborts the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            case PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel only tears down when a fetch is running; with no task the dialog
                        // just closes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }
    
    @Override
    protected void onDestroy() {
        // Interrupts any running info fetch so it does not report to a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // pendingItem is stored only when set, so onCreate's null check tells whether a fetch was
        // in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured from the live dialog only while it is showing; otherwise
        // the key is omitted and onCreate reads 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        // Each of the five sections (artist, album, year, listener stats, description) has a
        // heading, a line and a text view, shown only when its string is non-empty and hidden with
        // GONE otherwise. The title falls back to the track_has_no_title string.
        if (id == INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String newTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(newTitle);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
    
                        // Posting the scroll waits until layout has measured the text; the saved
                        // offset is only reapplied when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == PROGRESS_DIALOG) {
            // Showing the progress dialog starts the fetch for pendingItem. A live stream uses
            // RemoteInfoTask2 when isNewBadHtml accepts its uri and otherwise shows empty stats at
            // once. An asset is opened from the playlist folder and read by AssetInfoTask, and
            // anything else goes to RemoteInfoTask with its uri.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        RemoteInfoTask2.DownloadListener listener = new Radio53007$15(this, item);
                        RemoteInfoTask2 task = new RemoteInfoTask2(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        ListenerStats stats = ListenerStats.empty();
                        showTrackInfo(item, stats);
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoListener listener = new Radio53007$16(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String filePath = item.uri;
                            String subdir = playlist != null ? playlist.folder : null;
                            // A non-empty folder prefixes the asset path: folder "radio" and uri
                            // "a.mp3" open "radio/a.mp3".
                            if (subdir != null && !"".equals(subdir)) {
                                filePath = subdir + "/" + filePath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // With no item to fetch, the progress dialog closes itself on the next handler
                // turn.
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
    }
    
    /**
     * Undoes onStart. An expandable list is saved unless a save is already running, the cache pass
     * is cancelled, the service is unbound (also while only binding), the three receivers are
     * unregistered and the cached views are dropped so they are looked up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio53007_PlaylistManager.isBusySaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        stopBlinking();

        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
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

        // Collapses the spinner; an expansion still running gets no view until the menu is
        // rebuilt.
        hideRefreshAction();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if writing is now allowed, the parked
        // request goes on to the storage permission step; otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingMode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingMode, pendingTrackIndex);
                }
            }
            else {
                pendingMode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from requestRingtonePermission, and a grant sets the matching sound for
     * pendingTrackIndex. Any other code goes to the superclass. The parked request is cleared
     * after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int id = -1;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    id = RingtoneManager.TYPE_RINGTONE;
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    id = RingtoneManager.TYPE_NOTIFICATION;
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    id = RingtoneManager.TYPE_ALARM;
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        if (id != -1) {
            setRingtone(pendingTrackIndex, id);
        }
        pendingMode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced to always appear as an action with its own icon, or removed
        // entirely.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable lists, and a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Prefers the service's now-playing text, skipping the no_track placeholder, followed
            // by the uri of a downloadable current item. Otherwise it uses text for the playlist's
            // current item. When everything is empty it falls back to listening_to with the theme
            // color's name.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isDownloadable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);

                handled = true;
                break;
                
            // The shuffle items leave handled false, so after changing the mode they are also
            // passed to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        
            // Saves the scroll position first, since expansion replaces the list and
            // refreshAdapter scrolls back to the saved row.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        
        // Unhandled items go to the superclass, and false is returned only when it declines them
        // too.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        
        return true;
    }

    @Override
    public void onTrackClicked(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the track position and its group is the action. The info entry
        // appears only when an item exists at that position, and the ringtone entry also needs a
        // phone.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhone()) {
            menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }
    

    /**
     * The menu item id carries the playlist position set in populateContextMenu. An id of -1
     * means the item was not built here and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int group = item.getGroupId();
        switch (group) {
            case GROUP_RINGTONE:
                if (!ringtoneEnabled) {
                    break;
                }
                else if (canWriteSettings()) {
                    requestRingtonePermission(1, position);
                }
                else {
                    requestWriteSettingsPermission(1, position);
                }
                break;

            case GROUP_NOTIFICATION:
                if (!notificationEnabled) {
                    break;
                }
                else if (canWriteSettings()) {
                    requestRingtonePermission(2, position);
                }
                else {
                    requestWriteSettingsPermission(2, position);
                }
                break;

            case GROUP_ALARM:
                if (!alarmEnabled) {
                    break;
                }
                else if (canWriteSettings()) {
                    requestRingtonePermission(3, position);
                }
                else {
                    requestWriteSettingsPermission(3, position);
                }
                break;
                
            case GROUP_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Parks the item and shows the progress dialog; onPrepareDialog then
                        // starts the fetch for pendingItem.
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            
            case GROUP_SHARE:
                if (!shareEnabled) {
                    break;
                }

                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String nowPlaying = buildNowPlayingText(audioItem);
                        // An item with neither title nor uri is shared as listening_to with the
                        // theme color's name.
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;

            default:
                // Groups 11 to 19 act on the track at position: download and play, download,
                // cancel download, play, pause, stop, reset progress, and delete the cached file.
                switch (group) {
                    case 11:
                        // Download the track into the cache and play it once it is there.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Separate request codes from RequestCodes.next keep the play and
                                // load pending intents from replacing each other.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("velvomex.dubstep.music.ru.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", position);
                                playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio53007_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("velvomex.dubstep.music.ru.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio53007_PlaylistManager.createLoadIntent(this,
                                        "Radio53007_playlist.json");
                                // The play intent carries a pending intent that reloads the
                                // playlist file, together with the playlist id and the manager
                                // prefix, so the service can find the list later.
                                playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // A bound cache service downloads directly with the play
                                    // intent attached; otherwise the cache service is started with
                                    // a DOWNLOAD intent that carries the uri and the autoplay
                                    // intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;

                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            // Downloads into the cache without playing; live streams and items
                            // that cannot be downloaded are skipped.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        return true;

                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        return true;

                    case 14:
                    case 15:
                        playTrack(position);
                        break;

                    case 16:
                        // Pause and stop act only when the service plays this list and position is
                        // its current track.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        return true;

                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        return true;

                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            // Stops the service only if this row is the track it is playing;
                            // either way the row's download progress goes back to 0 and the list
                            // redraws.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setDownloadProgress(playlist.getItem(position).uri, 0);
                                }
                                changed = true;
                            }
                            else if (audioCacheService != null) {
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
                        return true;

                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // A bound cache service deletes the file directly; otherwise a
                                // DELETE intent with the uri starts the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        return true;

                    default:
                        return super.onContextItemSelected(item);
                }
                // Only the cases that break out of the inner switch reach this: play (14 and 15)
                // and download-and-play (11) once its download is queued; the others return
                // directly.
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
        }

        return true;
    }

    /**
     * Mode preferences go to a file named after AudioActivity, not to this screen's own
     * getPreferences file, which holds scroll and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("velvomex.dubstep.music.ru.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the mode on this list and on the service's list, which may be the same object, and
     * persists it under PLAYLIST_MODE with a synchronous commit. The toast shows only for a
     * non-empty message.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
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

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Takes the mode from this playlist first, then from the service, and falls back to SEQUENTIAL
     * when neither exists.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * The service gets the mode through its setter and the local list directly, and it is
     * persisted under REPEAT_MODE. PlaylistManagerReceiver sets the playlist back to OFF on every
     * load or expansion.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * A single Toast is reused, so quick successive messages replace each other on screen instead
     * of queuing.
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
     * The same listener serves both buttons, and its which argument tells OK from cancel; back or
     * an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener listener,
            android.content.DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }
    
    /**
     * Exactly one of play and pause is visible. Playing counts only when the service plays this
     * list, so playback from another screen shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each run shows the service position and, while playing, posts itself again one second later,
     * on the seek bar when there is one and otherwise on the time view. A position of -1 shows
     * 0:00 and is passed to the seek bar as is.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
    
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
    
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
    
                    }
                    else {
                        setCurrentTime("0:00");
                    }
    
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Ignores every broadcast while the service plays another list, so another screen's playback
     * never drives these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            
            if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
                intent.getIntExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because valueOf throws for
                // null or unknown names.
                final PlaybackState playbackState = PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing already shows the title, switches to the pause button and resets
                    // the time to 0:00, before playback actually begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped blanks the title unless it is already null or shows no_track.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        }
                        else {
                            setTrackTitle("");
                        }
                        break;
                }
                // Redraws the rows after every state change so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, real text becomes ""
                // unless the title is null or no_track, which keeps a stopped title blank.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                    }
                    else {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(action)) {
                
            }
            else if ("velvomex.dubstep.music.ru.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");
              
                if (errorMessage != null) {
                    // Errors replace the title text; a null message leaves the title unchanged.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    } 

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("velvomex.dubstep.music.ru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("velvomex.dubstep.music.ru.Radio53007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service takes the new list
                // directly when it holds none or one equivalent to the old list.
                boolean newPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist update = Radio53007_PlaylistManager.getCurrentPlaylist();
                if (update != null) {
                    // Adopts the manager's static playlist, forces repeat OFF, keeps the current
                    // shuffle mode, reconciles the service's index, redraws and saves. Then it
                    // syncs the controls and resumes blinking if the service is paused on this
                    // list.
                    playlist = update;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (newPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("velvomex.dubstep.music.ru.Radio53007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load failed, so expand it instead
                expandPlaylist();
            }
            else if ("velvomex.dubstep.music.ru.Radio53007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, except that the expanded list is not saved here, the
                // controls are not resynced and the spinner is hidden. The spinner is hidden even
                // when the manager has no playlist.
                boolean newPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist update = Radio53007_PlaylistManager.getCurrentPlaylist();
                if (update != null) {
                    playlist = update;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (newPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("velvomex.dubstep.music.ru.Radio53007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("velvomex.dubstep.music.ru.Radio53007.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant for valueOf; only
                // ERROR_EXPANDING causes any action, which is hiding the spinner.
                String value = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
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

    /**
     * Binds the service with a START intent carrying the player type, registers each of the three
     * local receivers once, and syncs the controls with whatever state the service already has.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type stored in PodcastPreferences.
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("velvomex.dubstep.music.ru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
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
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.Radio53007.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53007.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53007.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        syncPlayerUi();
    }

    /**
     * When returning to a stopped screen, an expandable list is refreshed according to the status
     * stored by the manager: EXPANDED expands it again, and SAVED reloads the file with a one-day
     * max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio53007_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {

                long maxAge = 1000 * 60 * 60 * 24; // 1 day
                loadPlaylist(maxAge);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll position and playback state current before the
        // activity can be killed.
        savePlaybackState();

        retainedInstance = false;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Play hands this list to the service and plays its current index, or 0 when there is no
     * playlist. Previous and next send actions to the service only when it plays this list;
     * otherwise they just move the local cursor and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a missing
                    // playlist or mode counting as OFF.
                    RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                    switch (repeatMode) {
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
                    break;
            }
        }
    }
}
