/*
 * Runs playlist loading, expansion from string-array resources and saving on the IntentService
 * worker thread, one queued intent at a time, and reports each outcome through local broadcasts.
 * Every step records a PlaylistStatus both in a volatile field and in private shared preferences,
 * so the static getStatus and is… helpers can be queried from other components without a service
 * instance. The last loaded or expanded playlist sits in a static field shared by all instances.
 * EXPAND uses it as its source and SAVE writes it out, so a successful LOAD or a
 * setCurrentPlaylist call must come first. A CANCEL intent is acted on in onStartCommand, which
 * flags the running loader or expander, while onHandleIntent ignores it.
 */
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

public class Radio53009_PlaylistManager extends IntentService {
    /**
     * The action and broadcast names begin with getActionPrefix(). The extra keys use a shorter
     * prefix without the Radio53009 segment.
     */
    public static final String
            LOAD    = "velvomex.dubstep.music.ru.Radio53009.PlaylistManager.action.LOAD",
            EXPAND  = "velvomex.dubstep.music.ru.Radio53009.PlaylistManager.action.EXPAND",
            SAVE    = "velvomex.dubstep.music.ru.Radio53009.PlaylistManager.action.SAVE",
            CANCEL  = "velvomex.dubstep.music.ru.Radio53009.PlaylistManager.action.CANCEL",

            PARAM_FILENAME                      = "velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME",
            PARAM_MAX_AGE_MILLISECS             = "velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS",
            PARAM_FILES_RES_ID                  = "velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID",
            PARAM_TITLES_RES_ID                 = "velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID",
            PARAM_DESCRIPTIONS_RES_ID           = "velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            PARAM_TRACK_TYPES_RES_ID            = "velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            PARAM_PLAYLIST_ID                   = "velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID",
            PARAM_STATUS                        = "velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS",
            PARAM_SAVE_AFTER_EXPANDING          = "velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            PREF_STATUS                         = "STATUS",

            BROADCAST_PLAYLIST_LOADED           = "velvomex.dubstep.music.ru.Radio53009.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED       = "velvomex.dubstep.music.ru.Radio53009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED         = "velvomex.dubstep.music.ru.Radio53009.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED            = "velvomex.dubstep.music.ru.Radio53009.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR                     = "velvomex.dubstep.music.ru.Radio53009.PlaylistManager.broadcast.ERROR"
            ;

    /**
     * Static, so it outlives each service instance and is shared with the static accessors. LOAD
     * and EXPAND replace it only on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent, and nothing in this class clears it, so later LOAD and EXPAND
     * intents handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcasts take their PARAM_STATUS
     * from here rather than from preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    private volatile Playlist.PlaylistLoader loader;

    public Radio53009_PlaylistManager() {
        super("Radio53009_PlaylistManager");
    }

    /**
     * A max age of 0 switches the staleness check off, so the file loads whatever its timestamp.
     * Without this extra, LOAD would default to 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context,
                                   Radio53009_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, and status records which. After
     * a cancelled read, status is left as the caller set it (LOADING); a failed read sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Captured before reading, so the time spent loading does not count towards the
                // file's age.
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed() && !loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return playlist;
                long age = startTime - loader.timestamp;
                // A negative age means the saved timestamp lies in the future, and that also
                // counts as stale. With a max age of 86400000 and a timestamp 90000000 ms before
                // startTime, the playlist is stale.
                if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Reached only when the read succeeded and the playlist is fresh or its age is
                // unchecked. AudioService hears about it here, before onHandleIntent decides
                // whether to broadcast.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND, kept apart from other read errors, and
                // is not printed.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus from the same preferences file, so it works without
     * a running service. With no entry it returns UNKNOWN, and a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("velvomex.dubstep.music.ru.Radio53009.PlaylistManager",
                                                                                  Context.MODE_PRIVATE);
        if (null != sharedPreferences && sharedPreferences.contains(PREF_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS,
                                                                                PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true for EXPANDING as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING
            || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING
            || playlistStatus == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "velvomex.dubstep.music.ru.Radio53009.PlaylistManager.";
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE will read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. If either is missing, or the write
     * throws IOException, it ends in ERROR_SAVING with an error broadcast. Success returns early
     * so that error path is skipped.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(PARAM_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistSavedIntent);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes through with commit, so the new status is stored before this returns and a getStatus
     * call right after sees it. The enum name written here is what getStatus parses back.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("velvomex.dubstep.music.ru.Radio53009.PlaylistManager",
                                                                   Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString(PREF_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still running or pending is flagged CANCELLED unless a save is in progress, so
        // an unfinished save is left alone. A busy expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING
            && null != loader && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (null != expander && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // Published before any work, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(PARAM_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS,
                                                                 86400000L);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING. broadcastError then
                // leaves out the filename extra when it is null.
                if (null != filename && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Any of the three cancel signals wins even when a playlist was read, giving
                // CANCELLED_LOADING instead of a loaded broadcast.
                if (!cancelled
                    && (null == loader || !loader.isCancelled())
                    && (null == expander || !expander.isCancelled())) {
                    if (null != playlist) {
                        if (null != playlist) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(PARAM_FILENAME, filename);
                            playlistLoadedIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra(PARAM_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(PARAM_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND.equals(action)) {
                // This is the status that isExpanding, isLoading and isSavingOrExpanding check
                // for.
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the whole branch works on one playlist even if the
                // static field is replaced meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (null == sourcePlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;
                final String playlistId = sourcePlaylist.id;
                // Each of the four ids defaults to 0 when absent. getStringArray with an id that
                // does not resolve throws Resources.NotFoundException, which is not caught here,
                // so callers must pass all four.
                final int songsResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // An empty filename turns saving off. A null filename with the flag set still
                // reaches savePlaylist, which rejects it as ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (null != resources) {
                        // The new playlist keeps the source's id and title and, below, its
                        // creator, annotation, info and location. Only the tracks come from the
                        // four string arrays.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (null != expander) {
                            String[] songsFiles = resources.getStringArray(songsResId);
                            String[] songsTitles = resources.getStringArray(titlesResId);
                            String[] songsDescriptions = resources.getStringArray(descriptionsResId);
                            String[] songsTypes = resources.getStringArray(trackTypesResId);

                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.creator = sourcePlaylist.creator;
                            playlistExpander.annotation = sourcePlaylist.annotation;
                            playlistExpander.info = sourcePlaylist.info;
                            playlistExpander.location = sourcePlaylist.location;
                            playlist = playlistExpander.addTracks(songsFiles, songsTitles, songsDescriptions, songsTypes).build();
                        }
                    }
                }

                // An expander cancelled from onStartCommand while building takes precedence over a
                // built playlist.
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (null != playlist) {
                    // EXPANDED is set and AudioService told before currentPlaylist is swapped and
                    // the broadcast sent.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (null != playlist) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        playlistExpandedIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    // When saving, the final status becomes SAVED or ERROR_SAVING, and a second
                    // broadcast follows the expanded one.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                        return;
                    }
                } else {
                    // Reached when getResources returned null or no playlist was built.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. A null currentPlaylist or
                // filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(PARAM_FILENAME);

                savePlaylist(playlist, filename);
            } else if (CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Sends the current status name as PARAM_STATUS and adds filename and playlist id only when
     * non-null, so receivers must allow either extra to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(BROADCAST_ERROR);
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra(PARAM_STATUS, status.name());
        if (null != filename)
            playlistErrorIntent.putExtra(PARAM_FILENAME, filename);
        if (null != playlistId)
            playlistErrorIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(playlistErrorIntent);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while onHandleIntent is still busy with an earlier intent. The CANCEL intent itself
     * still goes to super and is queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent,
                                 int flags, int startId) {
        // This service can be cancelled.
        if (null != intent && null != intent.getAction()
            && CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
