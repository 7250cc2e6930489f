/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Loading reads a stored playlist
 * through Playlist.PlaylistLoader, rejects it if it is older than the given max age, and publishes
 * it as the static current playlist. Expanding builds a new playlist from the current one plus
 * four string-array resources, hands it to AudioService, and can then save it; saving writes the
 * current playlist to a named file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so other components can query progress through the static helpers. A
 * CANCEL intent is acted on in onStartCommand, before queuing, and sets flags that onHandleIntent
 * checks after loading or expanding.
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

public class Radio53013_PlaylistManager extends IntentService {

	/**
	 * Namespace for action and broadcast names; extras use EXTRA_PREFIX instead, so the two sets
	 * of strings do not share a prefix.
	 */
	private static final String PREFIX = 
			"velvomex.dubstep.music.ru.Radio53013.PlaylistManager.";
	
	// Extras use a prefix without the "Radio53013" part.
	private static final String EXTRA_PREFIX = 
			"velvomex.dubstep.music.ru.PlaylistManager.";
	
	/**
	 * Private preferences file that holds only the STATUS key, so the last status outlives this
	 * service instance.
	 */
	private static final String PLAYLISTS_SHARED_PREFERENCES_FILE =
			"velvomex.dubstep.music.ru.Radio53013.PlaylistManager";

	public static final String ACTION_CANCEL =
			PREFIX + "action.CANCEL";
	static final String ACTION_LOAD =
			PREFIX + "action.LOAD";
	static final String ACTION_EXPAND =
			PREFIX + "action.EXPAND";
	static final String ACTION_SAVE =
			PREFIX + "action.SAVE";
	
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with this app's local
	 * manager get them.
	 */
	private static final String BROADCAST_ACTION_PL_LOADED =
			PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PL_NOT_LOADED =
			PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PL_EXPANDED =
			PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PL_SAVED =
			PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR =
			PREFIX + "broadcast.ERROR";
		
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Carries PlaylistStatus.name() on error and not-loaded broadcasts, so receivers can tell, for
	 * example, STALE from NOT_FOUND.
	 */
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String STATUS = "STATUS";
	
	
	/**
	 * Static, so it is shared with callers and across service instances; load and expand replace
	 * it only on success, and save reads it.
	 */
	private static Playlist currentPlaylist;

	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader ran last, for either load or save, so CANCEL and onDestroy act on
	 * that one.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent; nothing shown clears it.
	 */
	private volatile boolean cancelled;
	
	
	public Radio53013_PlaylistManager() {
		super("Radio53013_PlaylistManager");
	}
	
	// A max age of 0 accepts the stored playlist whatever its age.
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio53013_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { 
		currentPlaylist = playlist; 
	}

	/**
	 * These helpers read the persisted status, not the field, so they need no reference to the
	 * running service and still answer after it has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
		
	}
	
	
	/**
	 * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				PLAYLISTS_SHARED_PREFERENCES_FILE, MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS))
			status = PlaylistStatus.valueOf(sp.getString(STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(
				PLAYLISTS_SHARED_PREFERENCES_FILE, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager =  LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The status name goes in every error broadcast, so receivers can tell a cancellation from a
	 * failure.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);							
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMillisecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								86400000L);
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = 
						loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after loading returns, so a cancelled load
					// reports CANCELLED_LOADING even if a playlist was read, and the current
					// playlist is left unchanged.
					if (cancelled || 
							(storage != null && storage.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					// A null result means stale, not found, failed or cancelled inside the loader;
					// loadPlaylist has already set the matching status, which this broadcast
					// carries.
					if (playlist == null) {
						Intent bintent = new Intent();
				        bintent.setAction(BROADCAST_ACTION_PL_NOT_LOADED);
				        bintent.addCategory(Intent.CATEGORY_DEFAULT);
						bintent.putExtra(EXTRA_STATUS, status.name());
						bintent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(bintent);
					} else {	
						if (playlist != null) {
					        Intent bintent = new Intent();
					        bintent.setAction(BROADCAST_ACTION_PL_LOADED);
					        bintent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bintent.putExtra(EXTRA_FILENAME, filename);
							bintent.putExtra(EXTRA_PLAYLIST_ID, 
									playlist.id);
							broadcastManager.sendBroadcast(bintent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				String sourcePlaylistId = null;
				Playlist playlist = null;
				// Expanding needs a current playlist from an earlier load or from
				// setCurrentPlaylist; without one it fails at once.
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}
				sourcePlaylistId = sourcePlaylist.id;
				int playlistResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// A save is done only when the flag is true and the filename is not empty; a null
				// filename passes this test but savePlaylist then reports ERROR_SAVING.
				boolean savePlaylistAfterExpanding = 
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
								false);				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				if (sourcePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Kept in a field so a CANCEL arriving during addTracks or build can call
						// expander.cancel() on it.
						this.expander = 
								new Playlist.PlaylistExpander(
										sourcePlaylist.id,
										sourcePlaylist.title);
						if (this.expander != null) {
							String[] files = 
									res.getStringArray(playlistResId);
							String[] titles = 
									res.getStringArray(titlesResId);
							String[] descriptions = 
									res.getStringArray(descResId);
							String[] trackTypes = 
									res.getStringArray(trackTypesResId);
							// Copies the source metadata so the expanded playlist keeps the id,
							// title, annotation, info, creator and location of the playlist it
							// extends.
							this.expander.annotation = sourcePlaylist.annotation;
							this.expander.info = 
									sourcePlaylist.info;
							this.expander.creator = 
									sourcePlaylist.creator;
							this.expander.location = 
									sourcePlaylist.location;
							playlist = this.expander
									.addTracks(files, titles, 
											descriptions, trackTypes)
									.build();
						}
					}
				}
				// A cancel during expansion discards the built playlist, even if build returned
				// one.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
				        Intent bintent = new Intent();
				        bintent.setAction(BROADCAST_ACTION_PL_EXPANDED);
				        bintent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						bintent.putExtra(EXTRA_PLAYLIST_ID, 
								playlist.id);
						broadcastManager.sendBroadcast(bintent);
					}
					// Saving runs inside this same intent, so the status moves from EXPANDED
					// through SAVING to SAVED or ERROR_SAVING.
					if (savePlaylistAfterExpanding)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}				
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static current playlist; a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// The CANCEL intent still goes to super and is queued, but onHandleIntent ignores it
			// because no branch matches its action.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null)
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return PREFIX;
	}


	@Override
	public void onDestroy() {
		// A save in progress is left running; only a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && 
					(storage.isRunning() || storage.isPending()))
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();
	}

	
	/**
	 * Returns the playlist only when it loaded, was not cancelled and is fresh enough; every other
	 * path returns null after setting a status, or leaves it at LOADING if the loader was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String filename, 
			long maxAgeMillisecs) {
		storage = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (storage != null) {
			try {
				// The time is taken before loading, so the time spent loading does not add to the
				// cache age.
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {

					// With maxAge 86400000 and a timestamp 90000000 ms before now, the age
					// 90000000 exceeds the limit and the result is STALE; a timestamp later than
					// now gives a negative age and is also STALE.
					long cacheAgeMillisecs = now - storage.timestamp;
					if (maxAgeMillisecs > 0 && 
							(cacheAgeMillisecs < 0 || 
							cacheAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService gets the playlist here, before onHandleIntent checks for
					// cancellation.
					AudioService.onPlaylistLoaded(playlist);
					
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) { 
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing storage with a loader for the save means a CANCEL now targets the save, while
		// onDestroy skips it during SAVING.
		storage = new Playlist.PlaylistLoader(playlist);
		
		if (storage == null) 
			return;
		
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
	        Intent bintent = new Intent();
	        bintent.setAction(BROADCAST_ACTION_PL_SAVED);
	        bintent.addCategory(Intent.CATEGORY_DEFAULT);
			bintent.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(bintent);							
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
