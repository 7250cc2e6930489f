/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. Each
 * action records a PlaylistStatus both in a volatile field and in private shared preferences, so
 * the static readStatus, isExpanding, isLoading and isBusy work from other components without a
 * service reference. A successful load or expand replaces the static currentPlaylist, which a
 * later save or expand reads. A cancel intent is caught in onStartCommand on the main thread,
 * without waiting behind queued work, and flags or cancels the loader or expander the worker is
 * using.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results with local broadcasts.
 */
public class Radio53008_PlaylistManager extends IntentService {

    /**
     * Action strings dispatched by onHandleIntent; ACTION_CANCEL is also acted on in
     * onStartCommand.
     */
    public static final String ACTION_EXPAND = "velvomex.dubstep.music.ru.Radio53008.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "velvomex.dubstep.music.ru.Radio53008.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "velvomex.dubstep.music.ru.Radio53008.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "velvomex.dubstep.music.ru.Radio53008.PlaylistManager.action.CANCEL";

    /**
     * Extras for the expand action: four string-array resource ids, a file name and a save flag; a
     * missing id reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist age for a load; when the extra is absent the load action uses 86400000 ms
     * (24 hours), and zero or less accepts any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name on error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = "velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Every broadcast this service sends has an action of this prefix plus a suffix such as
     * broadcast.ERROR.
     */
    private static final String ACTION_PREFIX = "velvomex.dubstep.music.ru.Radio53008.PlaylistManager.";

    /**
     * Shared by all instances in the process: set after a successful load or expand, and read by
     * expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate; every result and error goes out through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio53008_PlaylistManager() {
        super("Radio53008_PlaylistManager");
    }

    /**
     * Creates an intent to load playlist in this service with specified path.
     *
     * @param callerContext context to use to create intent, e.g. service or app context
     * @param fileName      playlist file name
     * @return a load intent
     */
    static Intent createLoadIntent(Context callerContext, String fileName) {
        // A max age of 0 turns off the age check in loadPlaylist, so a stored playlist of any age
        // is accepted.
        Intent result = new Intent(ACTION_LOAD, null, callerContext, Radio53008_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio53008_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Loads playlist from file, with given name
     *
     * @param playlistFileName file to load
     * @param maxAgeMilliSecs  maximum age of playlist to load
     * @return loaded playlist, or null if it could not be loaded or is too old
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSecs) {
        // Stored in the field so onStartCommand and onDestroy can mark this load cancelled from
        // the main thread.
        playlistStore = new Playlist.PlaylistLoader();
        Playlist result = null;
        try {
            if (playlistStore != null) {
                // Taken before load(), so the time spent loading does not count toward the age.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, playlistFileName);
                // A cancelled open leaves the result null and does not change the status; a
                // failed open sets ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: a start time of 10000 and a timestamp of 4000 give an age of 6000,
                    // accepted with a max age of 0 or of 6000 and up, STALE with 5000; a negative
                    // age is rejected unless the max age is 0 or less.
                    long playlistAge = currentTime - playlistStore.timestamp;
                    if ((maxAgeMilliSecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMilliSecs))) {
                        result = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before currentPlaylist changes and before the
                        // PLAYLIST_LOADED broadcast goes out.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads status of last <code>Radio53008_PlaylistManager</code> action from shared preferences.
     * @param callerContext context to use to access shared preferences, e.g. service or app context
     * @return last status
     */
    static PlaylistStatus readStatus(ContextWrapper callerContext) {
        // Stays UNKNOWN when no action has stored a status yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences name and the STATUS key must match those written in setStatus.
        SharedPreferences sharedPreferences = callerContext.getSharedPreferences(
                "velvomex.dubstep.music.ru.Radio53008.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The field feeds broadcastError and the not-loaded broadcast; the stored name feeds the
     * static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // store status in shared preferences, so that readStatus() can pick it up
        SharedPreferences sharedPreferences = getSharedPreferences(
                "velvomex.dubstep.music.ru.Radio53008.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor statusEditor = sharedPreferences.edit();
            if (statusEditor != null) {
                statusEditor.putString("STATUS", status.name());
                // commit() writes synchronously on the worker thread, so the stored status is
                // current before any broadcast that follows.
                statusEditor.commit();
            }
        }
    }

    /**
     * Returns true if playlist is being expanded by this service
     * @param callerContext parent wrapper
     * @return true if playlist is being expanded by this service
     */
    static boolean isExpanding(ContextWrapper callerContext) {
        return readStatus(callerContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if playlist is being loaded or expanded by this service
     * @param callerContext parent wrapper
     * @return true if playlist is being loaded or expanded by this service
     */
    static boolean isLoading(ContextWrapper callerContext) {
        PlaylistStatus status = readStatus(callerContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if playlist is being saved or expanded by this service
     * @param callerContext parent wrapper
     * @return true if playlist is being saved or expanded by this service
     */
    static boolean isBusy(ContextWrapper callerContext) {
        PlaylistStatus status = readStatus(callerContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status field, so callers set the failing status first; a null file name or id
     * leaves that extra out.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onHandleIntent sends all of its results through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a running or pending load is only marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isRunning() || playlistStore.isPending())
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The expander is cancelled whatever the status.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_EXPAND.equals(action)) {
                // Stored before any check, so isExpanding, isLoading and isBusy report true while
                // this runs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so broadcasts after expansion can still name the seed playlist.
                String playlistId = currentPlaylist.id;
                Playlist expandedPlaylist = null;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the flag is set and the name is not empty; a null name passes
                // this test and is then rejected by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = ((!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancel received earlier in this service instance stops expansion before any
                // work starts.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // Assigned to the field so a cancel from onStartCommand can reach it
                        // during addTracks and build.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            // The four arrays go to addTracks in the order files, titles,
                            // descriptions, track types.
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);

                            // copy the header from seed playlist
                            expander.creator = currentPlaylist.creator;
                            expander.info = currentPlaylist.info;
                            expander.annotation = currentPlaylist.annotation;
                            expander.location = currentPlaylist.location;

                            // A null result from build() ends in ERROR_EXPANDING below.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked first, so a playlist built before the cancel is dropped
                // and currentPlaylist stays the seed.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist; the current playlist is replaced only below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so receivers that call getCurrentPlaylist see the
                        // expanded playlist.
                        setCurrentPlaylist(expandedPlaylist);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                    // Runs in the same worker call, so the status moves from EXPANDED to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without the extra get the 24-hour limit; createLoadIntent sends 0,
                // meaning no limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist loaded = null;
                // An absent or empty name fails at once without touching the file store.
                if (fileName != null && !"".equals(fileName)) {
                    loaded = loadPlaylist(fileName, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Cancellation outranks a result: even a loaded playlist is dropped here and
                // currentPlaylist is left unchanged.
                if (cancelRequested || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loaded != null) {
                    if (loaded != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PREFIX + "broadcast" + ".PLAYLIST_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so receivers that call getCurrentPlaylist see the
                        // loaded playlist.
                        setCurrentPlaylist(loaded);
                        resultIntent.putExtra(EXTRA_FILENAME, fileName);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        // Radio53008.PlaylistManager.broadcast.PLAYLIST_LOADED
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    // The status extra gives the reason set by loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_PREFIX + "broadcast" + ".PLAYLIST_NOT_LOADED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last load or expand left in currentPlaylist; null leads to
                // ERROR_SAVING.
                Playlist candidatePlaylist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(candidatePlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlistForSaving, String fileName) {
        // A missing playlist or a null or empty name is reported without writing anything.
        if (playlistForSaving == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Set again because the expand path arrives here with EXPANDED; SAVING also keeps
        // onDestroy from cancelling the store.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field, so a cancel from then on targets this save's loader.
        playlistStore = new Playlist.PlaylistLoader(playlistForSaving);
        try {
            if (playlistStore != null) {
                playlistStore.save(this, fileName);
                // SAVED is set only after save() returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent resultIntent = new Intent();
                resultIntent.setAction(ACTION_PREFIX + "broadcast" + ".PLAYLIST_SAVED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(resultIntent);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
        // busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Also makes any expand or load that starts later in this instance report as
            // cancelled.
            cancelRequested = true;
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping leads to onDestroy, which cancels a running loader (unless saving) or
            // expander once more.
            stopSelf();
        }
        // The cancel intent is still passed on and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
