/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast whose action starts with getActionPrefix().
 * Each step records a PlaylistStatus both in the volatile field and in shared preferences, so the
 * static readStatus and is… helpers can query progress from any context. A successful load or
 * expand replaces the static currentPlaylist, and later EXPAND and SAVE intents work on it, so one
 * of those must come first (or setCurrentPlaylist). Cancellation arrives through onStartCommand on
 * the main thread, which flags the active loader or expander; onHandleIntent checks these flags
 * once the work returns.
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

public class Radio52998_PlaylistManager
extends IntentService
{
	/**
	 * Replaced by each load and each save; volatile so onStartCommand and onDestroy, on the main
	 * thread, see the loader the worker thread is using and can mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Created by each EXPAND; onStartCommand and onDestroy cancel it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Last status written by updateStatus; broadcastError and the not-loaded broadcast send its
	 * name. The initial UNKNOWN lives only in memory until the first update.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set by a CANCEL intent; LOAD and EXPAND read it to turn their result into a cancelled
	 * outcome.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Obtained in onCreate; every broadcast here goes through it, so receivers must register with
	 * the local broadcast manager, not the system one.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio52998_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Radio52998_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds an explicit LOAD intent for this service. MAX_AGE_MILLISECS is 0, and loadPlaylist
	 * checks age only when it is above 0, so these loads are never STALE.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = (new Intent((new StringBuilder()).append(getActionPrefix()).append("action.LOAD").toString(), null, context, Radio52998_PlaylistManager.class));
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, finds no file or hits an IO error.
	 * The status records which one, except for cancel, where LOADING is left as the caller set
	 * it; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				long startTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				long playlistAge = startTimeMillis - playlistLoader.timestamp;
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Age runs from the loader's timestamp to the clock read before loading. With
					// the 86,400,000 ms default, a timestamp 7,200,000 ms earlier passes; a
					// timestamp in the future gives a negative age and counts as STALE.
					if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis))
					{
						updateStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// AudioService is told here, before onHandleIntent checks for cancellation.
					playlist = playlistLoader.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				} else
				{
					if (playlistLoader.hasFailed())
					{
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
			} catch (FileNotFoundException ex)
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex)
			{
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		} else
		{
			return playlist;
		}
	}

	/**
	 * Reads the value updateStatus persisted, so it reflects the last step of any instance, even a
	 * stopped one; with no STATUS key it returns UNKNOWN. valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper w)
	{
		PlaylistStatus contextStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = w.getSharedPreferences("velvomex.dubstep.music.ru.Radio52998.PlaylistManager", Context.MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains("STATUS"))
		{
			contextStatus = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return contextStatus;
	}

	/**
	 * Prefix for every action this service handles or broadcasts; the extra keys use a different
	 * prefix.
	 */
	public static String getActionPrefix()
	{
		return "velvomex.dubstep.music.ru.Radio52998.PlaylistManager.";
	}

	/**
	 * Shared by all instances and static callers: written by setCurrentPlaylist and by a
	 * successful LOAD or EXPAND, read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio52998_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
	 * before any loader is made. Otherwise the playlist is wrapped in a new loader and written;
	 * success broadcasts PLAYLIST_SAVED with the filename, and an IOException falls through to
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the loader is stored, so onDestroy leaves this loader running.
		updateStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null)
		{
			try
			{
				playlistLoader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction((new StringBuilder()).append(getActionPrefix()).append("broadcast.PLAYLIST_SAVED").toString());
				broadcastIntent.addCategory("android.intent.category.DEFAULT");
				broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ex)
			{
				ex.printStackTrace();
			}
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the field first, then persists the name with commit(), which writes synchronously on
	 * the worker thread.
	 */
	private void updateStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences statusPrefs = getSharedPreferences("velvomex.dubstep.music.ru.Radio52998.PlaylistManager", Context.MODE_PRIVATE);
		if (statusPrefs != null)
		{
			SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
			if (statusPrefsEditor != null)
			{
				statusPrefsEditor.putString("STATUS", newStatus.name());
				statusPrefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so each caller sets its error status first; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistUuid)
	{
		Intent errorIntent = new Intent(); 
		errorIntent.setAction((new StringBuilder()).append(getActionPrefix()).append("broadcast.ERROR").toString());
		errorIntent.addCategory("android.intent.category.DEFAULT");
		errorIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null)
	    {
		    errorIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (playlistUuid != null)
	    {
		    errorIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID", playlistUuid);
	    }
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they need no reference to a running service.
	 */
	static boolean isExpanding(ContextWrapper w)
	{
		PlaylistStatus contextStatus = readStatus(w);
		return contextStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper w)
	{
		PlaylistStatus contextStatus = readStatus(w);
		return contextStatus == PlaylistStatus.LOADING || contextStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper w)
	{
		PlaylistStatus contextStatus = readStatus(w);
		return contextStatus == PlaylistStatus.SAVING || contextStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override 
	public void onDestroy()
	{
		// A pending or running loader is marked CANCELLED unless a save is under way; an
		// unfinished expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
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
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			// LOAD sets LOADING first, so isLoadingOrExpanding reports it while the file is read.
			if ((new StringBuilder()).append(getActionPrefix()).append("action.LOAD").toString().equals(action)) 
			{
				updateStatus(PlaylistStatus.LOADING);
				final String file2load = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours when the extra is absent; 0 turns the age check off.
				final long maxAgeMillis = intent.getLongExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				if (file2load != null && !"".equals(file2load)) 
				{
					final Playlist loadedPlaylist = loadPlaylist(file2load, maxAgeMillis);
					// Checked after loading returns, from any of three flags; it overrides the
					// status loadPlaylist set, so even a finished load reports CANCELLED_LOADING
					// and currentPlaylist keeps its old value.
					if (cancelRequested || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file2load, null);
					} else
					{
						if (loadedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction((new StringBuilder()).append(getActionPrefix()).append("broadcast.PLAYLIST_LOADED").toString());
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							// The loaded playlist becomes the one later EXPAND and SAVE intents
							// use.
							Radio52998_PlaylistManager.currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", file2load);
							broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction((new StringBuilder()).append(getActionPrefix()).append("broadcast.PLAYLIST_NOT_LOADED").toString());
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							// STATUS tells why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", file2load);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else
				{
					// A missing or empty filename never reaches loadPlaylist.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file2load, null);
				}
			} else if ((new StringBuilder()).append(getActionPrefix()).append("action.EXPAND").toString().equals(action)) 
			{
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist2BeExpanded = currentPlaylist;
				if (playlist2BeExpanded != null)
				{
					String playlist2BeExpandedUuid = playlist2BeExpanded.id;
					Playlist expandedPlaylist = null;
					// Each id names a string-array resource; the four arrays go to addTracks as
					// files, titles, descriptions and track types.
					int filesResId = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistSaveFilename = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME");
					// A null FILENAME still passes this test, since "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					boolean savePlaylistAfterExpanding = "".equals(playlistSaveFilename) == false && intent.getBooleanExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Only a cancel flagged before expansion is caught here; one arriving during
					// addTracks or build shows up through the expander's isCancelled below.
					if (cancelRequested)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist2BeExpanded.id);
						return;
					} else
					{
						Resources appResources = getResources();
						if (appResources != null)
						{
							// The expander keeps the source playlist's id and title and copies its
							// annotation, creator, info and location.
							playlistExpander = new Playlist.PlaylistExpander(playlist2BeExpanded.id, playlist2BeExpanded.title);
							if (playlistExpander != null)
							{
								final String[] files = appResources.getStringArray(filesResId);
								final String[] titles = appResources.getStringArray(titlesResId);
								final String[] descriptions = appResources.getStringArray(descriptionsResId);
								final String[] trackTypeIds = appResources.getStringArray(trackTypesResId);
								playlistExpander.annotation = playlist2BeExpanded.annotation;
								playlistExpander.creator = playlist2BeExpanded.creator;
								playlistExpander.info = playlist2BeExpanded.info;
								playlistExpander.location = playlist2BeExpanded.location;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypeIds).build();
							}
						}
					}
					// Cancellation is tested before the result, so a built playlist is dropped if
					// the expander was cancelled; a null result means no resources were read.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist2BeExpandedUuid);
					} else if (expandedPlaylist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which currentPlaylist below
						// also becomes.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction((new StringBuilder()).append(getActionPrefix()).append("broadcast.PLAYLIST_EXPANDED").toString());
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							Radio52998_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving starts only after the EXPANDED broadcast, and adds its own status
						// and broadcast.
						if (savePlaylistAfterExpanding)
						{
							savePlaylist(expandedPlaylist, playlistSaveFilename);
						}
					} else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist2BeExpandedUuid);
					}
				} else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((new StringBuilder()).append(getActionPrefix()).append("action.SAVE").toString().equals(action)) 
			{
				// SAVE writes currentPlaylist; with none set, savePlaylist reports ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, playlistFilename);
			} else if ((new StringBuilder()).append(getActionPrefix()).append("action.CANCEL").toString().equals(action)) 
			{
				// cancelling is handled in onStartCommand
			}
		}    
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
		// worker is still busy with an earlier intent. The intent still goes to super, which
		// queues it, and onHandleIntent then does nothing with it.
		if (intent != null && (new StringBuilder()).append(getActionPrefix()).append("action.CANCEL").toString().equals(intent.getAction())) 
		{
			cancelRequested = true;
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
		return super.onStartCommand(intent, flags, startId);
	}

}
