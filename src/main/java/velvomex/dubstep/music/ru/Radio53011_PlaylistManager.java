/*
 * Runs playlist work on the IntentService worker thread. A load reads a playlist file and, if it
 * is fresh enough, makes it the current playlist. An expand builds a new playlist from the current
 * one plus tracks taken from four string-array resources, and can then save it. A save writes the
 * current playlist to a file. Every step records its progress through setStatus, which stores the
 * status name in private shared preferences so the static query methods can read it without a
 * service instance, and results go out as local broadcasts. A cancel intent is acted on in
 * onStartCommand, before it is queued, by flagging the service and the active loader or expander
 * and stopping the service.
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

public class Radio53011_PlaylistManager extends IntentService {
	public static String getActionPrefix() {
		return "velvomex.dubstep.music.ru.Radio53011.PlaylistManager.";
	}
	private static final String ACTION_PREFIX = getActionPrefix();
	/**
	 * Extra keys use a different prefix from action names, so senders and receivers must build
	 * them from these same constants.
	 */
	private static final String EXTRA_PREFIX = "velvomex.dubstep.music.ru.PlaylistManager.";
	private static final String SHARED_PREFS_NAME = "velvomex.dubstep.music.ru.Radio53011.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_PARAM_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PARAM_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";	
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Static, so it outlives any one service instance while the process lives; load, expand and
	 * setCurrentPlaylist replace it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;		
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class clears it, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcaster;
	/**
	 * In-memory copy of the last persisted status; broadcastError, the not-loaded broadcast and
	 * onDestroy read this field rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Returns UNKNOWN when the preferences or the key are missing; otherwise the stored name is
	 * turned back into the enum by valueOf, so it must match a constant name. After a successful
	 * load this returns FRESH.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences playlistManagerSharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistManagerSharedPrefs != null) {
			if (playlistManagerSharedPrefs.contains(KEY_STATUS)) {
				final String statusStr = playlistManagerSharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Lets other code set the playlist that a later expand or save intent will work on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	public Radio53011_PlaylistManager() {
		super("Radio53011_PlaylistManager");
	}
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any file that reads without
	 * error is accepted; the one-day default in onHandleIntent applies only when this extra is
	 * absent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, context, Radio53011_PlaylistManager.class);
		loadPlaylistIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		loadPlaylistIntent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, (long)0);
		return loadPlaylistIntent;
	}
	/**
	 * Returns null unless the file was read. On that path the status is left as STALE, NOT_FOUND
	 * or ERROR_LOADING (also when the loader reported an error), or unchanged when the loader was
	 * cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the file's timestamp is compared with the time the load
				// started.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// When the loader was cancelled nothing is set here; onHandleIntent sees the
				// cancellation and sets CANCELLED_LOADING.
				if (!playlistLoader.isCancelled()) {
					if (!playlistLoader.hasFailed()) {
						final long ageMillisecs = now - playlistLoader.timestamp;
						// With maxAge 86,400,000 and a file timestamp 90,000,000 ms old, the age
						// exceeds the limit and the result is STALE, so the playlist stays null. A
						// timestamp in the future gives a negative age and is also stale.
						if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = playlistLoader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService hears of the playlist before onHandleIntent sends the
							// loaded broadcast.
							AudioService.onPlaylistLoaded(playlist);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * The loader is left running while SAVING so a save can finish writing, but a pending or
	 * running expander is cancelled whatever the status.
	 */
	public void onDestroy() {
		// Do not interrupt while saving
		if (status != PlaylistStatus.SAVING) { 
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override protected void onHandleIntent(final Intent intent) {
		// Only one intent is handled at a time
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// 1000*60*60*24 = 86,400,000 ms, one day; intents from createLoadIntent always
				// carry 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 1000*60*60*24);						
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel seen through the flag, the loader or the expander wins even when a
					// playlist was read, so its result is dropped and CANCELLED_LOADING is
					// reported.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()) ) {
						if (playlist != null) {
							currentPlaylist = playlist;
							final Intent playlistLoadedBroadcastIntent = new Intent();
							playlistLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistLoadedBroadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename); 
							playlistLoadedBroadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
							localBroadcaster.sendBroadcast(playlistLoadedBroadcastIntent);
						}
						else {
							final Intent playlistNotLoadedBroadcastIntent = new Intent();
							playlistNotLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
							// ERROR_LOADING.
							playlistNotLoadedBroadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
							playlistNotLoadedBroadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
							localBroadcaster.sendBroadcast(playlistNotLoadedBroadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} 
				else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so the whole expand works on one playlist even if the static field
				// is replaced meanwhile.
				final Playlist currentPlaylist = Radio53011_PlaylistManager.currentPlaylist;
				String currentPlaylistId = null;
				int filesResId = 0;
				int trackTypesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				Playlist playlist = null;
				if (currentPlaylist != null) {
					currentPlaylistId = currentPlaylist.id;
					// Each id defaults to 0, and getStringArray fails for an id that names no
					// array resource, so callers must supply all four ids.
					filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING after the expanded broadcast.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} 
					else {
						if (currentPlaylist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								// The new playlist keeps the current playlist's id and title; the
								// metadata below is copied across as well.
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (playlistExpander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.source = currentPlaylist.source;
									playlistExpander.creator = currentPlaylist.creator;
									playlistExpander.info = currentPlaylist.info;
									playlistExpander.annotation = currentPlaylist.annotation;
									// The arrays are passed in the order files, titles,
									// descriptions, trackTypes, which differs from the order the
									// ids are read above.
									playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after the build, because a cancel that arrives during the build is
					// seen only through the expander.
					if ((playlistExpander != null && playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} 
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								final Intent playlistExpandedBroadcastIntent = new Intent();
								playlistExpandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast, so
								// receivers that call getCurrentPlaylist get the expanded one.
								Radio53011_PlaylistManager.currentPlaylist = playlist;
								playlistExpandedBroadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
								localBroadcaster.sendBroadcast(playlistExpandedBroadcastIntent);						
							}
							// Runs on the same worker thread after the broadcast, so the status
							// moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				} 
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// Uses the static current playlist; if it is null the save reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} 
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	/**
	 * Needs a non-null playlist and a non-empty filename; anything else, or an IOException while
	 * writing, ends in ERROR_SAVING and an error broadcast. The loader field is replaced with one
	 * built from the playlist, so onDestroy and a cancel act on this save.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist); // Create a new one based on the playlist to be saved
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
				localBroadcaster.sendBroadcast(broadcastIntent);
				// Only a successful write returns here; an IOException falls through to the error
				// status below.
				return;
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Every status change goes through here. commit writes the preferences synchronously, so
	 * getStatus called from elsewhere sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences playlistManagerSharedPrefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistManagerSharedPrefs != null) {
			final SharedPreferences.Editor editor = playlistManagerSharedPrefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Reads the status field, so each caller sets the status first. The filename and playlist id
	 * extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
	/**
	 * Runs on the main thread as each intent arrives. A cancel is handled here because
	 * onHandleIntent would reach it only after the running job ends; the cancel intent is still
	 * passed to super and queued.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action =  (intent != null) ? intent.getAction() : null;
		if (intent != null && ACTION_CANCEL.equals(action)) {
			cancelled  = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
