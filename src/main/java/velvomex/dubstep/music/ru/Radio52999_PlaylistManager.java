package velvomex.dubstep.music.ru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves Playlists in the background and broadcasts the results.
 */
public class Radio52999_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and write these fields.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * The Playlist shared with the rest of the app.
     */
    private static Playlist sharedPlaylist;

    /**
     * Used by external clients to find out what action string they must use to define an
     * Intent filter if they want to listen for messages sent from the Playlist Manager.
     * @return The prefix needed to build a full Intent action string
     */
    public static String getActionPrefix() {
        // Must stay identical to ACTION_PREFIX, since every broadcast action is built from that
        // constant and clients build their filters from this one.
        return "velvomex.dubstep.music.ru.Radio52999.PlaylistManager.";
    }

    private static final String ACTION_PREFIX = "velvomex.dubstep.music.ru.Radio52999.PlaylistManager.";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR
            = ACTION_PREFIX + "broadcast.ERROR";

    private static final String ACTION_EXPAND
            = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE
            = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD
            = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL
            = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Sets the shared Playlist.
     * 
     * @param playlist The playlist to set as the shared playlist.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
        
    }
    
    /**
     * Gets a reference to the shared Playlist
     * @return The currently used shared Playlist
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
    
    /**   
     * @param context The context (application, service, etc.)
     * @return True if the Playlist Manager is currently expanding a Playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = Radio52999_PlaylistManager.readStatus(context);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context The context (application, service, etc.)
     * @return True if the Playlist Manager is currently loading or expanding a Playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = Radio52999_PlaylistManager.readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * @param context The context (application, service, etc.)
     * @return True if the Playlist Manager is currently saving or expanding a Playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = Radio52999_PlaylistManager.readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Creates an Intent to load a Playlist without a maximum age.
     * 
     * @param context The context (application, service, etc.)
     * @param playlistFilename The Playlist filename in device data space.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent loadIntent = new Intent(
                Radio52999_PlaylistManager.ACTION_LOAD, null,
                context, Radio52999_PlaylistManager.class);
        loadIntent.putExtra(Radio52999_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        // An explicit 0 turns off the age check; without this extra, onHandleIntent falls back to
        // a one-day maximum age.
        loadIntent.putExtra(Radio52999_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads a Playlist with minimum data (not expanded).
     * 
     * @param playlistFilename The Playlist filename in device data space
     * @param maxAgeMillisecs The maximum age of the playlist file saved on device.
     * If the file is older, or its time lies in the future, the status becomes STALE
     * and nothing is returned. If 0, there is no maximum age.
     * @return The Playlist if loading was successful
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the age is measured from when the load started, not
                // from when the file was read.
                long loadStartTime = System.currentTimeMillis(); 
                playlistLoader.load(Radio52999_PlaylistManager.this, playlistFilename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    playlist = null;
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // Example: maxAgeMillisecs 86400000 and a file saved 90000000 ms before the
                    // start gives an age above the limit, so the result is STALE. A negative age
                    // means the saved time lies in the future.
                    long playlistAge = loadStartTime - playlistLoader.timestamp;
                    // Only a positive maximum age enables the check, so a negative value behaves
                    // like 0.
                    if (maxAgeMillisecs > 0
                            && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        playlist = playlistLoader.getPlaylist(Radio52999_PlaylistManager.this);
                        // The status is FRESH before AudioService is notified, so readStatus
                        // already reports it during that call.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This must be caught before IOException, which it extends, or a missing file
                // would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);            
            }
        }
        return playlist;
    }
    
    /**
     * @param context The context (application, service, etc.) calling this method
     * @return The current playlist status from the shared prefs
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // This is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs != null && prefs.contains(STATUS)) {
                String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws for a name that is no longer a PlaylistStatus constant, so
                // renaming a constant breaks reading a previously stored value.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Stores the playlist status and saves it in shared preferences so that other
     * components can read it.
     * 
     * @param status See {@link PlaylistStatus} for possible values
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the NOT_LOADED broadcast send
        // status.name(). commit() writes synchronously, so readStatus sees the new value once this
        // returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(STATUS, status.name());
                prefEditor.commit();
            }
        }        
    }
    
    /**
     * Posts an error message to a waiting Activity
     * @param filename Name of the file being loaded (optional)
     * @param playlistId Playlist ID being expanded (optional)
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio52999_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries the reason for the error, so callers must call setStatus before calling
        // this method.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);                    
    }
    
    private static final String PREFS_NAME = "velvomex.dubstep.music.ru.Radio52999.PlaylistManager";
    private static final String EXTRA_PREFIX = "velvomex.dubstep.music.ru.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String STATUS = "STATUS";
    
    public Radio52999_PlaylistManager() {
        super("Radio52999_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // All results are sent through this local manager, so only receivers in this process get
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // playlistLoader also holds the save task (see savePlaylist), so a save in progress is not
        // cancelled here.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            // Signal a load that is still in progress to stop
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            // Stop an expansion that is still in progress
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Does the actual work of loading, expanding, or saving the playlist
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before any work starts, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked even if a playlist came back, so a cancel overrides
                    // a successful load and the shared playlist is left unchanged.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
                            || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast that the playlist was loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // calling getSharedPlaylist get the new instance.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);                    
                        }
                    }
                    else { // the playlist couldn't be loaded
                        // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);                    
                    }
                }
            } 
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Operate on the same shared playlist instance
                Playlist currentPlaylist = sharedPlaylist;
                Playlist expandedPlaylist = null;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // All four resource ids are required. A missing id stays 0, and getStringArray
                    // then throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes this check, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            String[] filenames = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;

                            playlistExpander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                filenames = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.annotation = currentPlaylist.annotation;
                                playlistExpander.creator = currentPlaylist.creator;
                                playlistExpander.info = currentPlaylist.info;
                                playlistExpander.location = currentPlaylist.location;
                                expandedPlaylist = playlistExpander
                                        .addTracks(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // This is checked before the result is used, so a cancelled expansion never
                    // replaces the shared playlist or gets saved.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Broadcast that the playlist was expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // see the expanded instance.
                            sharedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);                    
                        }
                        // The save happens after the EXPANDED broadcast, so listeners get the
                        // expansion result before the SAVING and SAVED statuses.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is shared at the moment the intent is handled, not
                // when it was sent.
                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Saves the playlist to device
     * 
     * @param playlist The Playlist to be saved on device
     * @param filename The filename in device data space to use when saving 
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        // A null playlist, or a null or empty filename, ends in ERROR_SAVING with an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save task is stored in playlistLoader, so ACTION_CANCEL can mark it cancelled
            // too.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(Radio52999_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);                    
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    error = true;
                }
            }
        } else {
            error = true;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }        
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread before the intent is queued, so it reaches work
                // already running in onHandleIntent. The flag is read there after loading and
                // before expanding.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Cancel the running work and stop the service
                this.stopSelf();
            }
        }
        // super still queues the CANCEL intent. onHandleIntent then receives it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
