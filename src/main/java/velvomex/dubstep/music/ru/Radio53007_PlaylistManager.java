package velvomex.dubstep.music.ru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio53007_PlaylistManager extends IntentService {
  /**
   * Actions and broadcasts share this prefix, but the extras below use a different one, so
   * receivers must read extras through the EXTRA_ constants, not a prefix they build themselves.
   */
  private static final String ACTION_BASE = "velvomex.dubstep.music.ru.Radio53007.PlaylistManager.";

  public static String getActionPrefix () {
    return ACTION_BASE;
  }

  public static final String
    ACTION_CANCEL             = ACTION_BASE + "action.CANCEL",
    ACTION_EXPAND             = ACTION_BASE + "action.EXPAND",
    ACTION_LOAD               = ACTION_BASE + "action.LOAD",
    ACTION_SAVE               = ACTION_BASE + "action.SAVE";

  /**
   * These are sent only through LocalBroadcastManager, so only receivers registered with it in the
   * same process get them.
   */
  private static final String
    BROADCAST_BASE =
    "velvomex.dubstep.music.ru.Radio53007.PlaylistManager.broadcast.",

    BROADCAST_PLAYLIST_EXPANDED =
    BROADCAST_BASE + "PLAYLIST_EXPANDED",

    BROADCAST_PLAYLIST_LOADED =
    BROADCAST_BASE + "PLAYLIST_LOADED",

    BROADCAST_PLAYLIST_NOT_LOADED =
    BROADCAST_BASE + "PLAYLIST_NOT_LOADED",

    BROADCAST_PLAYLIST_SAVED =
    BROADCAST_BASE + "PLAYLIST_SAVED",

    BROADCAST_ERROR =
    BROADCAST_BASE + "ERROR";

  public static final String
    EXTRA_BASE =
    "velvomex.dubstep.music.ru.PlaylistManager.extra.",

    EXTRA_DESCRIPTIONS_RES_ID =
    EXTRA_BASE + "DESCRIPTIONS_RES_ID",

    EXTRA_FILES_RES_ID =
    EXTRA_BASE + "FILES_RES_ID",

    EXTRA_FILENAME =
    EXTRA_BASE + "FILENAME",

    EXTRA_MAX_AGE_MILLISECS =
    EXTRA_BASE + "MAX_AGE_MILLISECS",

    EXTRA_PLAYLIST_ID =
    EXTRA_BASE + "PLAYLIST_ID",

    EXTRA_SAVE_AFTER_EXPANDING =
    EXTRA_BASE + "SAVE_AFTER_EXPANDING",

    EXTRA_STATUS =
    EXTRA_BASE + "STATUS",

    EXTRA_TITLES_RES_ID =
    EXTRA_BASE + "TITLES_RES_ID",

    EXTRA_TRACK_TYPES_RES_ID =
    EXTRA_BASE + "TRACK_TYPES_RES_ID";

  /**
   * Written by setStatus on the worker thread and read by onDestroy and broadcasts; volatile so
   * reads on the main thread see the latest value.
   */
  private volatile PlaylistStatus           status;
  private volatile Playlist.PlaylistLoader  playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only by an ACTION_CANCEL in onStartCommand and not reset here, so later loads and expands
   * handled by the same instance end as cancelled.
   */
  private volatile boolean                  cancelled;
  private          android.support.v4.content.LocalBroadcastManager
                                            broadcaster;

  /**
   * Static, so it outlives each service instance; other code reads and replaces it through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Radio53007_PlaylistManager () {
    super("Radio53007_PlaylistManager");

    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Receivers tell the failure apart by EXTRA_STATUS, which holds the status set just before this
   * call, e.g. ERROR_SAVING or CANCELLED_EXPANDING; filename and id extras appear only when known.
   */
  private void broadcastError (final String _filename, final String _playlist_id) {
    Intent broadcast_intent = new Intent();
    broadcast_intent.setAction(BROADCAST_ERROR);
    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast_intent.putExtra(EXTRA_STATUS, status.name());
    if (_filename != null)
      broadcast_intent.putExtra(EXTRA_FILENAME, _filename);
    if (_playlist_id != null)
      broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, _playlist_id);
    broadcaster.sendBroadcast(broadcast_intent);
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a saved
   * file of any age, unlike the one-day default used when the extra is missing.
   */
  static Intent createLoadIntent (Context _context, String _filename) {
    Intent intent = new Intent(ACTION_LOAD, null, _context, Radio53007_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, _filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist () {
    return currentPlaylist;
  }

  /**
   * Reads the persisted status, so it works without a handle on the running service.
   */
  static boolean isExpanding (ContextWrapper _context) {
    return readStatus(_context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading because an expand replaces currentPlaylist.
   */
  static boolean isLoading (ContextWrapper _context) {
    PlaylistStatus status = readStatus(_context);
    return status == PlaylistStatus.LOADING
      ||   status == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts here too, since an expand can end in a save.
   */
  static boolean isBusySaving (ContextWrapper _context) {
    PlaylistStatus status = readStatus(_context);
    return status == PlaylistStatus.SAVING
      ||   status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns null when the load is cancelled, failed, stale, missing or unreadable. A cancelled
   * load leaves the status at whatever it was before (LOADING when called from onHandleIntent); a
   * failed load sets ERROR_LOADING.
   */
  private Playlist loadPlaylist (String _filename, long _max_age_milliseconds) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader == null)
    {
      return playlist;
    }
    try
    {
      // Taken before load, so age is measured from when loading began, not when it ended.
      long start_time = System.currentTimeMillis();
      playlistLoader.load(this, _filename);
      if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
      {
        if (!playlistLoader.isCancelled())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      // Example: a file stamped one hour before start gives age 3,600,000 ms; with a max age of
      // 1,800,000 it is STALE, with the one-day default of 86,400,000 it passes.
      long age = start_time - playlistLoader.timestamp;
      if (_max_age_milliseconds > 0L)
      {
        // A negative age means the stamp lies after the start time; it is treated as stale too.
        if (age < 0L
        ||  age > _max_age_milliseconds)
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
      }
      playlist = playlistLoader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService gets the playlist here, before onHandleIntent stores it in currentPlaylist
      // and broadcasts PLAYLIST_LOADED.
      AudioService.onPlaylistLoaded(playlist);
    }
    catch (FileNotFoundException fnfe)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  @Override
  public void onCreate () {
    super.onCreate();

    // Every broadcast path uses this, so it must be set before any intent is handled.
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy () {
    // playlistLoader is also the object savePlaylist writes through, so it is left alone while
    // SAVING to let a save in progress finish.
    if (status != PlaylistStatus.SAVING
    &&  playlistLoader != null
    &&  (playlistLoader.isPending() || playlistLoader.isRunning()))
    {
      playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (playlistExpander != null
    &&  (playlistExpander.isPending() || playlistExpander.isRunning()))
    {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Returns UNKNOWN when nothing is stored yet; a stored value must be a PlaylistStatus name, as
   * setStatus writes, or valueOf throws.
   */
  static PlaylistStatus readStatus (ContextWrapper _context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences =
      _context.getSharedPreferences("velvomex.dubstep.music.ru.Radio53007.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS"))
    {
      String status_string = preferences.getString("STATUS",
        PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(status_string);
    }
    return result;
  }

  @Override
  protected void onHandleIntent (Intent _intent) {
    if (_intent != null) {
      String action = _intent.getAction();
      if      (ACTION_LOAD.equals(action))
      {
        // Set before the filename check so readers see a busy state at once.
        setStatus(PlaylistStatus.LOADING);
       // Extract filename of the playlist and maximum acceptable age of a saved file (in milliseconds)
        String filename = _intent.getStringExtra(EXTRA_FILENAME);
        long max_age = _intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L); // one day in milliseconds
        if (filename == null
        ||  "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, max_age);
        // loadPlaylist leaves the status at LOADING when cancelled; this replaces it with
        // CANCELLED_LOADING so receivers can tell a cancel apart from a failure.
        if (cancelled
        ||  playlistLoader != null && playlistLoader.isCancelled()
        ||  playlistExpander != null && playlistExpander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
        if (playlist == null)
        {
          Intent broadcast_intent = new Intent();
          broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast_intent.putExtra(EXTRA_STATUS, status.name());
          broadcast_intent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(broadcast_intent);
          return;
        }
        if (playlist != null) {
          Intent broadcast_intent = new Intent();
          broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is replaced before sendBroadcast is called, so anything it triggers
          // sees the new playlist.
          currentPlaylist = playlist;
          broadcast_intent.putExtra(EXTRA_FILENAME, filename);
          broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcaster.sendBroadcast(broadcast_intent);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Reading the static field once keeps the null check and every later use on the same
        // object, even if setCurrentPlaylist runs meanwhile.
        Playlist parent_playlist = currentPlaylist; // copy currentPlaylist
        if (parent_playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String parent_playlist_id =
        parent_playlist.id; // copy currentPlaylist ID
        // A missing extra gives 0; each id must name a string-array resource, or getStringArray
        // throws Resources.NotFoundException.
        int       files_res_id =
          _intent.getIntExtra(EXTRA_FILES_RES_ID,           0);
        int      titles_res_id =
          _intent.getIntExtra(EXTRA_TITLES_RES_ID,          0);
        int descriptions_res_id =
          _intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,    0);
        int    track_types_res_id =
          _intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,     0);
        String target_file =
          _intent.getStringExtra(EXTRA_FILENAME);
        // A null target passes this test when the flag is true; savePlaylist then reports
        // ERROR_SAVING instead of writing.
        boolean save_after_expanding =
          !"".equals(target_file) &&
          _intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist expanded_playlist = null;
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, parent_playlist.id);
          return;
        }
        else
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Stored in the field before building so onStartCommand or onDestroy can cancel it
            // mid-build.
            playlistExpander = new Playlist.PlaylistExpander(parent_playlist.id, parent_playlist.title);
            if (playlistExpander != null)
            {
              String[] files = resources.getStringArray(files_res_id);
              String[] titles = resources.getStringArray(titles_res_id);
              String[] descriptions = resources.getStringArray(descriptions_res_id);
              String[] track_types = resources.getStringArray(track_types_res_id);
              Playlist.PlaylistExpander expander = playlistExpander;
              // carry the parent's properties over to the expanded playlist
              expander.annotation = parent_playlist.annotation;
              expander.info = parent_playlist.info;
              expander.creator = parent_playlist.creator;
              expander.location = parent_playlist.location;
              expanded_playlist = expander
                .addTracks(files, titles, descriptions, track_types)
                .build();
            }
          }
        }

        // Cancellation is checked first, so a cancelled build reports CANCELLED_EXPANDING even
        // when it produced no playlist.
        if (playlistExpander != null && playlistExpander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, parent_playlist_id);
        }
        else if (expanded_playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, parent_playlist_id);
        }
        else // expanded playlist constructed
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist, before currentPlaylist switches to it.
          AudioService.onPlaylistExpanded(expanded_playlist);
          if (expanded_playlist != null) {
            Intent broadcast_intent = new Intent();
            broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with a load, currentPlaylist changes before the broadcast goes out.
            currentPlaylist = expanded_playlist;
            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
            broadcaster.sendBroadcast(broadcast_intent);
          }
          // save the expanded playlist to a file if requested
          if (save_after_expanding)
            savePlaylist(expanded_playlist, target_file);
        }
      }
      else if (ACTION_SAVE  .equals(action))
      {
        // savePlaylist sets SAVING again after its checks; a null currentPlaylist or empty
        // filename ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, _intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
      }
    }
  }

  @Override
  public int onStartCommand (Intent _intent, int _flags, int _startId) {
    // Runs on the main thread as soon as the intent arrives, so it can reach a loader or expander
    // working in onHandleIntent; the intent is still passed to super and queued.
    if (_intent != null && ACTION_CANCEL.equals(_intent.getAction()))
    {
      cancelled = true;
      if (playlistLoader != null)
      {
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (playlistExpander != null)
      {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(_intent, _flags, _startId);
  }

  static void setCurrentPlaylist (Playlist _playlist) {
    currentPlaylist = _playlist;
  }

  /**
   * commit writes at once, so readStatus in any component sees the new value as soon as this
   * returns.
   */
  private void setStatus (PlaylistStatus _new_status) {
    status = _new_status;
    SharedPreferences preferences = getSharedPreferences("velvomex.dubstep.music.ru.Radio53007.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", _new_status.name());
        editor.commit();
      }
    }
  }

  private void savePlaylist (Playlist _playlist, final String _filename)
  {
    // An empty or null filename still goes into the error broadcast, which adds the filename only
    // when non-null.
    if (_playlist == null
    ||  _filename == null
    ||  "".equals(_filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(_filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces playlistLoader, so a cancel during the save targets this loader; onDestroy skips it
    // while the status is SAVING.
    playlistLoader = new Playlist.PlaylistLoader(_playlist);
    if (playlistLoader == null)
    {
      return;
    }
    try
    {
      playlistLoader.save(this, _filename);
      setStatus(PlaylistStatus.SAVED);
      Intent broadcast_intent = new Intent();
      broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast_intent.putExtra(EXTRA_FILENAME, _filename);
      broadcaster.sendBroadcast(broadcast_intent);
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(_filename, null);
    }
  }
}
