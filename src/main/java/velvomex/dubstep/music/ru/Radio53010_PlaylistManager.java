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
 * Background service that loads, expands and saves the playlist and
 * reports the results through local broadcasts.
 */
public class Radio53010_PlaylistManager extends IntentService {

    /**
     * Keeps track of loading, expanding and saving status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Currently loaded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Manager used to send the result broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Reads and writes playlist files.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expands the current playlist with the tracks from the resources.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * True once a cancel action has been received; it is never reset.
     */
    private volatile boolean cancelled;

    public Radio53010_PlaylistManager() {
        super("Radio53010_PlaylistManager");
    }

    /**
     * Creates a new LOAD intent for startService().
     * @param context the context
     * @param fileName name of the playlist file to load
     * @return intent
     */
    static Intent createLoadIntent(Context context,
                                   String fileName) {
        // The max age of 0 makes loadPlaylist skip the staleness check. The 24-hour default in
        // onHandleIntent applies only when the extra is absent.
        final Intent intent = new
                Intent("velvomex.dubstep.music.ru.Radio53010.PlaylistManager.action.LOAD", null, context, Radio53010_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Loads the playlist in background.
     * @param fileName name of the file to read
     * @param maxAgeMillis discards content if older than maxAgeMillis (use 0 to skip this check)
     * @return the loaded playlist, or null if it is missing, stale or could not be read
     */
    private Playlist loadPlaylist(String fileName,
                                  long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return playlist;
        }

        try {
            final long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long age = now - loader.timestamp;
                // A negative age means the file's timestamp is ahead of the clock, and it counts
                // as stale. Example: with maxAgeMillis 86400000 (24 h), a file written 25 h ago
                // gives age 90000000 and returns STALE.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Reached only when the read was neither cancelled nor failed. A cancelled read
                // returns null without a status change, so the status stays LOADING; a failed read
                // sets ERROR_LOADING.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent checks for cancellation and before
                // currentPlaylist is replaced.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                playlist = null;
                if (loader.hasFailed() && !loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            playlist = null;
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status from SharedPreferences so that activities and
     * services of the application have access to it.
     * @param context the context
     * @return see {@link PlaylistStatus}
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences("velvomex.dubstep.music.ru.Radio53010.PlaylistManager", MODE_PRIVATE);
        // The stored string must be an exact PlaylistStatus name, as setStatus writes with name().
        if ((null != prefs) && prefs.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * @return prefix of this service's action names
     */
    public static String getPackagePrefix() {
        return "velvomex.dubstep.music.ru.Radio53010.PlaylistManager.";
    }

    /**
     * @param playlist stands as the current loaded playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist and broadcasts the result.
     * @param playlist to save
     * @param fileName used to save the playlist
     */
    private void savePlaylist(Playlist playlist,
                              String fileName) {
        // A null playlist, or a null or empty file name, skips writing and falls through to
        // ERROR_SAVING with an error broadcast.
        if ((null != playlist) && (null != fileName) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            try {
                loader = new Playlist.PlaylistLoader(playlist);
                if (null == loader) {
                    return;
                }
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction("velvomex.dubstep.music.ru.Radio53010.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Writes the new value and saves it to SharedPreferences.
     * @param newStatus one of {@link PlaylistStatus} enum
     */
    private void setStatus(PlaylistStatus newStatus) {
        // broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field, so setStatus must
        // run before them.
        status = newStatus;

        /*
         * Save status to SharedPreferences so that other components
         * can read it with readStatus().
         */
        final SharedPreferences prefs =
                getSharedPreferences("velvomex.dubstep.music.ru.Radio53010.PlaylistManager", MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (null != ed) {
                ed.putString("STATUS", newStatus.name());
                // commit() writes synchronously on the worker thread, so the stored status is in
                // place before the broadcast that follows.
                ed.commit();
            }
        }
    }

    /**
     * Helper method to avoid code duplication in error messages.
     * @param fileName if not null, it will be added as the file name extra
     * @param playlistId if not null, it will be added as the playlist id extra
     */
    private void broadcastError(String fileName,
                                String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("velvomex.dubstep.music.ru.Radio53010.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Always present, taken from the last setStatus call. The file name and id extras are
        // added only when non-null.
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS", status.name());
        if (null != fileName) {
            intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", fileName);
        }
        if (null != playlistId) {
            intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the currentPlaylist or null if not set
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context the context
     * @return true if currently expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == readStatus(context));
    }

    /**
     * @param context the context
     * @return true if loading or expanding is in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    /**
     * @param context the context
     * @return true if saving or expanding is in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is not marked cancelled, so a write in progress
        // is left to finish. The expander is cancelled regardless.
        if ((status != PlaylistStatus.SAVING) &&
                (null != loader) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Returns quietly on a null intent, leaving the status unchanged.
        if (null == intent) {
            return;
        }
        final String action = intent.getAction();
        if ("velvomex.dubstep.music.ru.Radio53010.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before validation, so isLoadingOrExpanding reports true for the
            // whole request.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME");
            final long maxAgeMillis = intent.getLongExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((null == fileName) || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // Cancellation wins even if a playlist was loaded. The result is dropped,
            // currentPlaylist is kept, and the status overwrites any FRESH set during loading.
            if (cancelled || ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (null == playlist) {
                // Broadcast that no playlist was loaded, together with the status
                final Intent newIntent = new Intent();
                newIntent.setAction("velvomex.dubstep.music.ru.Radio53010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status set inside loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING).
                newIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS", status.name());
                newIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(newIntent);
                return;
            } else {
                if (null != playlist) {
                    // Broadcast loaded playlist
                    final Intent newIntent = new Intent();
                    newIntent.setAction("velvomex.dubstep.music.ru.Radio53010.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only after a successful, uncancelled load.
                    currentPlaylist = playlist;
                    newIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", fileName);
                    newIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(newIntent);
                }
            }
        } else if ("velvomex.dubstep.music.ru.Radio53010.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static field is read once, so a concurrent setCurrentPlaylist cannot change the
            // playlist during expansion.
            final Playlist current = currentPlaylist;
            if (null == current) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String currentId = current.id;
            // All four resource ids must be supplied. Each defaults to 0, which names no resource,
            // and getStringArray throws for it.
            final int filesResId = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String fileName = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME");
            // An empty file name turns saving off. A null file name with SAVE_AFTER_EXPANDING set
            // still reaches savePlaylist, which reports ERROR_SAVING.
            final boolean save = (("".equals(fileName)) ? false :
                    intent.getBooleanExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            Playlist playlist;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentId);
                playlist = null;
                return;
            } else if (null != current) {
                final Resources resources = this.getResources();
                if (null != resources) {
                    expander = new Playlist.PlaylistExpander(current.id, current.title);
                    if (null != expander) {
                        final String[] filesList = resources.getStringArray(filesResId);
                        final String[] titlesList = resources.getStringArray(titlesResId);
                        final String[] descriptionsList = resources.getStringArray(descriptionsResId);
                        final String[] trackTypesList = resources.getStringArray(trackTypesResId);
                        // Carry the current playlist's properties over to the expanded one
                        expander.location = current.location;
                        expander.annotation = current.annotation;
                        expander.creator = current.creator;
                        expander.info = current.info;
                        playlist = expander.addTracks(filesList, titlesList, descriptionsList, trackTypesList).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            } else {
                playlist = null;
            }
            // Checked after expand() returns, so a playlist built before the cancel arrived is
            // discarded and currentPlaylist stays unchanged.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentId);
                return;
            }
            if (null != playlist) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (null != playlist) {
                    // Broadcast expanded playlist
                    final Intent newIntent = new Intent();
                    newIntent.setAction("velvomex.dubstep.music.ru.Radio53010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    newIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(newIntent);
                }
                // The save runs after the EXPANDED broadcast, so the stored status then moves on
                // to SAVING and SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(playlist, fileName);
                }
                return;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentId);
                return;
            }
        } else if ("velvomex.dubstep.music.ru.Radio53010.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME");
            // Saves whatever currentPlaylist holds at this moment. With nothing loaded, the result
            // is ERROR_SAVING.
            savePlaylist(currentPlaylist, fileName);
        } else if ("velvomex.dubstep.music.ru.Radio53010.PlaylistManager.action.CANCEL".equals(action)) {
            // Already handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // IntentService handles intents one at a time on its worker thread. CANCEL is acted on
        // here, on the main thread, so it takes effect while an earlier intent is still running.
        if (null != intent) {
            final String action = intent.getAction();
            if ("velvomex.dubstep.music.ru.Radio53010.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() ends the service after the queued intents are dropped. A new instance
                // starts with cancelled false again.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass and reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
