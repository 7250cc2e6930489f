/*
 * Runs a playlist screen for streamed or bundled audio. It builds a Playlist from resources or
 * gets one from Radio53012_PlaylistManager, shows it in a RecyclerView, and sends play, pause,
 * stop, skip, shuffle and repeat to AudioService as started-service intents while also binding to
 * the service for direct calls. Manager results and playback changes come back as local
 * broadcasts, handled by the inner receivers, which swap the playlist field, hand it to the
 * service through syncServicePlaylist and update the title, time text, buttons and blinking time.
 * The per-row context menu offers track info dialogs filled by background tasks, sharing, cache
 * downloads and setting sounds after storage and write-settings permissions. Binding and receivers
 * live from onStart to onStop, so most code must cope with audioService being null.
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
 * Radio activity with background audio
 * playback via AudioService
 */
public class Radio53012 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean debug = true;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it, and its
     * value stays apart from the permission request codes 1 to 3 that requestRingtoneSet passes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper navigationHelper = new AndromoActivity.ParentHelper();
    /**
     * Primary toolbar colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Mirror of the last text given to setTrackTitle. It is saved across recreation and compared
     * with the no_track string to tell a real title or error message from the placeholder.
     */
    private String statusText;
    // Receivers and service bindings
    private AudioService audioService;
    /**
     * Non-null exactly while registered with the local broadcast manager: onStart creates and
     * registers it, onStop unregisters and nulls it. setRingtoneReceiver and
     * playlistManagerReceiver follow the same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * May be null at any time. The cache actions in onContextItemSelected then send intents to
     * AudioCacheService instead of calling it, and CacheSyncTask does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info dialog layout, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is saved before recreation, reapplied
     * after the dialog lays out, and reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Track-info values shown by dialog 2. fillTrackInfo or the TrackInfoListener callback fills
     * them, and they travel through the instance bundle; a null or empty value hides its whole
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched, non-null while dialog 3 is pending. It is parcelled on
     * save, so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch. It is cancelled when dialog 3 is cancelled and in onDestroy, and cleared
     * as soon as its result is handed on.
     */
    TrackInfoTask pendingTask;
    /**
     * Last string the stats lookup reported for a missing page or one that is not a status page;
     * isDifferentFromLast compares against it to skip that lookup. Volatile, so a write made on
     * another thread is visible to the thread that prepares the dialog.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a remote list. Such a list is loaded, expanded and
     * saved through Radio53012_PlaylistManager instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * Asks the next service connection or playlist refresh to start track 0; every path that reads
     * it clears it.
     */
    private boolean autoPlayOnConnect;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action. It is null until the options menu exists or when the list has no refresh
     * action; updateRefreshIndicator expands its action view to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress must show before the menu exists; onCreateOptionsMenu applies and clears
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; only remote lists need it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. It is set before showDialog(2) because
     * onPrepareDialog fills the view only when it is true.
     */
    boolean showingTrackInfo;
    /**
     * Playlist owned by this screen. Manager broadcasts can replace it, and so can the service's
     * own copy when both describe the same list.
     */
    private Playlist playlist;
    private CacheBinding cacheBinding;
    // Music controls
    private SeekBar seekBar;
    /**
     * Views are looked up lazily and cached. onStop nulls trackTitleView and seekBar so the next
     * use finds them again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not chosen yet; onCreate replaces it with ColorNames.defaultColor. Its colour name
     * fills the share text when there is no track title.
     */
    int themeColor = -1;
    /**
     * Ringtone request waiting on a permission answer: the type (1, 2 or 3 for ringtone,
     * notification or alarm) and the playlist row. -1 in both means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type read again from PodcastPreferences at each onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * Base colour for the control icons and texts, and a tint derived from it; applyThemeColor
     * recomputes both.
     */
    private int toolbarBaseColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * audioServiceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindingRequested stays true from the bind call until onStop, so onStart never binds twice.
     */
    private boolean audioServiceBound = false;
    private boolean bindingRequested = false;
    /**
     * Feature switches for the context menu: only enabled entries are added, and only enabled
     * groups act when chosen.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    // Options
    private boolean shareVisible = true;
    /**
     * Visibility the time view gets on the next blink tick, flipped after each tick.
     */
    private boolean timeVisible = false;
    /**
     * Created along with the activity, so posted runnables run on the thread that built it, where
     * views and dialogs may be touched.
     */
    private final Handler uiHandler = new Handler();
    // Display rotation
    private int rotation = -1;
    /**
     * Row to start once both the playlist and the service are ready; -1 means none. It is read
     * from the AutoPlayTrack extra on a fresh start only.
     */
    private int autoPlayTrack = -1;
    // Service connection callbacks
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get the instance of AudioService that we can now communicate with
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            audioServiceBound = true;
            isLiveRadio();
            // Update the music controls
            refreshPlaybackUi();
            // If blinking was canceled while we were binding to the service, restore it
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases. If the service holds an equal non-empty list, that list is adopted here
            // with its current position and handed to the adapter. If it holds none, this list is
            // pushed. If it holds a different list, the list stays until an auto-play below pushes
            // this one through playTrackAt.
            if (Radio53012.this.playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (Radio53012.this.playlist.isSameAs(audioServicePlaylist)) {
                        // Use the AudioService playlist because it may
                        // be further along than the Radio53012 playlist
                        Radio53012.this.playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
                    }
                } else {
                    // The AudioService has no playlist, so use the Radio53012 playlist
                    audioService.setPlaylist(Radio53012.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();
                // A specific row from the launch intent wins over autoPlayOnConnect. Both flags
                // are cleared, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                    return;
                }
                if (autoPlayOnConnect) {
                    playTrackAt(0);
                    autoPlayOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // bindingRequested stays true, so onStart will not rebind until onStop has unbound and
            // reset it.
            audioServiceBound = false;
        }
    };
    /**
     * Cache service callbacks. While connected, audioCacheService lets cache actions and
     * CacheSyncTask call the service directly.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get the instance of AudioCacheService that we can now communicate with
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheServiceBound = true;
            // Points the cache service at the shared cache file, then hands this screen's own
            // cache file to mergeAndDeleteCache; the order sets the target before the merge.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio53012_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheBinding = null;
            isCachingEnabled();
        }
    };
    // Toggles the visibility of the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick applies timeVisible and then flips it, so the view alternates between
            // shown and hidden. stopBlinking forces it visible afterwards.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    // Helper runnable that keeps the progress bar in sync
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The runnable reposts itself one second later only while the service reports playing,
            // so the loop ends by itself after a pause or stop; refreshPlaybackUi starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getPosition();
                    // -1 means the service has no position, and the text then reads 0:00.
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTimeText(formatTime(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isLiveRadio();
                // Without a seek bar only the time text is updated, and the loop reposts through
                // the time view instead.
                int msec = audioService.getPosition();
                if (msec != -1) {
                    setCurrentTimeText(formatTime(msec));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. A title "Song" with album "A" and year "1999" gives "Song
     * (A, 1999)"; with no details it is just "Song". Without a title, the path is used instead. A
     * shareable URL is appended after a space only when there is a title. A non-empty result is
     * wrapped in the listening_to string; an empty one (as for a null item) yields "".
     */
    private String buildListeningText(AudioItem item) {
        String mediaTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotYear = year != null && year.length() > 0;
                if (gotAlbum || gotArtist || gotYear) {
                    mediaTitle = title + " (";
                    if (gotAlbum) {
                        mediaTitle += album;
                        if (gotArtist) mediaTitle += ", " + artist;
                        if (gotYear) mediaTitle += ", " + year;
                    } else if (gotArtist) {
                        mediaTitle += artist;
                        if (gotYear) mediaTitle += ", " + year;
                    } else if (gotYear) {
                        mediaTitle += year;
                    }
                    mediaTitle += ")";
                } else {
                    mediaTitle = title;
                }
                if (item.isDownloadable()) {
                    if (mediaTitle.length() > 0) mediaTitle += " ";
                    mediaTitle += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) mediaTitle = item.uri;
            }
        }
        return mediaTitle.length() > 0 ? getString(R.string.listening_to, mediaTitle) : "";
    }

    /**
     * The type doubles as the permission request code, so onRequestPermissionsResult maps codes 1,
     * 2 and 3 back to ringtone, notification and alarm. The pending fields are stored first
     * because that callback and the dialog listeners read and clear them.
     */
    private void requestRingtoneSet(int type, int pos) {
        pendingRingtoneType = type;
        pendingTrackIndex = pos;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, an explanation comes first. OK then asks
            // for the permission, while Cancel or backing out clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The callback will try to set the ringtone again
                                ActivityCompat.requestPermissions(Radio53012.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }

                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogOnClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission already held: the sound is set at once and the pending request is
            // cleared. A type outside 1 to 3 sets nothing.
            switch (type) {
                case 1:
                    setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON list, passing the age limit through
     * as it is. The answer arrives as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver expand the list from resources instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.action.LOAD", null,
                this, Radio53012_PlaylistManager.class);
        loadIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53012_playlist.json");
        loadIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Clears the pending fetch before posting, so a later cancel of dialog 3 finds no task. The
     * posted step swaps the progress dialog for the info dialog, with the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        pendingTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * With listener stats, the song title is added after a blank line: item Radio and song X give
     * Radio, a blank line, then X; an empty song title leaves the item title alone. The stats text
     * lists status, current and unique listeners, peak, maximum and bitrate, one per line. Artist,
     * album and year are blanked so their sections hide, and the description always comes from the
     * item.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats stats) {
        String meta;
        if (stats != null && stats != ListenerStats.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + nl + nl + stats.getSongTitle() : item.title;
            meta = (stats.status != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline));
            meta += nl + getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners);
            meta += nl + getString(R.string.metadata_peak_listeners, stats.peakListeners);
            meta += nl + getString(R.string.metadata_max_listeners, stats.maxListeners);
            meta += nl + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            meta = "";
        }
        trackInfoShoutcast = meta;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by the button code it receives. The
     * cancel listener covers back or a touch outside the dialog.
     */
    private void showConfirmDialog(String confirmationMessage,
                                   DialogInterface.OnClickListener dialogOnClickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(confirmationMessage).setPositiveButton(android.R.string.ok, dialogOnClickListener)
                .setNegativeButton(android.R.string.cancel, dialogOnClickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Callers pass whether the service is playing. True, with this screen's list active in the
     * service, hides play and shows pause; every other case shows play and hides pause.
     */
    private void updatePlayPauseButtons(boolean showPlay) {
        boolean showPlayButton = showPlay && isPlaybackActive();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPlayButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isSeekable() {
        return false;
    }

    /**
     * A null service or a null or empty path gives false without touching the file system.
     * Otherwise the cache service resolves the name to a path, and that file is checked on disk.
     */
    private boolean isCacheFileExisting(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Null is never different. Any other string counts as different unless it equals lastBadHtml,
     * the last string recorded by a failed stats lookup.
     */
    private boolean isDifferentFromLast(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private static String formatTime(int msec) {
        return TimeFormatter.format(msec);
    }

    /**
     * Stores the pending request, then offers the system write-settings screen for this package.
     * onActivityResult retries requestRingtoneSet once the grant is held, and declining clears the
     * pending fields.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
                        // The callback will try to set the ringtone
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }

        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogOnClickListener, cancelListener);
    }

    // Hands the new playlist to the AudioService, keeping the position of the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or with a null list.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // When the service holds another list object, the new list is handed over only if
                // isSameAs says it is the same list. A different list keeps playing untouched.
                if (audioServicePlaylist != playlist) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only if its item matches the
                    // item actually playing. Otherwise the playing item is looked up in the new
                    // list, first as an item and then by URI; with no playing item or no match the
                    // index is -1.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so savePreferences stores
                // the state the service really has.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isLiveRadio() {
        return true;
    }

    /**
     * -1 takes the colour from the toolbar theme's text colour; if that theme attribute is absent,
     * the previous base colour stays. The accent is a tint derived from the base. The play, pause
     * and stop icons and the title and time text all get the base colour.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeResId = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, themeResId));
                toolbarBaseColor = color;
            }
        } else {
            toolbarBaseColor = color;
        }
        toolbarAccentColor = toolbarBaseColor;
        int themeResId = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarAccentColor = ThemeAttrs.getTintColor(ThemeAttrs.resolveTheme(this, themeResId),
                    toolbarBaseColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(toolbarBaseColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(toolbarBaseColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The checks run in order: external storage mounted, a playlist, an item at the row, not a
     * live stream, and telephony when a ringtone is asked for. Each failure shows a long toast and
     * stops. On success SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type, and answers through broadcasts that SetRingtoneReceiver listens for.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) item = playlist.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio53012.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio53012.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent mediaIntent = new Intent(this, SetRingtoneService.class);
                    mediaIntent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", item);
                    mediaIntent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    mediaIntent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(mediaIntent);
                } else {
                    Toast.makeText(Radio53012.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio53012.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio53012.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and keeps it; nothing happens if the layout has no such view.
     */
    private void setCurrentTimeText(String s) {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(s);
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Moves the current index first, then takes the item from the adapter, so the adapter must
     * already be attached. Without an item or a bound service only the index changes. Otherwise
     * the list goes to the service, auto-play is turned off and a play intent carrying the row is
     * started.
     */
    private void playTrackAt(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) item = (AudioItem) adapter.getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi set the service's now-playing
            // text, because it sets the title only when that view is null.
            trackTitleView = null;
            // If the service is not yet bound, the same play intent binds too, and
            // onServiceConnected then refreshes the controls.
            if (!audioServiceBound) {
                bindingRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Keeps statusText in step with the view, so the title survives recreation even when the view
     * is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Always false, so every setAutoPlay(isCachingEnabled()) call passes false.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only the three RingtoneManager constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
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
     * Lower-cases the prefix and appends the suffix, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes a fresh list, with name, automatic source, the stored shuffle mode, repeat off and
     * this class as owner, through the manager's static holder. It then asks the manager to fill
     * that list from the four resource arrays and save it. The PLAYLIST_EXPANDED broadcast hands
     * the list back and hides the progress shown here.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio53012_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio53012/radio_playlist_327778_271569_53012";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();
        Radio53012_PlaylistManager.setCurrentPlaylist(expander.build());
        expanderIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio53012_track_files);
        expanderIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio53012_track_titles);
        expanderIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio53012_track_descriptions);
        expanderIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio53012_track_types);
        expanderIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53012_playlist.json");
        expanderIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        updateRefreshIndicator(); // Shows the progress indicator on the refresh item
    }

    /**
     * Without a RecyclerView nothing happens. The first call attaches an adapter, and later calls
     * only swap its playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return; // Bail
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio53012);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // Restore the saved list index (if available)
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
        // Auto-play starts only when the service is stopped, or paused on a different list; a
        // service that is playing, or paused on this list, is left alone. Both auto-play requests
        // are consumed either way.
        if (playlist != null && audioService != null) {
            // If a particular track has been selected for playback, play it now
            if (autoPlayTrack >= 0) {
                boolean playlistChanged = !playlist
                        .isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnConnect) {
                boolean playlistChanged = !playlist
                        .isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrackAt(0);
                }
            }
            autoPlayOnConnect = false;
        }
    }

    /**
     * Shuffle and repeat choices live in this named file, apart from the activity's own
     * getPreferences file, which holds the list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("velvomex.dubstep.music.ru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored name wins, and Enum.valueOf throws on a name that is not a ShuffleMode. With
     * nothing stored, the order is this playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
        SharedPreferences prefs = getAudioPreferences();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's state and current
     * index; refreshPlaylistView scrolls back to that row. commit writes synchronously.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * True only with a bound service whose list isSameAs this one. Most updates that come from the
     * service are gated on it, so another screen's playback does not drive these controls.
     */
    private boolean isPlaybackActive() {
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            return playlist.isSameAs(audioServicePlaylist);
        }
        return false;
    }

    /**
     * Forces the time view visible, so a stop in the middle of a blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android M this check passes without asking, since there is no runtime write-settings
     * grant to test.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh action view shows progress. If the menu does not exist yet, the
     * request waits in startProgressWhenReady.
     */
    private void updateRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu is not ready yet, start the progress when it is
            startProgressWhenReady = true;
        }
    }

    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless this screen's list is active in the service. The title is set only when
     * the cached title view is null, which playTrackAt and onStop arrange. A position of -1 shows
     * 0:00, and a playing service starts the once-a-second time updates.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int time = audioService.getPosition();
                setCurrentTimeText(time != -1 ?
                        TimeFormatter.format(time) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist travels through the manager's static holder rather than the intent, so
     * setCurrentPlaylist must come before startService.
     */
    private void savePlaylist() {
        Intent saverIntent = new Intent("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.action.SAVE", null,
                this, Radio53012_PlaylistManager.class);
        saverIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53012_playlist.json");
        Radio53012_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saverIntent);
    }

    private void startBlinking() {
        if (blinkTimer != null) blinkTimer.start();
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative rows such as NO_POSITION are ignored.
        if (position < 0) return; // bail
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row;
        // onContextItemSelected reads both back. The info entry needs an item at the row, and the
        // ringtone entry needs both its switch and telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound)
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if (canSetAlarmSound)
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (canShare)
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio53012_activity_title);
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
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // After the write-settings screen, the pending ringtone request is retried if the grant is
        // now held and both pending values are set; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Resend the request that should have called this
                // callback in the first place
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestRingtoneSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Clicks on the control buttons and the shuffle and repeat indicators; a null view is
        // ignored.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play pushes this screen's list and its current index to the service, using
                    // index 0 without a list; nothing happens while unbound.
                    if (audioService != null) {
                        // Make sure the latest is synced
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this,
                                audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // Previous and next go through the service while it plays this list. Otherwise
                    // they only move the local current index and redraw the rows so the highlight
                    // follows.
                    if (isPlaybackActive()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Radio53012.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                case R.id.next:
                    if (isPlaybackActive()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Radio53012.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from getPlayMode,
                    // so a stored preference decides which way it flips.
                    if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles through off, one track and all tracks, then back to off; a
                    // missing list or mode counts as off.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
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
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list, and stores its name for
     * getPlayMode. The message shows only when given, and the options menu passes null to stay
     * silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String userMessage) {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Remember the mode
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (userMessage != null && userMessage.length() > 0) showToast(userMessage);
    }

    /**
     * The service is told first, then the local list; the name is stored under REPEAT_MODE in the
     * audio preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String userMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Remember the mode
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (userMessage != null && userMessage.length() > 0) showToast(userMessage);
    }

    /**
     * The item id is the row set by populateContextMenu, and the group id selects the action.
     * Handled groups return true even when their conditions fail; unknown groups and NO_POSITION
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm share one path: the write-settings grant
                    // comes first, then requestRingtoneSet handles the storage permission and the
                    // actual set.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(1, position);
                        } else {
                            // The callback will try to set the ringtone again
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(2, position);
                        } else {
                            // The callback will try to set the ringtone again
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(3, position);
                        } else {
                            // The callback will try to set the ringtone again
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (canShare) {
                        // Sharing uses buildListeningText and falls back to listening_to with the
                        // theme colour's name when that text is empty.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String mediaTitle = buildListeningText(audioItem);
                                if (mediaTitle.length() == 0) {
                                    mediaTitle = getString(R.string.listening_to,
                                            ColorNames.getName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, mediaTitle);
                            } else {
                                Toast.makeText(Radio53012.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio53012.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Info goes through progress dialog 3, whose onPrepareDialog starts the fetch for
                // pendingTrack.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download the item and play it when it is cached
                    if (playlist != null) {
                        AudioItem caching = playlist.getItem(position);
                        if (caching != null && caching.isDownloadable() && !caching.type.isLiveStream()) {
                            // Separate codes from RequestCodes.next keep the two PendingIntents
                            // apart, since the system reuses a PendingIntent whose request code
                            // and intent match an existing one.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = caching.title;
                            Intent playIntent = new Intent("velvomex.dubstep.music.ru.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", position);
                            playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio53012_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("velvomex.dubstep.music.ru.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio53012_PlaylistManager.createLoadIntent(this,
                                    "Radio53012_playlist.json");
                            playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent == null) {
                                Toast.makeText(Radio53012.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // With a bound cache service the download is requested directly.
                            // Otherwise a DOWNLOAD intent carries the same URI, the auto-play flag
                            // and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(caching.uri, false, true, autoplayIntent);
                            } else {
                                Intent i = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", caching.uri);
                                i.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", true);
                                i.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: {
                    // Not applicable to live streams
                    if (playlist != null) {
                        AudioItem caching = playlist.getItem(position);
                        if (caching != null && caching.isDownloadable() && !caching.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(caching.uri);
                            } else {
                                Intent i = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", caching.uri);
                                i.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                }
                break;
                case 13: {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem caching = playlist.getItem(position);
                        if (caching != null) {
                            audioCacheService.cancelDownload(caching.uri);
                        }
                    }
                }
                break;
                case 14:
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: {
                    // Pause and stop act only on the row that is current in the list the service
                    // holds.
                    boolean canPause = audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (canPause) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
                case 17: {
                    boolean canStop = audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (canStop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent toStop = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(toStop);
                    }
                }
                break;
                case 18: {
                    // Resets the row. If it is playing in the service, playback stops, and with a
                    // cache service its download progress returns to 0. The rows are redrawn only
                    // when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setDownloadProgress(playlist.getItem(position).uri, 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getItem(position).uri, 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                case 19: {
                    // Deletes the cached file directly, or through a DELETE intent to
                    // AudioCacheService.
                    if (playlist != null) {
                        AudioItem caching = playlist.getItem(position);
                        if (caching != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(caching.uri);
                            } else {
                                Intent i = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", caching.uri);
                                startService(i);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    // Called when our activity is first created.
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Get the local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio53012_activity_title);
        // The controls layout is inflated from the stub before the buttons are looked up, because
        // the buttons live in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id it has in radio_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        // The list and its layout manager must exist before refreshPlaylistView below, which
        // attaches the adapter and scrolls. Fixed size tells the RecyclerView that adapter changes
        // do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) themeColor = ColorNames.defaultColor(this);
        boolean showingInfo = false;
        // Restoring after recreation: the info-dialog flag, the pending fetch, the dialog texts,
        // the title and the menu flags come back under the keys onSaveInstanceState writes.
        if (bundle != null) {
            // Set various stashed away variables back to what they were before the orientation change
            showingInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch that was in flight counts as showing info, which later picks a zero age
            // limit for the list load.
            if (pendingTrack != null) showingInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // Get the intent extras
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay auto-play.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnConnect = false;
        // When the manager is not loading, a remote list is loaded from its saved file with a
        // one-day age limit of 86400000 ms, or 0 while the info dialog is up or pending. A local
        // list is built right here from the resource arrays. While the manager is loading, only
        // the flags and progress are restored, and the loaded broadcast delivers the list.
        if (!Radio53012_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio53012_track_types, R.array.Radio53012_track_files);
            if (playlistExpandable) {
                // This is a remote list so we need a refresh icon
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                // Expand the local items
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The local list is built synchronously with the stored shuffle mode and repeat
                // off, owned by this class, so the saved row can be restored at once.
                expander.name = "Radio53012/radio_playlist_327778_271569_53012";
                Playlist.PlaylistExpander tracks = expander
                        .fromResources(this, R.array.Radio53012_track_files,
                                R.array.Radio53012_track_titles,
                                R.array.Radio53012_track_descriptions,
                                R.array.Radio53012_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlayMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();
                // We need to set the list now to properly restore the index
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio53012_track_types, R.array.Radio53012_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio53012_PlaylistManager.isExpanding(this)) {
                // The expansion process is running, show the progress indicator
                updateRefreshIndicator();
            }
        }
        // We want the volume controls to adjust for streaming music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(Radio53012.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
        // -1 makes applyThemeColor take the colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info, and dialog 3 is the indeterminate progress shown while info
        // is fetched. Each is created once and prepared again by onPrepareDialog on every
        // showDialog.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(
                        this);
                trackInfoBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return trackInfoBuilder.create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(
                        this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds and prepares it afresh. Without a pending task the
                        // dialog is only dismissed.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced into the toolbar as an action with its icon; otherwise it is removed
        // from the menu.
        if (shareVisible) {
            MenuItem actionShare = menu.findItem(R.id.share);
            if (actionShare != null) {
                actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionShare != null) {
                    actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Only a remote list needs the refresh item
        if (needRefreshAction) {
            // A progress request made before the menu existed is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(Radio53012.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The info fetch is cancelled so its callback does not post dialogs to a destroyed
        // activity, and the service reference is dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemWasHandled = false;
        // Handled items return true. The shuffle items leave itemWasHandled false, so the
        // superclass still sees them after the mode changes.
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding, so the refreshed view scrolls back
                // to it.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemWasHandled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Radio53012.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                itemWasHandled = true;
                break;
            case R.id.share:
                String mediaTitle = "";
                // Share text is the service's now-playing text unless it is the no_track
                // placeholder, plus the URI for a downloadable item. Without a service track, the
                // playlist's current item is used; with neither, the theme colour's name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        mediaTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isDownloadable()) {
                        if (mediaTitle.length() > 0) mediaTitle += " ";
                        mediaTitle += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    mediaTitle = buildListeningText(playlist.getCurrentItem());
                }
                if (mediaTitle.length() == 0)
                    mediaTitle = getString(R.string.listening_to,
                            ColorNames.getName(this, themeColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, mediaTitle);
                startActivity(shareIntent);
                itemWasHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemWasHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemWasHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemWasHandled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent toStop = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(toStop);
                }
                // Stop falls through into default, which only breaks, so it still counts as
                // handled.
                itemWasHandled = true;
            default:
                break;
        }
        if (!itemWasHandled) return super.onOptionsItemSelected(item);
        else return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save preferences
        savePreferences();
        retainingInstance = false;
    }

    // Setup the dialog instance with a view
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section after the title shows its heading, divider and text only when its
                // value is non-empty, and hides all three otherwise. An empty title shows the
                // track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistHeadingLine != null)
                            artistHeadingLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistHeadingLine != null) artistHeadingLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumHeadingLine != null) albumHeadingLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumHeadingLine != null) albumHeadingLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearHeadingLine != null) yearHeadingLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearHeadingLine != null) yearHeadingLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastHeadingLine != null)
                            shoutcastHeadingLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastHeadingLine != null)
                            shoutcastHeadingLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionHeadingLine != null)
                            descriptionHeadingLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Restore the scroll position saved before rotation
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionHeadingLine != null)
                            descriptionHeadingLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Preparing the progress dialog starts the fetch. Live streams get listener stats,
                // unless the URI equals lastBadHtml, in which case the info dialog opens at once
                // without stats. Other items get tag info from a bundled asset or from the remote
                // file, and each path returns as soon as its task is running.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live stream, get the listener statistics
                        if (isDifferentFromLast(item.uri)) {
                            pendingTrack = item;
                            RemoteInfoTask2.DownloadListener statsCallback = new RemoteInfoTask2.DownloadListener() {
                                @Override
                                public void onStatsLoaded(ListenerStats stats) {
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // a missing page, or one that is no status page, is not asked for again
                                    if (code == RemoteInfoTask2.NO_PAGE || code == RemoteInfoTask2.NOT_STATS) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            RemoteInfoTask2 statsTask = new RemoteInfoTask2(statsCallback);
                            pendingTask = statsTask;
                            statsTask.execute(new String[] { item.uri });
                            return;
                        }
                        showTrackInfo(item, ListenerStats.empty());
                        return;
                    }
                    pendingTrack = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // A null info gives null fields. The title falls back to the item's
                            // title when empty or null, and album, artist and year may stay null,
                            // which hides their sections.
                            final String title = info != null ? info.title : null, album = info != null ? info.album : null,
                                    artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                            // Cleared before posting, so a cancel arriving in between finds no
                            // task.
                            pendingTask = null;
                            pendingTrack = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        // Get asset info
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Folder music and file a.mp3 give music/a.mp3; a null or empty folder
                            // uses the file name alone.
                            String assetPath = folder != null && !"".equals(folder) ?
                                    folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            return;
                        } catch (IOException e) {
                            // An unreadable asset still shows the basic info without stats, so the
                            // progress dialog does not stay up.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, ListenerStats.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Anything that is not an asset is read remotely from its URI.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[] { item.uri });
                    return;
                }
                // No pending track: the progress dialog is removed through a posted step.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types from requestRingtoneSet, and the sound is
        // set for pendingTrackIndex only when the first result is a grant. Any code clears the
        // pending request afterwards.
        switch (requestCode) {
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
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refresh the list if necessary
        if (playlistExpandable) {
            AdManager.refresh();
            // EXPANDED expands again from resources and SAVED reloads the file with a one-day age
            // limit; any other status leaves the list as it is.
            PlaylistStatus status = Radio53012_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle saveBundle) {
        super.onSaveInstanceState(saveBundle);
        // Store the state of the view in case of rotation
        if (pendingTrack != null) saveBundle.putParcelable("GettingTrackInfo", pendingTrack);
        saveBundle.putString("LastBad7Html", lastBadHtml);
        saveBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view and written only while the info dialog is
        // open.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                saveBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveBundle.putString("TrackInfoTitle", trackInfoTitle);
        saveBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        saveBundle.putString("TrackInfoArtist", trackInfoArtist);
        saveBundle.putString("TrackInfoYear", trackInfoYear);
        saveBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveBundle.putString("TrackInfoDescription", trackInfoDescription);
        saveBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saveBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        saveBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveBundle.putString("StatusText", statusText);
    }

    // Connects to AudioService and registers the broadcast receivers
    @Override
    protected void onStart() {
        super.onStart();
        // Get the source type now in case it changed
        sourceType = PodcastPreferences.getPlayerType(this);
        // Binds only once per start. The START intent carries player type 3, BIND_AUTO_CREATE
        // creates the service if needed, and onServiceConnected finishes the setup.
        if (!audioServiceBound && !bindingRequested) {
            bindingRequested = true;
            Intent startIntent = new Intent("velvomex.dubstep.music.ru.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Receivers are registered with the local broadcast manager, so only broadcasts sent
        // through it in this process arrive; onStop unregisters each one.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        broadcastFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        broadcastFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "velvomex.dubstep.music.ru.Radio53012.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        broadcastFilter);
            }
        }
        // Update the controls with the current service state
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // If the playlist is remote, save it here
        if (playlistExpandable
                && !Radio53012_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The cache sync task is cancelled so it stops walking the list once the screen is hidden.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bound service, or one whose bind is still in flight, is unbound. bindingRequested is
        // reset so that the next onStart binds again.
        if (audioServiceBound || bindingRequested) {
            // Unbinding even while the bind is still in flight drops the pending connection, so no
            // callback arrives for a stopped screen.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingRequested = false;
        }
        stopBlinking();
        // Unregister the broadcast receivers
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
        // Dropping the cached views makes the next start look them up again; a null title view
        // also lets refreshPlaybackUi set the title.
        trackTitleView = null;
        seekBar = null;
        // Make sure to hide the refresh indicator
        hideRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        // -1 means no primary colour. The dark colour goes to applyThemeColor, where -1 falls back
        // to the toolbar theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) controlsView.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(primaryDarkColor);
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
     * Receives the manager's results. LOADED and EXPANDED both adopt the manager's current list
     * with the default repeat mode and the stored shuffle mode and hand it to the service; only
     * LOADED saves it again, and only EXPANDED hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = false;
                // Decided before playlist is replaced, because isSameAs must compare the service's
                // list with the old one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    // The service has no playlist or has the one being replaced
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode playMode = getPlayMode();
                Playlist loaded = Radio53012_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // The service gets the new list when it had none or had the old one.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekable();
                    isLiveRadio();
                    refreshPlaybackUi();
                    // Restore blinking if it was stopped
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            } else if ("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so it is built from the resource arrays instead.
                expandPlaylist();
            } else if ("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode playMode = getPlayMode();
                Playlist loaded = Radio53012_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                // Hide the refresh indicator here
                hideRefreshIndicator();
            } else if ("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra ends handling. valueOf throws if the extra is not a
                // PlaylistStatus name. Only an expanding error hides the progress, since only
                // expanding shows it.
                String phase = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");
                if (phase == null) return;
                PlaylistStatus status = PlaylistStatus.valueOf(phase);
                switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshIndicator();
                        break;
                    default:
                        return;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, and ignores all of them while the service is
     * not playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) return; // Safety valve
            if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action)) {
                // Change the indicator state
                String sState = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
                intent.getIntExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an AudioService.PlaybackState name; Enum.valueOf throws on
                // anything else.
                switch (AudioService.PlaybackState.valueOf(sState)) {
                    // Preparing shows the new title, the pause button and a steady 0:00. Stopped
                    // resets progress and clears the title unless it is the no_track placeholder.
                    // Playing refreshes from the service, and Paused shows play and blinks the
                    // time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekable();
                        isLiveRadio();
                        refreshPlaybackUi();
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
                // Update the list to reflect changes
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION is in the milliseconds formatTime takes; a missing extra reads
                    // as 0.
                    int seekPosition = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                } else {
                    isLiveRadio();
                    int seekPosition = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            } else if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String nowPlaying = intent.getStringExtra("velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is replaced by an
                // empty title only when the service is stopped and the current title is neither
                // null nor the placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // We don't want to hide an error message
                    if (audioService == null || audioService.getState() != AudioService.PlaybackState.Stopped ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                    } else {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("velvomex.dubstep.music.ru.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one leaves it.
                String message = intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    // Synchronizes the cache state of the playlist items with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute. doInBackground dereferences it at once and reads the
         * activity's fields from the background thread.
         */
        Radio53012 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean updateUi = false;
            // Needs both a playlist and a cache service; otherwise no change is reported.
            if (currentPlaylist != null && radio.audioCacheService != null) {
                // Wi-Fi and download permission are sampled once for the whole pass.
                boolean onWifi = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    // Is the AudioService playing this playlist?
                    boolean isAudioServicePlayingItem = radio.playlist
                            .isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no row counts as current.
                    AudioItem currentPlaylistItem = isAudioServicePlayingItem
                            ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int max = radio.playlist.size();
                    updateUi = false;
                    // Stops early once cancelled. Each row's cache entry is reconciled with the
                    // disk and with the player.
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) continue;
                        String path = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentPlaylistItem);
                        if (radio.audioCacheService.hasItem(path)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(path);
                            // A flagged entry keeps its flag only on Wi-Fi with its file present;
                            // otherwise the flag is dropped.
                            if (cacheItem.cached) {
                                // Drop the temporary item if its file is gone
                                if (!(onWifi && radio.isCacheFileExisting(cacheItem.fileName))) {
                                    radio.audioCacheService.setItemFlag(path, false);
                                    updateUi = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Item is cached according to the DB but the file
                                // might not exist
                                if (onWifi && radio.isCacheFileExisting(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemFlag(path, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                updateUi = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // When downloads are allowed, queued entries that are downloadable and
                            // not live are queued again.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isAudioServicePlayingItem || !isCurrentItem)) {
                                // The item is no longer being played
                                radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                updateUi = true;
                            }
                        }
                        // The current row's entry follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused. In any other state the row is skipped
                        // without marking the UI dirty.
                        if (isAudioServicePlayingItem && isCurrentItem) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!radio.audioService.isPaused()) continue;
                                radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                            }
                            updateUi = true;
                        }
                    }
                } else {
                    // Without a service, only the cached flag and the DOWNLOADED state are
                    // reconciled, with the same Wi-Fi and file test. Each row with a cache entry
                    // that is not skipped marks the UI dirty.
                    int size = radio.playlist.size();
                    updateUi = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) continue;
                        String path = item.uri;
                        if (radio.audioCacheService.hasItem(path)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(path);
                            if (cacheItem.cached) {
                                if (onWifi && radio.isCacheFileExisting(cacheItem.fileName)) continue;
                                radio.audioCacheService.setItemFlag(path, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                if (onWifi && radio.isCacheFileExisting(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemFlag(path, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                            }
                            updateUi = true;
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cache = radio.audioCacheService;
            }
            // The flag goes to onPostExecute, which runs on the UI thread.
            return new Boolean(updateUi);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean updateUi = (Boolean) o;
            // Redraws the rows only when something changed and the task was not cancelled.
            if (!isCancelled() && updateUi && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
