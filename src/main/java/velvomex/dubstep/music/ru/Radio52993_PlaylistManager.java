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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand on the main thread, so it can reach a job that is already running. Every
 * status change is also stored in SharedPreferences, so other components can read it through
 * readStatus without a service instance.
 */
public class Radio52993_PlaylistManager extends IntentService {
    // Parameters
    private static final String ACTION_LOAD = "velvomex.dubstep.music.ru.Radio52993.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "velvomex.dubstep.music.ru.Radio52993.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "velvomex.dubstep.music.ru.Radio52993.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "velvomex.dubstep.music.ru.Radio52993.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_SAVED = "velvomex.dubstep.music.ru.Radio52993.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "velvomex.dubstep.music.ru.Radio52993.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "velvomex.dubstep.music.ru.Radio52993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "velvomex.dubstep.music.ru.Radio52993.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "velvomex.dubstep.music.ru.Radio52993.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    // Reporting
    private static final String PREFS_NAME = "velvomex.dubstep.music.ru.Radio52993.PlaylistManager";
    private static final String NAME_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance. It is replaced only by setCurrentPlaylist,
     * including after a successful load or expansion broadcast.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * This flag is only ever set to true. A new service instance starts with it false.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Radio52993_PlaylistManager() {
        super(Radio52993_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns PREFS_NAME with a trailing dot, which is not the exact name that readStatus and
     * writeStatus open.
     */
    public static String getPreferenceName() {
        return PREFS_NAME + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we are managing a playlist load, cancel it.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Creates an Intent to load a playlist file using the configured playlist loader.
     *
     * @param context Context
     * @param playlistFilename String
     *
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio52993_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist. If this extra is absent,
        // onHandleIntent uses 86400000 ms (24 h) instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null if the playlist is stale, missing, unreadable, failed or cancelled. Each
     * outcome except cancelled writes its own status; a failure writes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String FILENAME, long MAX_AGE_MILLISECS) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load(), so the load's own duration does not count
                // toward the playlist's age.
                long queryTimeMillis = System.currentTimeMillis();
                loader.load(this, FILENAME);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAgeMillis = queryTimeMillis - loader.timestamp;
                    // A negative age means the timestamp is in the future, and it counts as stale.
                    // Example: with a max of 86400000 and a file saved 25 h ago, the age is
                    // 90000000, so the status is STALE.
                    if (MAX_AGE_MILLISECS > 0L && (playlistAgeMillis < 0L || playlistAgeMillis > MAX_AGE_MILLISECS)) {
                        writeStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status stored in the SharedPreferences managed by this service.
     *
     * @return the stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // Return status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read values from preferences
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(NAME_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
            // [Else, not found]
        }
        // [Else, preferences doesn't exist (hasn't been created)]

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist and notifies listeners when the save is complete.
     */
    private void savePlaylist(Playlist playlist, String FILENAME) {
        boolean success = false;

        if (playlist != null && FILENAME != null && !"".equals(FILENAME)) {

            // Attempt the save.
            writeStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, FILENAME);
                success = true;
                writeStatus(PlaylistStatus.SAVED);

                // Notify the application (via a broadcast) that a playlist has been saved.
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, FILENAME);
                broadcaster.sendBroadcast(savedIntent);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (!success) {
            writeStatus(PlaylistStatus.ERROR_SAVING);

            // Send a broadcast indicating there was a problem saving the playlist.
            broadcastError(FILENAME, null);
        }
    }

    /**
     * Writes status to Android shared preferences.
     *
     * @see android.content.SharedPreferences
     */
    private void writeStatus(PlaylistStatus status) {
        // This in-memory copy is what broadcastError and notifyListenerPlaylistNotLoaded send as
        // EXTRA_STATUS.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(NAME_STATUS, status.name());
                // commit() writes synchronously, which is acceptable on the worker thread. It lets
                // readStatus see the new value as soon as this returns.
                ed.commit();
            }
        }
    }

    /**
     * A broadcast is intended to alert *other* components of the Radio application that an error
     * has occurred.
     *
     * The specific error is described by the current status.
     */
    private void broadcastError(String FILENAME, String PLAYLIST_ID) {
        // Callers must write the failing status first, because the broadcast reports the current
        // status. Null filename or id extras are left out.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Include status:
        intent.putExtra(EXTRA_STATUS, status.name());
        if (FILENAME != null) {
            intent.putExtra(EXTRA_FILENAME, FILENAME);
        }
        if (PLAYLIST_ID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, PLAYLIST_ID);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expansion may end in a save.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String ACTION = intent.getAction();
            if (ACTION_LOAD.equals(ACTION)) {
                writeStatus(PlaylistStatus.LOADING);

                final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                // If no extra is present, the max age defaults to 24 h. createLoadIntent always
                // passes 0, which skips the age check.
                final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (FILENAME != null && !"".equals(FILENAME)) {
                    Playlist playlist = loadPlaylist(FILENAME, MAX_AGE_MILLISECS);

                    // If cancelled after loading started, discard the loaded playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Send a broadcast indicating the playlist load was cancelled
                        broadcastError(FILENAME, null);
                    }
                    else if (playlist != null) {
                        notifyListenerPlaylistLoaded(playlist, FILENAME);
                    }
                    else {
                        // The broadcast carries whatever status loadPlaylist left behind: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        notifyListenerPlaylistNotLoaded(FILENAME);
                    }
                }
                else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);

                    // Send a broadcast indicating there was a problem loading the playlist.
                    broadcastError(FILENAME, null);
                }
            }
            else if (ACTION_EXPAND.equals(ACTION)) {
                // Expanding the playlist
                writeStatus(PlaylistStatus.EXPANDING);

                // This local shadows the static field and holds the playlist as it was before
                // expansion.
                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    final String PLAYLIST_ID = currentPlaylist.id;
                    Playlist playlist = null;

                    // Playlist expansion resources.
                    final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // The filename to save the playlist to after expanding.
                    final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);

                    // Save after expanding only if requested and the filename isn't empty.
                    boolean saveAfterExpanding = !"".equals(FILENAME) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // If canceled, won't expand.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Send a broadcast indicating the expansion was cancelled.
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources RESOURCES = getResources();
                        if (RESOURCES != null) {
                            // Expand the playlist.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                final String[] FILES = RESOURCES.getStringArray(FILES_RES_ID);
                                final String[] TITLES = RESOURCES.getStringArray(TITLES_RES_ID);
                                final String[] DESCRIPTIONS = RESOURCES.getStringArray(DESCRIPTIONS_RES_ID);
                                final String[] TRACK_TYPES = RESOURCES.getStringArray(TRACK_TYPES_RES_ID);
                                // The expander copies the current playlist's metadata before
                                // build(), so the expanded playlist keeps it.
                                this.expander.source = currentPlaylist.source;
                                this.expander.creator = currentPlaylist.creator;
                                this.expander.info = currentPlaylist.info;
                                this.expander.annotation = currentPlaylist.annotation;
                                playlist = this.expander.addTracks(FILES, TITLES, DESCRIPTIONS, TRACK_TYPES).build();
                            }
                        }
                    }

                    if (this.expander != null && this.expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Send a broadcast indicating the expansion was cancelled.
                        broadcastError(null, PLAYLIST_ID);
                    }
                    else if (playlist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        // This broadcast also replaces the static current playlist with the
                        // expanded one before any save starts.
                        notifyListenerPlaylistExpanded(playlist);

                        // If requested, save the playlist
                        if (saveAfterExpanding) {
                            // This runs after EXPANDED is written, so the status then moves on to
                            // SAVED or ERROR_SAVING.
                            savePlaylist(playlist, FILENAME);
                        }
                    }
                    else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Send a broadcast indicating there was a problem creating the playlist.
                        broadcastError(null, PLAYLIST_ID);
                    }
                }
                else {
                    // There is no playlist in memory to expand.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(ACTION)) {
                writeStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(ACTION)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so cancellation reaches a job in progress instead
        // of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander that
            // is still pending or running.
            stopSelf();
        }

        // The CANCEL intent is still queued here and reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The static playlist is set before the broadcast is sent, so receivers calling
     * getCurrentPlaylist see the new one.
     */
    private void notifyListenerPlaylistLoaded(Playlist playlist, String FILENAME) {
        if (playlist != null) {
            // Send a broadcast indicating the playlist was loaded - note, this does not include an expanded playlist!

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Save the playlist to a static variable.
            setCurrentPlaylist(playlist);
            // Include FILENAME of the playlist:
            intent.putExtra(EXTRA_FILENAME, FILENAME);
            // Include the Playlist ID:
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    private void notifyListenerPlaylistNotLoaded(String FILENAME) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Include status:
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, FILENAME);

        broadcaster.sendBroadcast(intent);
    }

    private void notifyListenerPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            // Send a broadcast indicating the playlist was expanded.

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Save the playlist to a static variable.
            setCurrentPlaylist(playlist);

            // Include the Playlist ID:
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }
}
