/*
 * Runs a playlist-based audio player screen. It either builds a playlist from bundled resources or
 * asks a playlist manager service to load or expand one, shows the tracks in a list, and sends
 * play, pause, stop, next and previous commands to a bound audio service as start intents.
 * Receivers registered in onStart and removed in onStop carry the service's state, position, title
 * and error broadcasts, and the manager's load and expand results, back into the controls and the
 * list. Context-menu actions do several jobs: they set a track as ringtone, notification or alarm
 * sound after a settings-permission and storage-permission chain, share a text, drive a cache
 * service, or show a track-info dialog filled by background tasks. Shuffle and repeat modes and
 * the list scroll position are kept in shared preferences, and dialog and refresh state are kept
 * in the instance-state bundle across rotation.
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
 * Activity for one radio playlist screen. It is the click listener for its control buttons and the
 * item-click and context-menu listener handed to its PlaylistAdapter, so taps and long-presses on
 * list rows come back through onTrackClicked and populateContextMenu.
 */
public class Radio52992 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Track list. Its adapter is always a PlaylistAdapter created or updated in refreshAdapter,
     * and several methods cast getAdapter() to that type. It is looked up in onCreate before any
     * method that dereferences it runs.
     */
    protected RecyclerView recyclerView;

    /**
     * Linear layout manager of the list. savePlaybackState reads the first fully visible position
     * from it and refreshAdapter scrolls back to that saved position.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Obtained in onCreate. It must exist before onStart registers the three receivers and until
     * onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Non-null only while registered: onStart creates and registers it only when it is null, and
     * onStop unregisters it and sets it back to null, so each start/stop pair registers exactly
     * once.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Registered and cleared with the same null-means-unregistered rule as the audio service
     * receiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives playlist manager results. It follows the same null-means-unregistered rule, so load
     * or expand results that arrive while the activity is stopped are not handled here.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * onStop cancels this task with interruption and clears the field, so a background pass never
     * outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Static, so every instance shares one helper. isParentReachable asks it about the "material"
     * key.
     */
    private static AndromoActivity.ParentHelper themeChecker = new AndromoActivity.ParentHelper();

    private static boolean defaultEnabled = true;

    // code to post/handler requests to the UI thread
    private final Handler handler = new Handler();

    /**
     * True when Playlist.isExpandable reports that the track resources can be expanded. The
     * playlist then comes from the manager service through loadPlaylist or expandPlaylist instead
     * of being built directly in onCreate. onStop, onRestart and onSaveInstanceState act on it.
     */
    private boolean playlistExpandable;

    /**
     * Set in onServiceConnected from the binder's weak-style reference and cleared in onDestroy.
     * Almost every use checks it for null first, because commands issued before binding completes
     * must not reach a missing service.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection when the cache service binds. When it is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with an intent that carries
     * the same request.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBound becomes true only after the connection callback runs, and serviceBinding
     * becomes true as soon as bindService is called. onStart binds only when both are false, which
     * prevents a second bind while the first is pending. onStop unbinds if either is set and then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Tracks the cache service connection. It is set on connect and cleared on disconnect together
     * with cacheHolder.
     */
    private boolean cacheBound;

    /**
     * Set when the framework asks for a non-configuration instance, which happens on a
     * configuration change, and reset in onPause.
     */
    private boolean retainingInstance;

    // things to set on the menu
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh request made before the options menu exists. onCreateOptionsMenu calls
     * startRefreshing again when it sees the flag. It is saved in and restored from the instance
     * state so a rotation during expansion keeps the spinner.
     */
    private boolean startProgressWhenReady;    // checked when refresh menu item is created
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it when the playlist is
     * expandable, and it is restored after rotation.
     */
    private boolean needRefreshAction;

    // info for the track info dialog
    boolean showingTrackInfo;
    /**
     * The track-info text fields are written by showTrackInfo or by the metadata listener in
     * onPrepareDialog before dialog 2 is shown, and onPrepareDialog reads them to fill that
     * dialog. They are all saved in and restored from the instance state, so the dialog reappears
     * with the same content after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the info dialog. onSaveInstanceState reads it from the
     * view, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The last stream URI whose status page was reported missing or not a stats page. isNewHtml
     * compares against it to skip a repeat fetch. It is volatile because the remote task's error
     * callback writes it and the UI thread reads it.
     */
    volatile String lastBadHtml;
    /**
     * The metadata or stats task currently running. It is cancelled when the progress dialog is
     * cancelled or in onDestroy, and it is cleared whenever its result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. onPrepareDialog for dialog 3 reads it to start the fetch.
     * It is saved as a parcelable so a rotation during the fetch restarts it, and it is cleared
     * once the info is shown.
     */
    AudioItem pendingTrackInfoItem;

    private String statusText;      // track title, restored in onCreate on rotation

    /**
     * Control views are looked up lazily with findViewById and cached. trackTitleView and
     * progressBar are dropped in onStop and in playTrack, so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private Playlist playlist;
    private CacheBinding cacheHolder;

    /**
     * Last vibrant swatch color applied to the control bar background, kept only when it is not
     * white.
     */
    private int toolbarColor;       // color of the Toolbar at the top of the screen
    /**
     * -1 means unset. onCreate replaces it with ColorNames.defaultColor, and the share actions
     * fall back to this color's name when no track text can be built.
     */
    int themeColor = -1;    // color to define the theme

    /**
     * Track index requested through the launching intent's "AutoPlayTrack" extra, with -1 meaning
     * none. Either onServiceConnected or refreshAdapter consumes it, whichever first has both a
     * playlist and a service, and then resets it to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once both playlist and service are ready. onCreate sets it
     * false, and both consumers clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Toggled by each blinker tick. It decides whether the next tick shows or hides the time view.
     */
    private boolean timeVisible = false;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Pending ringtone request. The type is 1, 2 or 3 (ringtone, notification, alarm) and doubles
     * as the permission request code; the request code holds the track position. -1 in both means
     * nothing is pending. Every dialog, permission and settings outcome resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingRequestCode = -1;
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;      // from Display
    /**
     * A single Toast is reused, so a new message replaces the visible one instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Text and icon color for the control bar. applyThemeColors overwrites it and accentTint from
     * the toolbar theme or swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentTint = 0xDFFFFFFF;

    /**
     * Context-menu feature switches. Ringtone, notification and alarm items are added and handled
     * only when their flag is true, and the ringtone item also needs telephony. Sharing is on by
     * default and shareAsAction pins the share item in the toolbar.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Each tick flips the time view between visible and invisible, so the elapsed time blinks. It
     * is started when playback of this playlist pauses. Every other state and onStop stop it and
     * force the view back to visible, so the time is never left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Second step of the ringtone chain, after write-settings access. It stores the type and
     * position first so the rationale dialog and onRequestPermissionsResult can finish the request
     * later. Without storage permission it either explains and then requests, or requests at once.
     * In both cases it passes the type as the request code, so the result callback maps 1, 2 and 3
     * back to a sound type. With permission held it calls setAsSound directly; for example, type 2
     * for position 5 calls setAsSound(5, TYPE_NOTIFICATION).
     */
    private void requestStoragePermissionAndSet(int type, int requestCode)
    {
        pendingPermissionType = type;
        pendingRequestCode = requestCode;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The framework reports that the user denied before, so a confirm dialog explains the
            // need first. Only OK leads to the actual permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending type, which is how
                                    // onRequestPermissionsResult knows which sound to set when the
                                    // grant comes back.
                                    ActivityCompat.requestPermissions(Radio52992.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;

                                // Cancel or any other button abandons the request. Clearing both
                                // values keeps a later settings result from resuming it.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // clear the pending vars
                                    pendingPermissionType = -1;
                                    pendingRequestCode = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // clear the pending vars
                            pendingPermissionType = -1;
                            pendingRequestCode = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else
        {
            // already have the needed permission
            switch (type)
            {
                // Types 1, 2 and 3 map to ringtone, notification and alarm sound. Any other value
                // sets nothing, but the pending values are still cleared below.
                case 1:
                    setAsSound(requestCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(requestCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(requestCode, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // clear the pending vars
            pendingPermissionType = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit in
     * milliseconds as an extra. The outcome comes back asynchronously as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one makes PlaylistManagerReceiver expand the
     * playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        // create the PlaylistManager intent
        Intent managerIntent = new Intent("velvomex.dubstep.music.ru.Radio52992.PlaylistManager.action.LOAD", null, Radio52992.this,
            Radio52992_PlaylistManager.class);

        managerIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio52992_playlist.json");
        managerIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        // launch the Playlist service
        startService(managerIntent);
    }

    /**
     * Player service connection. On connect it keeps the service, marks it bound and updates the
     * UI, then restarts the blinker if this playlist is paused. When a playlist is already present
     * it then settles which copy both sides use and runs any pending autoplay.
     */
    private ServiceConnection playlistConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service object. The value it returns can be
            // null, which is why the rest of the callback checks audioService first.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;

            // update the UI
            updateUi();

            if (audioService != null)
            {
                // The blinker is stopped in onStop, so a rebind to a paused track must start it
                // again.
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    // start the blinking if we're paused
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }

                // if we've already got the playlist...
                if (playlist != null)
                {
                    Playlist restoredPlaylist = audioService.getPlaylist();

                    // There are three cases. A service with no or an empty playlist adopts this
                    // screen's playlist. A service holding one with the same content keeps its
                    // object, which carries the play position, and this screen switches to it and
                    // updates the adapter. A service playing a different playlist is left
                    // untouched.
                    if (restoredPlaylist == null || restoredPlaylist.size() == 0)
                    {
                        // use this class's Playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSameAs(restoredPlaylist))
                    {
                        // use the restored Playlist
                        playlist = restoredPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            // refresh the adapter
                            adapter.setPlaylist(playlist);
                        }
                    }

                    // An explicit index wins over a pending start at track 0. Both are cleared
                    // after playing so a later reconnect does not restart playback.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);

                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        // Only the bound flag is cleared. audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // here when service disconnects
            serviceBound = false;
        }
    };

    /**
     * Cache service connection. On connect it keeps the service, then makes the shared cache file
     * current before merging this screen's own cache file into it. The order matters, because the
     * merge targets whichever file is current.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio52992_cache.dat");
        }

        // Dropping cacheHolder together with the flag keeps no state tied to the lost connection.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // here when service disconnects
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Builds the share text for a track. Metadata goes in brackets after the title in album,
     * artist, year order, separated by commas. Title "Song" with artist "Band" and year "1999"
     * gives "Song (Band, 1999)"; with only album "LP" it gives "Song (LP)". Stream items add a
     * space and their URI. Without a title the URI alone is used. A null item, or one with neither
     * title nor URI, gives an empty string, so callers can fall back to their own text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        String title = "";

        if (item != null)
        {
            // A null item skips all of this and the empty title yields an empty result.
            title = item.title;

            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // tag the title with any available metadata
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Metadata follows in album, artist, year order with commas. Album "LP" plus year
                // "1999" with no artist gives "Song (LP, 1999)", and year "1999" alone gives "Song
                // (1999)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    // start with the title
                    title += " (";

                    if (hasAlbum)
                    {
                        // add album name
                        title += album;

                        if (hasArtist)
                        {
                            // add artist
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            // add year
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        // add artist
                        title += artist;

                        if (hasYear)
                        {
                            // add year
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        // add year
                        title += year;
                    }
                    title += ")";
                }
                // Reached only when a title exists. A live stream appends a space and its URI
                // after the title and any bracketed metadata.
                if (item.type.isLiveStream())
                {
                    // include the stream info in the title
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else
            {
                // no title; use the URI, if any
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    title = item.uri;
                }
            }
        }
        // The text is wrapped in the listening_to format string. An empty title yields an empty
        // string, so callers can substitute the theme color name.
        nowPlaying = title != null && title.length() > 0 ? getString(R.string.listening_to, title) : "";

        return nowPlaying;
    }

    /**
     * Called with a stream's listener stats, or with ListenerStats.empty() when the stream URI is
     * already known to have no stats page. The fetch is over, so the task and pending item are
     * cleared at once. The dialog work is posted to the handler because the stats callback may run
     * off the UI thread: it removes the progress dialog, fills the fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats info)
    {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);

                    String statusFormat = "";
                    String listenerFormat = "";
                    String peakFormat = "";
                    String maxFormat = "";
                    String bitrateFormat = "";

                    // Only real server info, not ListenerStats.empty(), adds the stream title under
                    // the track title. It also fills the Shoutcast block with status, listeners,
                    // peak, maximum and bitrate, one per line.
                    if (info != null && info != ListenerStats.empty())
                    {
                        // The platform line separator puts each stat on its own line and leaves a
                        // blank line between the item title and the stream's song title. A stream
                        // with no song title shows only the item title.
                        String newline = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status counts as online and zero as offline. The listener line
                        // takes current and unique counts, followed by the peak, maximum and
                        // bitrate lines.
                        statusFormat = getString(info.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                        listenerFormat = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        peakFormat = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        maxFormat = getString(R.string.metadata_max_listeners, info.maxListeners);
                        bitrateFormat = getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = statusFormat + newline + listenerFormat + newline
                            + peakFormat + newline + maxFormat + newline + bitrateFormat;
                    }
                    else
                    {
                        // set up the Shoutcast date display
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // set up the metadata display
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Stream stats carry no artist, album or year, so those sections are cleared
                    // and onPrepareDialog hides them. The description comes from the playlist
                    // item.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // show the track info
                    showingTrackInfo = true;
                    // All fields must be set before this call, because showDialog triggers
                    // onPrepareDialog, which reads them to fill the views.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from the last one rejected as having no stats page. A
     * null URI gives false, so onPrepareDialog shows empty stats without starting a fetch.
     */
    private boolean isNewHtml(String html)
    {
        // this html is new if it's not the last bad URI
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The same click listener serves OK and Cancel, and the button is told apart by the which
     * argument. Back or an outside tap goes only to the cancel listener, so callers clear their
     * pending state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Pause shows only when the service reports playing and its playlist matches this screen's. A
     * service playing another screen's playlist leaves Play visible here.
     */
    private void updateControls(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlayingPlaylist();
        if (this.playButton == null)
        {
            // look up the Play button
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null)
        {
            // look up the Pause button
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * First step of the ringtone chain when the app may not write system settings. It stores the
     * request, and on OK it opens the system write-settings screen with request code 50.
     * onActivityResult resumes with requestStoragePermissionAndSet once access is granted, and
     * clears the request otherwise.
     */
    private void requestSettingsPermission(final int type, final int requestCode)
    {
        pendingPermissionType = type;
        pendingRequestCode = requestCode;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                // launch the Settings screen
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen directly on this app's
                                // entry.
                                intent.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // clear the pending vars
                            pendingPermissionType = -1;
                            pendingRequestCode = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // clear the pending vars
                    pendingPermissionType = -1;
                    pendingRequestCode = -1;
                }
            });
    }

    /**
     * Empty or null text shows nothing. The Toast is created once and its text is replaced on each
     * later call.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be the
     * same object. The mode name is saved under "PLAYLIST_MODE", which getPlaylistMode reads
     * before anything else, so the choice survives reloads. Menu items pass null and show no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String description)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // remember the mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes synchronously, so an immediate getPlaylistMode call already sees
                // the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0)
        {
            showToast(description);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the local playlist field, and its
     * name is saved under "REPEAT_MODE". A null or empty description skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // remember the mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0)
        {
            showToast(description);
        }
    }

    /**
     * Needs the cache service to turn a cache file name into a full path. Without the service, or
     * with an empty name, the file counts as missing.
     */
    private boolean cacheFileExists(String filePath)
    {
        // check if the cached file is actually on disk
        return audioCacheService != null && filePath != null && filePath.length() > 0 &&
            new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * White is the value that selects the toolbar theme's own text color; onCreate passes it, and
     * so does a swatch with white primary text. Any other color is used as given. If the theme
     * attribute resolves to 0, textColor keeps its previous value. accentTint starts as the text
     * color and is replaced by the theme's tint when a toolbar theme exists. Only the play, pause
     * and stop icons and the title and time texts are recolored here.
     */
    private void applyThemeColors(int buttonTextColor)
    {
        if (buttonTextColor == android.graphics.Color.WHITE)
        {
            int toolbarTheme = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context themedContext = ThemeAttrs.resolveTheme(this, toolbarTheme);
                this.textColor = ThemeAttrs.getTextColor(themedContext);
            }
        }
        else
        {
            this.textColor = buttonTextColor;
        }
        this.accentTint = this.textColor;
        int toolbarTheme = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context themedContext = ThemeAttrs.resolveTheme(this, toolbarTheme);
            this.accentTint = ThemeAttrs.getTintColor(themedContext, this.textColor);
        }
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null)
        {
            // SRC_IN paints the chosen color only where the icon has pixels, so the icon keeps its
            // shape and takes the text color.
            playBtn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null)
        {
            pauseBtn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(this.textColor);
        }
        TextView curTime = (TextView) findViewById(R.id.time_current);
        if (curTime != null)
        {
            curTime.setTextColor(this.textColor);
        }
        ImageView stopBtn = (ImageView) findViewById(R.id.stop);
        if (stopBtn != null)
        {
            stopBtn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // the ringtone status is not shown
            if (!"velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "velvomex.dubstep.music.ru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Negative positions are ignored. playTrack sets the playlist index itself, so no other check
     * is needed here.
     */
    @Override
    public void onTrackClicked(int position)
    {
        if (position < 0)
        {
            return;
        }

        // set index here to make sure it's valid before we start
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item's group id encodes the action and its item id encodes the row position, which
     * onContextItemSelected decodes. An invalid index adds no items at all. Group 6 (track info)
     * needs a non-null item. Ringtone needs its flag and a telephony-capable device, and
     * notification, alarm and share need only their flags.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                // add items to set ringtone or notification
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                // add item to share the track
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Decodes the group id as the action and the item id as the track position. An id of -1 goes
     * to the superclass. Groups 1 to 3 first check that system settings may be written: if so they
     * go straight to the storage-permission step, otherwise to the settings screen, and both paths
     * end in setAsSound. A disabled group breaks out of the switch and still reports the item as
     * handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = -1;

        // the item id is the track position
        int id = menuItem.getItemId();
        if (id != -1)
        {
            position = id;

            // get the type of item we've been asked to do something to
            int type = menuItem.getGroupId();

            Intent intent;
            switch (type)
            {
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            // set it as the ringtone
                            requestStoragePermissionAndSet(1, position);
                        }
                        else
                        {
                            requestSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            // set it as the notification
                            requestStoragePermissionAndSet(2, position);
                        }
                        else
                        {
                            requestSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            // set it as the alarm sound
                            requestStoragePermissionAndSet(3, position);
                        }
                        else
                        {
                            requestSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;

                // Shares the selected track rather than the playing one. The text comes from
                // buildNowPlayingText and falls back to the theme color's name when that is empty.
                case 4:
                    if (shareEnabled)
                    {
                        // create the sharing intent
                        intent = null;
                        if (playlist != null)
                        {
                            // use the requested position
                            AudioItem item = playlist.getItem(position);
                            if (item != null)
                            {
                                String nowPlaying = buildNowPlayingText(item);
                                if (nowPlaying.length() == 0)
                                {
                                    // use the color name
                                    nowPlaying = getString(R.string.listening_to,
                                        ColorNames.getName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            // start the user chooser activity
                            startActivity(intent);
                        }
                        return true;
                    }
                    break;

                // Only records the item and shows progress dialog 3. onPrepareDialog for that
                // dialog starts the actual metadata fetch.
                case 6:
                    // get the requested item
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            item.type.isLiveStream();
                            this.pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads a non-stream track and has it played afterwards. A PLAY intent for
                // AudioService carries the index, player type, playlist id, manager prefix and
                // optional title. A nested PendingIntent lets the service reload this playlist
                // from its JSON file. The whole intent is wrapped in a service PendingIntent and
                // handed to the cache service, directly when bound or inside a DOWNLOAD start
                // intent otherwise.
                case 11:
                    if (playlist != null)
                    {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // create a Intent with its own ID to launch the correct pendingIntent
                            final int pendingId = RequestCodes.next();

                            final Playlist mPlaylist = playlist;
                            final int mPosition = position;
                            final String mTitle = item.title;
                            Intent pendingIntent = new Intent("velvomex.dubstep.music.ru.audio.action.PLAY", null, this, AudioService.class);
                            pendingIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", mPosition);
                            pendingIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);

                            if (mPlaylist != null)
                            {
                                pendingIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID", mPlaylist.id);
                            }
                            pendingIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX", Radio52992_PlaylistManager.getPrefix());

                            if (mTitle != null && !mTitle.isEmpty())
                            {
                                pendingIntent.putExtra("velvomex.dubstep.music.ru.extra.TITLE", mTitle);
                            }
                            // add a PendingIntent so other Service can reload playlist from our local storage
                            Intent loadIntent = Radio52992_PlaylistManager.createLoadIntent(this,
                                "Radio52992_playlist.json");
                            pendingIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio52992.this, RequestCodes.next(), loadIntent, 0));

                            // get the PendingIntent for the intent
                            PendingIntent notifyIntent = PendingIntent.getService(this, pendingId, pendingIntent, 0);

                            if (notifyIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(item.uri, false, true, notifyIntent);
                                }
                                else
                                {
                                    // create an intent so we can get the new service object in onServiceConnected
                                    Intent cacheIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);

                                    cacheIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT", notifyIntent);

                                    // launch the service
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;

                // Caches a non-stream track without playing it. The fallback start intent sets
                // AUTOPLAY to false.
                case 12:
                    // cache the requested item
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri);
                            }
                            else
                            {
                                // create an intent so we can get the new service object in onServiceConnected
                                intent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);

                                intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", item.uri);
                                intent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false);

                                // launch the service
                                startService(intent);
                            }
                        }
                    }
                    return true;

                // Cancelling needs the bound cache service. When it is not bound, nothing is
                // cancelled but the item still counts as handled.
                case 13:
                    // cancel the cache, if possible
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;

                // Both groups play the selected track the same way a row tap does.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pauses only when the service holds this playlist and the selected row is its
                // current track. A long-press on another row does nothing.
                case 16:
                    // pause the currently-playing track
                    if (audioService != null && playlist != null)
                    {
                        boolean playingSelected = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                        if (playingSelected)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // create an Intent with the desired service player action
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    return true;

                // Stops under the same rule as pause: only the current track of this playlist is
                // affected.
                case 17:
                    // stop the currently-playing track
                    if (audioService != null && playlist != null)
                    {
                        boolean playingSelected = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                        if (playingSelected)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // create an Intent with the desired service player action
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    return true;

                // When the selected track is playing, playback is stopped before its download
                // progress is set to 0. A track that is not playing only needs the progress reset,
                // and that happens only if the cache service is bound.
                case 18:
                    // reset the download progress
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                        boolean refresh = false;

                        if (isPlaying)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.stopPlayback();

                            if (audioCacheService != null)
                            {
                                // reset the download progress for the item to zero
                                audioCacheService.setDownloadProgress(playlist.getItem(position).uri, 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            // reset the download progress for the item to zero
                            audioCacheService.setDownloadProgress(playlist.getItem(position).uri, 0);

                            refresh = true;
                        }
                        if (refresh)
                        {
                            // refresh the progress, which may not be updated in time otherwise
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                // Removes the cached file through the bound service, or through a DELETE start
                // intent when the service is not bound.
                case 19:
                    // delete the cache entry, if any
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                            else
                            {
                                // create an intent so we can get the new service object in onServiceConnected
                                intent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);

                                intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", item.uri);

                                // launch the service
                                startService(intent);
                            }
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        else
        {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Has no actions to handle.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // nothing to update
        }
    }

    /**
     * Compares content with isSameAs rather than object identity, so a playlist restored by the
     * service still counts as this screen's own.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Turns audio service broadcasts into control updates. Any broadcast arriving while the
     * service plays a different playlist is dropped, so another screen's playback cannot change
     * this screen. STATE_CHANGED updates buttons, blinker, progress and title. POSITION_CHANGED
     * updates progress and time, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows its
     * message. TRACK_CHANGED is registered but matches none of the branches.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                // ignore intents from other playlists
                return;
            }

            if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action))
            {
                // handle new state
                String state = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
                intent.getIntExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);

                // The state extra must be an exact PlaybackState name, because Enum.valueOf throws
                // for an unknown or null name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // On stop, progress and time reset to zero, Play is shown, and the time is
                    // forced visible. The title is cleared unless it already shows the no_track
                    // text, so that placeholder stays.
                    case Stopped:
                        if (progressBar == null)
                        {
                            // get the progress bar
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updateControls(false);

                        if (blinker != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            // remove the status text
                            setTrackTitle("");
                        }
                        break;

                    // Paused keeps the last position on screen and starts the blinker so the time
                    // flashes.
                    case Paused:
                        // update the controls
                        updateControls(false);

                        // start the blinker
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    // Preparing shows the service's title for the new track and resets progress
                    // and time. Play is swapped for Pause before audio starts.
                    case Preparing:
                        // clear the old track, in case the name has changed
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // update the controls
                        updateControls(true);

                        if (blinker != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // updateUi also schedules progressUpdater, which keeps the time moving while
                    // playing.
                    case Playing:
                        // update the UI
                        updateUi();

                        // update the controls
                        updateControls(true);
                        if (blinker != null)
                        {
                            // stop the blinker now
                            if (timeCurrentView != null)
                            {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                }

                // notify controller on this track that state changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn after every state change so row indicators match the new
                // state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action))
            {
                // handle change to new audio position (in milliseconds)
                if (progressBar != null)
                {
                    // The position is in milliseconds and also drives the seek bar. Without a seek
                    // bar only the time text changes.
                    int newPosition = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                }
                else
                {
                    int newPosition = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            }
            else if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // handle change to new track
                String nowPlayingText = intent.getStringExtra("velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track string. While the service is stopped with a
                // real title on screen, an incoming title is blanked; for example, text "Song"
                // arriving while stopped with "Other" shown sets the title to "".
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    // clear the text
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    // ignore track title if stopped
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("velvomex.dubstep.music.ru.broadcast.ERROR".equals(action))
            {
                // display the error message
                String errorMessage = intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The text is stored before it is shown, so onSaveInstanceState can save it even when the view
     * does not exist. The view is looked up lazily because onStop and playTrack drop the cached
     * reference.
     */
    private void setTrackTitle(String statusText)
    {
        this.statusText = statusText;

        if (trackTitleView == null)
        {
            // get the track title
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            // show the current status
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED both adopt the manager's current
     * playlist with repeat OFF and the stored shuffle mode, merge the service's play position, and
     * refresh the list. LOADED also saves the playlist, updates the UI and restarts the blinker.
     * EXPANDED also stops the refresh indicator. NOT_LOADED starts an expansion, and an expansion
     * error only stops the indicator. PLAYLIST_SAVED is registered but changes nothing here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("velvomex.dubstep.music.ru.Radio52992.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // check if this is loading for the same thing currently playing
                boolean playlistActive = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // get the loaded audio items
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // playlistActive was computed above against the old playlist, before it is
                // replaced. A service holding the previous copy, or no playlist at all, is
                // therefore switched to the new one below.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // create a playlist, loading possible prior track data
                Playlist restoredPlaylist =
                    Radio52992_PlaylistManager.getCurrentPlaylist();

                // If the manager holds no playlist, nothing on screen changes.
                if (restoredPlaylist != null)
                {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merging the service's current index comes before the adapter refresh so the
                    // list first draws with the right current track.
                    syncPlaylists();

                    refreshAdapter();

                    // save as new items were loaded
                    savePlaylist();

                    // check if the new one is active
                    if (playlistActive)
                    {
                        // hook up the current activity
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // update the UI
                    updateUi();

                    // set the blinker, in case we aren't playing
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // start the blinking if we're paused
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("velvomex.dubstep.music.ru.Radio52992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is built again from resources through
                // the manager.
                expandPlaylist();
            }
            else if ("velvomex.dubstep.music.ru.Radio52992.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // check if the new one is active
                boolean playlistActive = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // restore track data from last use of these tracks
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // create a playlist, loading possible prior track data
                Playlist restoredPlaylist =
                    Radio52992_PlaylistManager.getCurrentPlaylist();

                if (restoredPlaylist != null)
                {
                    playlist = restoredPlaylist;    // in case we need it later
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylists();

                    refreshAdapter();

                    // check if the new one is active
                    if (playlistActive)
                    {
                        // hook up the current activity
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // stop the progress control
                stopRefreshing();
            }
            else if ("velvomex.dubstep.music.ru.Radio52992.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra must be a PlaylistStatus name, because valueOf throws
                    // otherwise.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            // stop the progress control
                            stopRefreshing();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the disk and
     * network state. It returns whether any record changed, and onPostExecute then redraws the
     * list. radio must be assigned before execute, because every step reads the activity's
     * playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist, services and list this task works on.
         */
        Radio52992 radio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // re-sync the playlist items with their Cache item status
            Playlist playlist = radio.playlist;
            boolean refreshNeeded = false;

            if (playlist != null && radio.audioCacheService != null)
            {
                // Both network checks are read once, so the whole pass uses one consistent
                // snapshot.
                final boolean isOnWiFi = NetworkState.isWifi();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (radio.audioService != null)
                {
                    // make sure the current item is noted as being PLAYING, PAUSED or STREAMING
                    boolean playlistActive = radio.playlist.isSameAs(radio.audioService.getPlaylist());

                    // When this playlist is not the service's, the empty item is compared instead
                    // of the service's current item, so no row is treated as current.
                    AudioItem currentItem = playlistActive ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.playlist.size();
                    // The loop checks isCancelled before each item, so the cancel in onStop ends
                    // the pass between items.
                    for (int i = 0; i < count && !this.isCancelled(); ++i)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            if (radio.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);

                                // A cached (offline-flagged) item keeps its flag only when on
                                // Wi-Fi and its file exists. For example, the same item on mobile
                                // data loses the flag.
                                if (cacheItem.cached)
                                {
                                    if (!(isOnWiFi && radio.cacheFileExists(cacheItem.fileName)))
                                    {
                                        // remove the OFFLINE flag
                                        radio.audioCacheService.setItemFlag(uri, false);
                                        refreshNeeded = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded item without the flag gains it when on Wi-Fi
                                    // and its file exists. Otherwise its state drops back to NONE.
                                    if (isOnWiFi && radio.cacheFileExists(cacheItem.fileName))
                                    {
                                        // add a OFFLINE flag
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        // remove the DOWNLOADED bit to get the state to NONE
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshNeeded = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only on an unmetered network,
                                // and only if they are downloadable and not live. PLAYING or STREAMING
                                // records are reset to STOPPED unless they belong to the current
                                // item of the active playlist.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    // download anything that is waiting
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!playlistActive || !isCurrentItem))
                                {
                                    // we aren't playing; reset item status to stopped
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    refreshNeeded = true;
                                }
                            }
                            // For the active playlist's current item, the record mirrors the
                            // service: streaming, playing or paused. A service that is neither
                            // playing nor paused leaves the record unchanged.
                            if (playlistActive && isCurrentItem)
                            {
                                CacheItem.CacheState cacheState;
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                    {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!radio.audioService.isPaused())
                                    {
                                        // Skips the status write and the refresh mark for a
                                        // stopped current item.
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                radio.audioCacheService.setItemStatus(uri, cacheState);
                                refreshNeeded = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the offline flag and downloaded state are
                    // reconciled. Queued downloads and play states are left alone.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (radio.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached)
                                {
                                    if (isOnWiFi && radio.cacheFileExists(cacheItem.fileName))
                                    {
                                        // Nothing changed for this item, so it is not counted
                                        // toward the refresh.
                                        continue;
                                    }
                                    // remove the OFFLINE flag
                                    radio.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    // Only cached or downloaded records need reconciling here, so
                                    // any other state is skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (isOnWiFi && radio.cacheFileExists(cacheItem.fileName))
                                    {
                                        // add a OFFLINE flag
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        // remove the DOWNLOADED bit to get the state to NONE
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshNeeded = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService service = radio.audioCacheService;
            }
            // AsyncTask is used with raw types here, so the flag is boxed into an Object and
            // unboxed in onPostExecute.
            return new Boolean(refreshNeeded);
        }

        /**
         * Records are changed in place as the pass runs, so cancelling has nothing to undo.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean refreshNeeded = (Boolean) result;
            // A cancelled task does not redraw the list even if it changed records first.
            if (!this.isCancelled() && refreshNeeded)
            {
                if (radio.recyclerView != null)
                {
                    // refresh the main adapter
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Marks that the activity is going through a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Screen title string used for analytics.
        return getString(R.string.Radio52992_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent activity class names come from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shows the current playlist in the list. It creates the adapter the first time, or gives the
     * existing one the new playlist, then scrolls back to the saved position. If both playlist and
     * service exist, it runs any pending autoplay. It returns at once before onCreate has set up
     * the list.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            // not initialized yet
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed three times, as context and as both row listeners, together
            // with this screen's row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio52992));
        }
        else
        {
            // update the existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll to previous position, if available
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // With no saved position the list scrolls to the top.
            final int listIndex = prefs.getInt("listIndex", 0);

            // scroll to the place in the list at which we paused
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // An explicit autoplay index plays only if the service is stopped, or paused on a
            // different playlist, so it never interrupts this playlist's playback. The index is
            // cleared either way, so it is tried once.
            if (autoPlayTrack >= 0)
            {
                Playlist audioServiceList = audioService.getPlaylist();

                // start from the given track
                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                        !playlist.isSameAs(audioServiceList)))
                {
                    // autoplay requested and possible
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    // Nothing is pending, so there is nothing to play or clear.
                    return;
                }

                Playlist audioServiceList = audioService.getPlaylist();

                // start from the first track
                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                        !playlist.isSameAs(audioServiceList)))
                {
                    // autoplay requested and possible
                    playTrack(0);
                }
            }
            // The pending flag is cleared whether or not playback started.
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file holding shuffle and repeat modes. It is separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("velvomex.dubstep.music.ru.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Resolution order: stored preference, then this playlist's mode, then the service's mode,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffle = null;

        // use the stored mode, if any
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null)
        {
            shuffle = Playlist.ShuffleMode.valueOf(storedMode);
        }

        if (shuffle == null)
        {
            // use the current value, if possible
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }

    /**
     * Saves the first fully visible row, with NO_POSITION (an empty list or no fully visible row)
     * saved as 0. With a playlist it also saves the player state name and current index. Without a
     * layout manager nothing is saved.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = (listIndex == RecyclerView.NO_POSITION) ? 0 : listIndex;

            // save the index
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands this screen's playlist to the service while keeping the service's play position. When
     * the service holds a different object with the same content, the playing track's index is
     * carried over. Its own index is used if it matches the service's current item; otherwise that
     * item is found in this playlist by identity and then by URI. For example, a service at index
     * 4 whose item 4 is current sets this playlist to 4.
     */
    private void syncPlaylists()
    {
        Playlist restoredPlaylist =
            playlist;

        if (audioService != null && restoredPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                if (audioServicePlaylist != playlist)
                {
                    // resuming a different playlist than we saved
                    if (!audioServicePlaylist.isSameAs(restoredPlaylist))
                    {
                        // A different playlist is playing, so neither the index nor the service's
                        // playlist is touched.
                        return;
                    }

                    // grab the index of the playing track, in case it changed
                    int index = audioServicePlaylist.getCurrentIndex();

                    // An index of -1, or one whose item is no longer the current item, means the
                    // list changed, so the item is searched for.
                    if (index == -1 ||
                        !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        // get the playing item, to get its data for the merge
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // adjust the playing track index, if needed
                            index = restoredPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                // try it by URI
                                index = restoredPlaylist.indexOf(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // update the retained playlist index to the most recent playing track's
                    if (restoredPlaylist.isValidIndex(index))
                    {
                        restoredPlaylist.setCurrentIndex(index);
                    }
                }

                // make sure the player state gets saved for the next reload
                restoredPlaylist.playerState = audioService.getState();
            }
            // Reached both after merging and when the service had no playlist, so the service
            // always ends up with this screen's object.
            audioService.setPlaylist(restoredPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets the index first, so even without a service the playlist remembers the chosen track.
     * Playing needs both an adapter item at that index and the service. The PLAY action carries
     * the index; the title view is dropped so the next update looks it up again. The same intent
     * binds the service if it is not bound yet; otherwise the UI is refreshed right away.
     */
    private void playTrack(int trackIndex)
    {
        // set the index here so we start with this track next time if we haven't been here before
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ?
            adapter.getItem(trackIndex) : null;

        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // create an Intent with the desired service player action
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // null the title view, which may have changed tracks on us
            this.trackTitleView = null;

            // serviceBinding is set before binding so onStart does not bind a second time and
            // onStop knows to unbind.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playlistConnection, BIND_AUTO_CREATE);
            }
            else
            {
                // reset the UI, as it probably changed
                updateUi();
            }
        }
    }

    /**
     * The playlist is put in the manager's static slot before the SAVE service starts, so the
     * service finds it when it runs.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio52992.PlaylistManager.action.SAVE", null, Radio52992.this,
            Radio52992_PlaylistManager.class);

        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio52992_playlist.json");

        // hand the playlist to the manager
        Radio52992_PlaylistManager.setCurrentPlaylist(playlist);

        // launch the service
        startService(intent);
    }

    /**
     * Without the menu item the request is only recorded, and onCreateOptionsMenu starts the
     * indicator once the item exists.
     */
    private void startRefreshing()
    {
        startProgressWhenReady = true;
        if (this.refreshMenuItem != null)
        {
            // start the progress indicator if it's there to show
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Updates controls only for this screen's playlist. The title is set only when its view is not
     * cached yet, to avoid overwriting newer broadcast text. Time shows the service position, or
     * 0:00 when it is -1 or there is no track. While playing, progressUpdater is scheduled one
     * second out.
     */
    private void updateUi()
    {
        if (audioService != null)
        {
            if (isPlayingPlaylist())
            {
                // it's our playlist, so update everything
                if (audioService.hasTrack())
                {
                    if (this.trackTitleView == null)
                    {
                        // set the track title
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // bring the controllers up to date
                    int position = audioService.getPosition();
                    setTimeText((position != -1) ?
                        TimeFormatter.format(position) : "0:00");

                    // if playing, postDelay the updater
                    if (audioService.isPlaying())
                    {
                        if (this.timeCurrentView != null)
                        {
                            // refill the time TextView
                            this.timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else
                {
                    setTimeText("0:00");
                }
                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws, and callers pass
     * only these.
     */
    private String getSoundTypeName(int what)
    {
        String text = "";
        switch (what)
        {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + what);
        }
        return text;
    }

    /**
     * Needs mounted external storage, a playlist and a valid position. Live streams are refused,
     * and so is a ringtone on a device without telephony. Otherwise the item, playlist folder and
     * type go to SetRingtoneService, which does the copy and the setting in the background.
     */
    private void setAsSound(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // save it to the external storage
            if (playlist != null)
            {
                AudioItem track = playlist.isValidIndex(position) ?
                    playlist.getItem(position) : null;

                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {
                        // notify the user that we can't set a URI as a ringtone
                        String text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // notify the user that we can't set a ringtone in a non-phone device
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // use an IntentService so it can run after screen rotates
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", track);
                        serviceIntent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        // start the ringtone copying and setting
                        startService(serviceIntent);
                    }
                }
                else
                {
                    // just report the error
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String text = getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily; if the layout has no time view the text is dropped.
     */
    private void setTimeText(String timeText)
    {
        // set the text in the current track time TextView
        if (this.timeCurrentView == null)
        {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null)
        {
            // show the time
            this.timeCurrentView.setText(timeText);
        }
    }

    /**
     * Runs once a second while the service is playing and stops rescheduling itself as soon as it
     * is not playing. A position of -1 shows 0:00. It re-posts on the seek bar when one is cached
     * and on the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) return;

            if (progressBar != null)
            {
                int curTime = audioService.getPosition();

                if (curTime != -1)
                {
                    progressBar.setProgress(curTime);
                    setTimeText(TimeFormatter.format(curTime));
                }
                else
                {
                    // use the service position
                    progressBar.setProgress(curTime);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    // keep the progress bar incrementing
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // keep the text incrementing
                int curTime = audioService.getPosition();

                if (curTime != -1)
                {
                    setTimeText(TimeFormatter.format(curTime));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    // keep the time text incrementing
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Starts a rebuild of the playlist from the track resource arrays. An empty descriptor with
     * name, source, modes and owner class becomes the manager's current playlist first. The EXPAND
     * intent then passes the four array ids, the file name and a save-after flag. The refresh
     * indicator runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio52992.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio52992_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        expander.name = "Radio52992/radio_playlist_327778_271569_52992";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.ownerClass = getClass().getName();

        // make the new playlist the current one
        Radio52992_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52992_track_files);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52992_track_titles);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52992_track_descriptions);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52992_track_types);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio52992_playlist.json");
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // show the refresh indicator
        startRefreshing();
    }

    private void stopRefreshing()
    {
        if (this.refreshMenuItem != null)
        {
            // stop the progress indicator if it's there to remove
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A white vibrant color leaves the control bar background unchanged. The text color is applied
     * in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int primaryText)
    {
        // set the generated background color on the music controls
        if (vibrant != android.graphics.Color.WHITE)
        {
            this.toolbarColor = vibrant;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryText);
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Previous and next go
     * through the service when it plays this playlist; otherwise they only move the local current
     * track and redraw the list, and nothing plays. Shuffle toggles between SEQUENTIAL and SHUFFLE
     * based on getPlaylistMode. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, treating a
     * missing playlist as OFF.
     */
    @Override
    public void onClick(View control)
    {
        if (control != null)
        {
            final int viewId = control.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // The service gets this playlist first so the index refers to the right list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // create an Intent with the desired service player action
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                    int trackIndex = (playlist != null) ?
                        playlist.getCurrentIndex() : 0;

                    intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    // create an Intent with the desired service player action
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    // create an Intent with the desired service player action
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    // go to the previous track in the service
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // update the current track
                    playlist.previous();

                    // show the new current track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    // go to the next track in the service
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // update the current track
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    // show the new current track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                String shuffleDescription = "";
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleDescription = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleDescription);
                }
                else
                {
                    shuffleDescription = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleDescription);
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                String repeatDescription = "";
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case OFF:
                        repeatDescription = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatDescription);
                        break;

                    case ONE_TRACK:
                        repeatDescription = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatDescription);
                        break;

                    case ALL_TRACKS:
                        repeatDescription = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, repeatDescription);
                        break;
                }
            }
        }
    }

    /**
     * The share item is pinned as an action with its icon, or removed when not wanted. The refresh
     * item is kept only when needRefreshAction is set; in that case a request recorded before the
     * menu existed starts the indicator now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // show the share item as an action, if wanted
        if (shareAsAction)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // set the icon for the share action
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        }
        else
        {
            // remove the share item if not wanted
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // keep the refresh item
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshing();
            }
        }
        else
        {
            // remove the refresh item
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Refresh saves the scroll position before expanding, so the rebuilt list can scroll back.
     * Repeat items need a playlist. Shuffle items are not marked handled, so the superclass also
     * sees them.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        switch (menuItem.getItemId())
        {
            case R.id.refresh:
                // get the items
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                {
                    // no current item; just tell the user
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.share:
                // get the current track info
                String nowPlaying = "";
                // Share prefers the service's title unless it is the no_track text, adding the URI
                // for streams. Without a playing track it builds the text from the current
                // playlist item. If both give nothing, it uses the theme color name.
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    String trackTitle = this.audioService.getNowPlayingText();

                    // don't bother showing anything if it's the "No track" placeholder
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    // append the URL to the track if it's a stream
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.type.isLiveStream())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0)
                {
                    // use the color name
                    nowPlaying = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
                }

                // issue an intent to show a Chooser dialog
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null)
                {
                    // create an Intent with the desired service player action
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

        }
        if (!handled)
        {
            if (!super.onOptionsItemSelected(menuItem))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony. A null manager is treated as telephony being
     * present.
     */
    private boolean hasTelephony()
    {
        // not available if Wifi-only, based on the API
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Dialog 2 is the track-info dialog. Its inflated view is kept in trackInfoView so
     * onPrepareDialog can fill it each time it shows, and OK or Back clears showingTrackInfo so it
     * is not restored after rotation. Dialog 3 is an indeterminate progress dialog. Cancelling it
     * cancels the running task, drops the pending item and removes the dialog, so the next request
     * builds it fresh.
     */
    @Override
	protected Dialog onCreateDialog(int id) 
	{
    	switch(id)
    	{
    	case 2:
			// track info
			trackInfoView = LayoutInflater.from(this).
			    inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
    		.setTitle(R.string.track_info_dialog_title)
    		.setView(trackInfoView)
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    		{
	            public void onClick(DialogInterface dialog, int whichButton)
	            {
					showingTrackInfo = false;
	            }
	        })

		    // dismiss the dialog when the user hits the "back"
		    // button so we know it's not showing in restoring
		    // the Activity's state (such as after rotation)
		    .setOnCancelListener(new DialogInterface.OnCancelListener()
		    {
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
		    })
    		.create();
	    case 3:
	        final ProgressDialog dialog = new ProgressDialog(this);
	        dialog.setMessage(getString(R.string.getting_track_info));
	        dialog.setIndeterminate(true);

            dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;

                        pendingTrackInfoItem = null;

                        removeDialog(3);
                    }
                }
            });

	        return dialog;
		default:
			break;
    	}
    	return super.onCreateDialog(id);
    }

    /**
     * For dialog 2 it fills each section from the stored fields. For dialog 3 it starts the fetch
     * for the pending item, choosing a stream stats task, an asset metadata task or a remote
     * metadata task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // The dialog is filled only while it is meant to be visible and its view exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    // show the title, or a placeholder if it has none
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or null title shows the track_has_no_title string.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // show the track's artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, server stats, description) shows its
                    // heading, divider and text when its field is non-empty. When the field is
                    // empty, all three are hidden, so empty sections take no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    // show the track's album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    // show the track's year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    // show the shoutcast info, if known
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // show the track's description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout; before layout the view
                            // has no height to scroll. It restores the offset saved across
                            // rotation.
                            if (scrollView != null)
                            {
                                // delayed scroll to the original position
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item = this.pendingTrackInfoItem;

                if (item != null)
                {
                    // A stream URI not yet rejected fetches its stats page. A rejected one shows
                    // the dialog at once with empty stats and no network call.
                    if (item.type.isLiveStream())
                    {
                        // try to connect to the server and display the info
                        if (isNewHtml(item.uri))
                        {
                            this.pendingTrackInfoItem = item;
                            final RemoteInfoTask2.DownloadListener listener = new RemoteInfoTask2.DownloadListener()
                            {
                                @Override
                                public void onStatsLoaded(ListenerStats result)
                                {
                                    showTrackInfo(item, result);
                                }

                                // Only a missing page or a non-stats page marks the URI as bad.
                                // Other errors leave it eligible for another try.
                                @Override
                                public void onError(String html, int code)
                                {
                                    // a missing page, or one that is no status page, is not asked for again
                                    if (code == RemoteInfoTask2.NO_PAGE || code == RemoteInfoTask2.NOT_STATS)
                                    {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            RemoteInfoTask2 task = new RemoteInfoTask2(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            // use the current status
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    }
                    else
                    {
                        // Non-stream items get artist, album and year from a metadata task. The
                        // result is applied on the UI thread through the handler.
                        this.pendingTrackInfoItem = item;

                        // show the track's own metadata
                        final TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo result)
                            {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                Radio52992.this.handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(3);

                                        trackInfoShoutcast = "";

                                        trackInfoDescription = item.description;
                                        trackInfoTitle = item.title;

                                        // A null result leaves artist, album and year empty, so
                                        // those sections are hidden.
                                        trackInfoArtist = result != null ? result.artist : "";
                                        trackInfoAlbum = result != null ? result.album : "";
                                        trackInfoYear = result != null ? result.year : "";

                                        trackInfoScrollY = 0;

                                        // show the track info
                                        Radio52992.this.showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        };
                        // Bundled assets are read locally. The path gets the playlist folder as a
                        // prefix when one is set; for example, folder "music" and URI "a.mp3" give
                        // "music/a.mp3".
                        if (item.isAsset())
                        {
                            // create and execute a new task to fetch the data locally
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try
                            {
                                String assetPath = item.uri;
                                // add the folder, if any
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    assetPath = folder + "/" + item.uri;
                                }

                                task.execute(Radio52992.this.getAssets().openFd(assetPath));
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the dialog still shows the item's
                                // own title and description with no metadata.
                                e.printStackTrace();

                                trackInfoTask = null;
                                this.pendingTrackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            // clear the "busy" indicator if still visible
                                            removeDialog(3);

                                            // show whatever info we have
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoScrollY = 0;

                                            Radio52992.this.showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // fetch the metadata for the given stream
                            RemoteInfoTask task = new RemoteInfoTask(listener);

                            // Kept so cancelling the progress dialog or destroying the activity
                            // can cancel it.
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }

                }
                else
                {
                    // With no item to query, only the progress dialog is removed.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                // clear the "busy" indicator
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Cancels any info fetch so its callbacks no longer target this activity, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds the audio service with a START action unless a bind is done or pending. It registers
     * the three receivers when they are not already registered, then updates the UI from whatever
     * service state is known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // bind the player service
        if (!serviceBound && !serviceBinding)
        {
            // Marked before binding so a second onStart cannot bind again before the connection
            // arrives.
            serviceBinding = true;

            // create an Intent with the desired service player action
            final Intent intent = new Intent("velvomex.dubstep.music.ru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // register the receiver so we can update the UI
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                // register the receiver for set ringtone status
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.Radio52992.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("velvomex.dubstep.music.ru.Radio52992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("velvomex.dubstep.music.ru.Radio52992.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("velvomex.dubstep.music.ru.Radio52992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("velvomex.dubstep.music.ru.Radio52992.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                // register the receiver for playlist manager status
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // set up the info needed to display the UI correctly
        updateUi();
    }

    /**
     * Saves everything onCreate needs after rotation: the item being queried, the last bad URI,
     * the dialog flag and fields, the refresh flags, the expandable flag and the title. The scroll
     * position is read from the live dialog view at this moment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // save the AudioItem being queried for track info, if any
        if (this.pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        // The key must match the one onCreate reads.
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            // get the scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        // save whether we're expecting a progress view or not
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // do cleanup
        savePlaybackState();

        this.retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist comes from the manager. If its last status was EXPANDED it
        // is expanded again. If it was SAVED it is reloaded, passing a one-day age limit of
        // 86400000 ms.
        if (this.playlistExpandable)
        {
            AdManager.refresh();

            // see if we need to expand it on re-entry
            PlaylistStatus status = Radio52992_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                // get the items
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // reload the saved playlist if it is older than a day
                loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the playlist unless the manager is already saving it.
        if (this.playlistExpandable && !Radio52992_PlaylistManager.isSaving(this))
        {
            // save the playlist if not already
            savePlaylist();
        }

        // Stops the background cache pass so it does not run for a screen that is not visible.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            // unbind the service (because we can't leak a bound service)
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The blinker is stopped and the time forced visible, so it is never left hidden.
        if (blinker != null)
        {
            // onServiceConnected starts it again for a paused track
            blinker.stop();
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        if (audioServiceReceiver != null)
        {
            // unregister the AudioService broadcast receiver
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            // unregister the SetRingtoneService broadcast receiver
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            // unregister the Playlist Manager broadcast receiver
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next lookup finds the current layout's views.
        trackTitleView = null;
        progressBar = null;

        // clear the menu item state on Stop
        stopRefreshing();
    }

    @Override
    protected void setContentView()
    {
        // Layout hook used by the base activity.
        setContentView(R.layout.audio_main);
    }

    /**
     * Setup runs in this order. The broadcast manager is obtained first, before onStart registers
     * anything. Then the control stub is inflated and the buttons are wired. Then the list is set
     * up and the saved state restored. Then the playlist is either requested from the manager or
     * built from resources right away, unless the manager is already loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio52992_activity_title);

        // set up the player UI from the stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // inflate the player controls
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated layout keeps its own root id instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // find the buttons
        if (playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            // reset the listener to this object so we actually get the event
            this.playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            // reset the listener to this object so we actually get the event
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null)
        {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            // reset the listener to this object so we actually get the event
            stopButton.setOnClickListener(this);
        }

        // The layout must contain this list, because it is used right away without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // use the default color if no color set in themeColor
        if (this.themeColor == -1)
        {
            this.themeColor = ColorNames.defaultColor(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // restore any AudioItem being queried for track info
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An item still awaiting info also counts as track info being shown, which makes the
            // playlist load use age 0.
            if (pendingTrackInfoItem != null)
            {
                gettingTrackInfo = true;
            }

            // restore the fields
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                setTrackTitle(statusText);
            }

            // restore whether we're expecting a progress view or not
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // restore it to the saved value
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        // check for desired autoplay index
        Intent intent = getIntent();
        // Read only on a fresh start, so a rotation does not trigger the same autoplay again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // If the manager is already loading, a fresh load is not started here; its broadcast will
        // deliver the playlist.
        if (!Radio52992_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio52992_track_types,
                R.array.Radio52992_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // get the items; force a reload if track info is being shown
                long maxAgeMillisecs = (!this.showingTrackInfo && !gettingTrackInfo) ?
                    86400000L : 0L;

                loadPlaylist(maxAgeMillisecs);
            }
            else
            {
                // build the playlist from the bundled resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Radio52992/radio_playlist_327778_271569_52992";
                // fromResources returns the expander, and the reassigned one is configured and
                // built.
                expander = expander.fromResources(Radio52992.this, R.array.Radio52992_track_files, R.array.Radio52992_track_titles, R.array.Radio52992_track_descriptions, R.array.Radio52992_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;

                expander.ownerClass = getClass().getName();

                // create the playlist
                playlist = expander.build();

                // update the adapter
                refreshAdapter();
            }
        }
        else
        {
            // After rotation the flags were already restored from the bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null)
            {
                // check whether the playlist can be expanded
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio52992_track_types,
                    R.array.Radio52992_track_files);

                needRefreshAction = this.playlistExpandable;
            }
            // An expansion already running shows the refresh indicator at once.
            if (Radio52992_PlaylistManager.isExpanding(this))
            {
                // show that it's in progress
                startRefreshing();
            }
        }

        // set the volume controller to the multimedia stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad content goes into the layout's ad container.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get the device's rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // White selects the toolbar theme's text color until a swatch arrives.
        applyThemeColors(android.graphics.Color.WHITE);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Retries the content ad after a delayed load.
        super.onDelayedAdLoad();

        // try it again
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Result of the write-settings screen opened by requestSettingsPermission. If access
            // was granted and a request is pending, the chain continues to the storage step;
            // otherwise the request is dropped.
            case 50:
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingRequestCode != -1)
                    {
                        requestStoragePermissionAndSet(pendingPermissionType, pendingRequestCode);
                    }
                }
                else
                {
                    // clear the pending type and request
                    pendingPermissionType = -1;
                    pendingRequestCode = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M there is no runtime write-settings permission, so access is always assumed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
    }

    /**
     * Request codes 1 to 3 are the pending types passed to requestPermissions, and
     * pendingRequestCode supplies the track position. A denied or empty result sets nothing. The
     * pending values are cleared after every result, so a request is never resumed twice.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                {
                    if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSound(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        // clear the pending type and request
        pendingPermissionType = -1;
        pendingRequestCode = -1;
    }

    @Override
    public void onBackPressed()
    {
        // Leaves back handling to the base activity.
        super.onBackPressed();
    }
}
