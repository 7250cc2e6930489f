/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from action strings built on getPrefix(). Each step records a PlaylistStatus
 * both in the status field and in private SharedPreferences under STATUS, so the static getStatus
 * helpers can read it from any ContextWrapper. Results and errors go out as local broadcasts. The
 * loaded or expanded playlist is kept in a static field, so EXPAND and SAVE work only once
 * currentPlaylist has been set, as LOAD and EXPAND do. A CANCEL arrives through onStartCommand on
 * the main thread, which flags the running loader or expander and the cancelled field, then stops
 * the service.
 */
package velvomex.dubstep.music.ru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio53017_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE read it, and a successful
	 * load or expansion replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Copy of the last status written by setStatus, used for the STATUS extra of broadcasts;
	 * volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save so that onStartCommand and onDestroy, on the main thread, can
	 * cancel the work that is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL and not reset anywhere in this class, so every later LOAD or EXPAND handled
	 * by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate; every broadcast from this service goes through it, so they stay inside
	 * the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Radio53017_PlaylistManager() {
		super("Radio53017_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the age check
	 * passes. A maxAgeMillis of 0 or less disables the check. Otherwise it returns null, with
	 * status STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// time taken before loading, used for the age check
				long loadTime = System.currentTimeMillis();
				// The load fills loader.timestamp, which the age check below uses.
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Example: loadTime 1,000,000 and timestamp 400,000 give an age of 600,000 ms,
					// within the one-day default of 86,400,000. A timestamp later than loadTime
					// gives a negative age, which counts as stale unless the check is disabled.
					long playlistAge = loadTime - loader.timestamp;
					if(maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent sets
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Shared prefix for the action and broadcast action names; the extra keys use their own fixed
	 * prefix, which lacks the Radio53017 part.
	 */
	public static String getPrefix() {
		return "velvomex.dubstep.music.ru.Radio53017.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename, or a null playlist, gives ERROR_SAVING and an error broadcast
	 * before anything is written; otherwise the playlist is wrapped in a new loader and saved, and
	 * PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the loader field, and onDestroy leaves it alone while the status is SAVING, so
		// ending the service does not mark a write in progress as cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(intent);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously on the calling thread; from onHandleIntent that is the worker
	 * thread, not the main thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("velvomex.dubstep.music.ru.Radio53017.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the status field, so callers set the failure status first;
	 * the filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored preference rather than a live service, so they report the last
	 * status written.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no STATUS key exists. The stored value persists between service
	 * instances, so it keeps the last status written even after the service has stopped.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("velvomex.dubstep.music.ru.Radio53017.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before any onHandleIntent, so broadcaster is set before any
		// broadcast is sent.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only a loader that is still running or pending is marked cancelled, and not while a save
		// is in progress.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time; a null intent is ignored.
		if(intent == null) {
			return;
		}
		final String action = intent.getAction();
		if((getPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME");
			// default maximum age is one day
			final long maxAgeMillis = intent.getLongExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading finishes, so a cancel that came in during the load overrides
			// the result, even a playlist that AudioService has already received.
			if((cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The STATUS extra holds whatever loadPlaylist left behind: STALE, NOT_FOUND or
			// ERROR_LOADING, or LOADING when the loader was cancelled without failing.
			if(playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			if(playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is set before the broadcast, so a receiver calling
				// getCurrentPlaylist sees the new playlist.
				setCurrentPlaylist(playlist);
				broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
				broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if((getPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			String playlistId = null;
			if(playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = playlist.id;
			// Each array resource id defaults to 0 when absent, so callers pass all four ids.
			final int filesResId = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME");
			// Saving needs SAVE_AFTER_EXPANDING set to true and a filename that is not empty. A
			// null filename still passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean save = !"".equals(filename) && intent.getBooleanExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expandedPlaylist = null;
			if(cancelled) {
				// no expansion is attempted
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if(playlist != null) {
				Resources resources = getResources();
				if(resources != null) {
					// The expander starts from the current playlist's id, title and metadata, adds
					// the tracks from the four resource arrays, and build returns the new
					// playlist.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if(expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.annotation = playlist.annotation;
						expander.info = playlist.info;
						expander.creator = playlist.creator;
						expander.location = playlist.location;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrives during addTracks or build wins over any playlist that was
			// built.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if(expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the expanded playlist, before the current playlist is replaced.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if(expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before PLAYLIST_EXPANDED goes out, and
					// saving happens only after that broadcast.
					setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				if(save) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if((getPrefix() + "action.SAVE").equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when no current playlist or no
			// filename is available.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			final String filename = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if((getPrefix() + "action.CANCEL").equals(action)) {
			// A CANCEL that reaches this queue has nothing left to do; its flags were already set
			// in onStartCommand.
			;
		}
	}

	// Cancel requests are handled here, not queued behind the running work in onHandleIntent
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can flag work that the worker thread is doing at that
		// moment.
		if(intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * MAX_AGE_MILLISECS is 0, so a playlist loaded through this intent is accepted whatever its
	 * age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Radio53017_PlaylistManager.class);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

}
