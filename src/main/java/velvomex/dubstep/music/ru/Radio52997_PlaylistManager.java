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
 * Manage Playlists in a separate thread. Playlists are
 * loaded from a file
 * or expanded with items from resources.
 *
 */

public class Radio52997_PlaylistManager extends IntentService
{

	/**
	 * Mirrors the last value written by setStatus. broadcastError and notifyPlaylistNotLoaded send
	 * this field, so set the status before calling them.
	 */
	private	volatile PlaylistStatus	    status = PlaylistStatus.UNKNOWN;

	private	LocalBroadcastManager		broadcastManager;
	private volatile 	Playlist.PlaylistLoader 		playlistLoader;
	private volatile 	Playlist.PlaylistExpander 		playlistExpander;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing resets it, so it stays true for the rest of this instance.
	 */
	private	volatile	boolean		                cancelled;

	// Last loaded or expanded playlist, static so that it is shared between service instances
	private	static Playlist					            loadedPlaylist;

	public Radio52997_PlaylistManager()
	{
		// Used to name the worker thread, important only for debugging.
		super("Radio52997_PlaylistManager");
	}

	/**
	 * The trailing dot is required: action names are appended to it, and the preferences name
	 * strips exactly one character to drop it.
	 */
	public static String getActionPrefix()
	{
		return "velvomex.dubstep.music.ru.Radio52997.PlaylistManager.";
	}

	private static final String		ACTION_LOAD = getActionPrefix() +
		"action.LOAD";
	private static final String		ACTION_EXPAND = getActionPrefix() +
		"action.EXPAND";
	private static final String		ACTION_SAVE = getActionPrefix() +
		"action.SAVE";
	private static final String		ACTION_CANCEL = getActionPrefix() +
		"action.CANCEL";
	private static final String		ACTION_PLAYLIST_SAVED = getActionPrefix() +
		"broadcast.PLAYLIST_SAVED";
	private static final String		ACTION_PLAYLIST_LOADED = getActionPrefix() +
		"broadcast.PLAYLIST_LOADED";
	private static final String		ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() +
		"broadcast.PLAYLIST_NOT_LOADED";
	private static final String		ACTION_PLAYLIST_EXPANDED = getActionPrefix() +
		"broadcast.PLAYLIST_EXPANDED";
	private static final String		ACTION_ERROR = getActionPrefix() +
		"broadcast.ERROR";
	public static final	String		EXTRA_FILENAME =
		"velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME";
	public static final	String		EXTRA_PLAYLIST_ID =
		"velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID";
	public static final	String		EXTRA_STATUS =
		"velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS";

	/**
	 * Expansion configuration
	 */
	public static final String		EXTRA_FILES_RES_ID =
		"velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID";
	public static final String		EXTRA_TITLES_RES_ID =
		"velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID";
	public static final String		EXTRA_DESCRIPTIONS_RES_ID =
		"velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String		EXTRA_TRACK_TYPES_RES_ID =
		"velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String		EXTRA_SAVE_AFTER_EXPANDING =
		"velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String		EXTRA_MAX_AGE_MILLISECS =
		"velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int before widening to long.
	 * Used only when the intent has no max-age extra.
	 */
	private static final long		MAX_AGE_MILLISECS_DEFAULT = 24 * 60 * 60 * 1000;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so loads started from this
	 * intent accept a file of any age.
	 */
	static Intent createLoadIntent(Context c, String filename)
	{
		return new Intent(ACTION_LOAD,
				null, c,
				Radio52997_PlaylistManager.class)
				.putExtra(EXTRA_FILENAME, filename)
				.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
	}

	/**
	 * IntentService handles one intent at a time on its worker thread, while onStartCommand runs
	 * on the main thread. Cancellation reaches this method only through the volatile fields.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Read max age from intent, with default
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				MAX_AGE_MILLISECS_DEFAULT);

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);

				// Notify our caller that there is a problem
				broadcastError(filename, null);

				return;
			}
			Playlist	newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked only after loadPlaylist returns. A cancel that arrives during loading drops
			// the result, and the cache is left as it was because notifyPlaylistLoaded is skipped.
			if (cancelled ||
                (playlistLoader != null && playlistLoader.isCancelled()) ||
                (playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);

				// Notify our caller that there is a problem
				broadcastError(filename, null);

				return;
			}
			// If playlist was loaded successfully, broadcast that fact
			if (newPlaylist != null)
			{
				notifyPlaylistLoaded(newPlaylist, filename);
			} else {
				// Otherwise tell our caller the current status
                notifyPlaylistNotLoaded(filename);
			}
		} else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist	expandedPlaylist = null;
			// Use the cached (loaded) playlist
			Playlist	playlistToExpand = loadedPlaylist;
			// Expansion starts from the cached playlist, so a load or setLoadedPlaylist must come
			// first in this process.
			if (playlistToExpand == null)
			{
				// Nothing can be expanded because there is no playlist
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				// Notify our caller that there is a problem
				broadcastError(null, null);

				return;
			}
			// Captured up front so the error broadcasts below can name the playlist even when
			// nothing is expanded.
			String playlistToExpandId = playlistToExpand.id;
			int	resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int	resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int	resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int	resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			boolean	saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				// Notify our caller that there is a problem
				broadcastError(null, playlistToExpand.id);

				return;
			} else {
				Resources res = getResources();
				if (res != null)
				{
					// Kept in the field rather than a local so that onStartCommand and onDestroy
					// can cancel it while expand runs.
					playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
							playlistToExpand.title);
					if (playlistExpander != null)
					{
						String[] newFiles = res.getStringArray(resFilesId);
						String[] newTitles = res.getStringArray(resTitlesId);
						String[] newDescriptions = res.getStringArray(resDescriptionsId);
						String[] newTrackTypes = res.getStringArray(resTrackTypesId);

						// Carry the playlist attributes over to the expanded playlist
						Playlist.PlaylistExpander expander = playlistExpander;
						expander.creator = playlistToExpand.creator;
						expander.info = playlistToExpand.info;
						expander.source = playlistToExpand.source;
						expander.annotation = playlistToExpand.annotation;

						expandedPlaylist = expander.addTracks(newFiles,
								newTitles, newDescriptions, newTrackTypes).build();
					}
				}
			}

			// The expander can be cancelled from the main thread during expand. This is checked
			// after the result is built, and a cancelled result is dropped.
			if ((playlistExpander != null) && (playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				// Notify our caller that there is a problem
				broadcastError(null, playlistToExpandId);

				return;
			}

			// If expanded playlist was loaded successfully, broadcast that fact
			if (expandedPlaylist != null)
			{
				// Notify our caller that playlist is expanded

                setStatus(PlaylistStatus.EXPANDED);

				// Notify the service that the playlist was expanded
				AudioService.onPlaylistExpanded(expandedPlaylist);

				// Replaces the cached playlist with the expanded one before the optional save.
				notifyPlaylistExpanded(expandedPlaylist);
				if (saveAfterExpanding)
				{
					// The save runs after the broadcast, so listeners can see the expanded
					// playlist before it is written.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				// Nothing was expanded
                setStatus(PlaylistStatus.ERROR_EXPANDING);

				// Notify our caller that there is a problem
				broadcastError(null, playlistToExpandId);
			}
		} else if (ACTION_SAVE.equals(action))
		{
		    setStatus(PlaylistStatus.SAVING);

			// Use the cached (loaded) playlist
			Playlist	playlistToSave = loadedPlaylist;
			// A missing cache or filename is rejected in savePlaylist with ERROR_SAVING.
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Save the cached playlist to the given file
			savePlaylist(playlistToSave, filename);
		} else if (ACTION_CANCEL.equals(action))
		{
			// Nothing to do, cancelling is handled in onStartCommand
		}
	}

	/**
	 * Load the playlist from the given file
	 * 
	 * @param	filename	Filename to load the playlist from
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{	
		// This local shadows the static cache, so assigning it does not change what
		// getLoadedPlaylist returns.
		Playlist	loadedPlaylist = null;
	
		// Create a playlist loader
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try {
                // Taken before the load, so time spent reading the file does not count toward the
                // computed age.
                long currentTimestamp = System.currentTimeMillis();

				// Load playlist from the file
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long	ageMillisecs = currentTimestamp - playlistLoader.timestamp;
					// A negative age means the stored timestamp is later than now, and that is
					// treated as stale too. Example: with a max of 86,400,000 and an age of
					// 90,000,000, this returns null with STALE.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						// Don't create playlist from stale data
                        setStatus(PlaylistStatus.STALE);

						return null;
					}

					// If the loader reports cancelled without throwing, no status is set here and
					// it stays LOADING; a failure sets ERROR_LOADING below.
					loadedPlaylist = playlistLoader.getPlaylist(this);
					// Set the status before notifying the service
                    setStatus(PlaylistStatus.FRESH);

					// Notify the service that a new playlist was loaded and should be used
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fe)
			{
				// No playlist file, nothing to load
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Replaces playlistLoader with a saving loader. onDestroy leaves the loader alone while the
	 * status is SAVING, so a save in progress is not cancelled there.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		if (playlistToSave == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Notify our caller that there is a problem
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
		if (playlistLoader == null)
		{
			return;
		}
		try
		{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Notify our caller that playlist is saved
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(intent);
		} catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);

			// Notify our caller that there is a problem
			broadcastError(filename, null);
		}
	}

	/**
	 * Get the status of the playlist load/save/expand work,
	 * as stored in the shared preferences.
	 * This is static to be callable by the caller
     */
    static PlaylistStatus getStatus(ContextWrapper c)
    {
    	PlaylistStatus	status = PlaylistStatus.UNKNOWN;

        // The preferences name is the action prefix without its trailing dot:
        // "velvomex.dubstep.music.ru.Radio52997.PlaylistManager". setStatus must use the same
        // name.
        SharedPreferences	sp = c.getSharedPreferences(getActionPrefix().substring(0,
				getActionPrefix().length()-1), Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
        {
            // The stored string must be a PlaylistStatus constant name, otherwise valueOf throws
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(
                sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return	status;
    }

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences			sp = getSharedPreferences(getActionPrefix().substring(0,
				getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor	e = sp.edit();
			if (e != null)
			{
				e.putString("STATUS", newStatus.name());
				// commit writes synchronously and blocks the worker thread until the value is
				// stored.
				e.commit();
			}				
		}
	}

	private	void	broadcastError(String filename, String playlistId)
	{
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status set just before the call, which tells the receiver which step failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

	private void notifyPlaylistLoaded(Playlist newPlaylist, String filename)
	{
		if (newPlaylist != null)
		{
			// Notify our caller that playlist is loaded
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The cache is updated only on a successful load.
			loadedPlaylist = newPlaylist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void notifyPlaylistNotLoaded(String filename)
	{
		// Notify our caller that playlist is not loaded
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
		// the loader was cancelled.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void notifyPlaylistExpanded(Playlist expandedPlaylist)
	{
		// Notify our caller that playlist is expanded
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = expandedPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * These read the persisted status, so they keep reporting LOADING, SAVING or EXPANDING if the
	 * service stopped before writing a final status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus	s = getStatus(c);
		return s == PlaylistStatus.LOADING ||
			s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus	s = getStatus(c);
		return s == PlaylistStatus.SAVING ||
			s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper c)
	{
		PlaylistStatus	s = getStatus(c);
		return s == PlaylistStatus.EXPANDING;
	}

	/**
     * Cached playlist requested elsewhere
     */
	static Playlist	getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Used to set a new playlist without going through Loader
	 */
	static void setLoadedPlaylist(Playlist	newPlaylist)
	{
		// Bypasses the loader: no status change and no broadcast.
		loadedPlaylist = newPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Get the instance of the broadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
	        // Runs on the main thread as soon as the intent arrives, ahead of earlier queued
	        // intents. The worker alone would only see the cancel after those intents finish.
	        if (Radio52997_PlaylistManager.ACTION_CANCEL.equals(action))
	        {
	        	// Mark as cancelled immediately, so that the worker stops
	        	cancelled = true;
	        	// Mark load for cancellation
	        	if (playlistLoader != null)
	        	{
	        		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        	}
	        	if (playlistExpander != null)
	    		{
	    			playlistExpander.cancel();
	    		}
	        	// Finally, stop the service
	        	stopSelf();
	        }
		}
		// The superclass still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
