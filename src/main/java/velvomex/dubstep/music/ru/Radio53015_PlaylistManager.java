/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A LOAD reads a playlist file through
 * Playlist.PlaylistLoader and, on success, stores it in the static sharedPlaylist. EXPAND builds a
 * larger playlist from that shared one plus four string-array resources, and SAVE writes the
 * shared playlist back out, so a LOAD must succeed before EXPAND or SAVE have anything to work on.
 * Each step records its PlaylistStatus both in a field and in SharedPreferences, which lets the
 * static is...() helpers answer from any component. A CANCEL request is caught in onStartCommand
 * on the main thread, flags the running loader or expander, and stops the service.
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

public class Radio53015_PlaylistManager extends IntentService {
	
	/**
	 * All action and broadcast names start with this prefix; the extra keys below use a different
	 * one and are not built from it.
	 */
	private static final String ACTION_PREFIX = "velvomex.dubstep.music.ru.Radio53015.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The status is kept under STATUS_KEY in this private preferences file, so readStoredStatus
	 * can read it without a service instance.
	 */
	private static final String PREFS_NAME = "velvomex.dubstep.music.ru.Radio53015.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Created in onCreate; every broadcast goes through it, so results are delivered only to
	 * receivers in this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the last loaded or expanded playlist outlives each service instance; LOAD and
	 * EXPAND replace it before broadcasting, so receivers can read it with getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist = null;
	/**
	 * Set from onStartCommand on the main thread while onHandleIntent runs on the worker thread,
	 * and volatile makes the change visible there. It is never reset, so once set it stays set for
	 * this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader and expander of the current or last request are kept here so a cancel or
	 * onDestroy can flag them mid-run.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio53015_PlaylistManager() {
		super("Radio53015_PlaylistManager");
	}
	
	/**
	 * Creates an Intent that asks this service to load a playlist from a file.
	 * @param context context used to address this service
	 * @param filename file to load the playlist from
	 * @return the load Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
		// onHandleIntent falls back to one day (86400000 ms).
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio53015_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Synchronous method that tries to load playlist from file.
	 * @param filename file to load the playlist from
	 * @param maxAge max age in milliseconds; no limit if not positive
	 * @return the loaded playlist, or null if none was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		// Stored in the field before loading so a concurrent cancel from onStartCommand can mark
		// this loader cancelled.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before load, so the time spent reading does not count toward
				// the measured age.
				long now = System.currentTimeMillis();
				loader.load(Radio53015_PlaylistManager.this, filename);
				// Only a load that was neither cancelled nor failed reaches the success path. A
				// cancelled load sets no status here; onHandleIntent sees the cancellation and
				// records CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A timestamp in the future (age below 0) also counts as stale. Example: with
					// maxAge 86400000 and a file stamped 90000000 ms before now, age 90000000
					// exceeds maxAge, so status becomes STALE and null is returned; with maxAge 0
					// any age is accepted.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.getPlaylist(Radio53015_PlaylistManager.this);
					}
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed() && !loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException notFound) {
				/* There was no existing playlist to load */
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Any other read error becomes ERROR_LOADING; a missing file was already caught
				// above as NOT_FOUND.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Static method to read the status saved to shared preferences.
	 * @param context context whose shared preferences hold the status
	 * @return Current playlist loading status, or PlaylistStatus.UNKNOWN if no
	 * saved status or no shared preferences exist.
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs != null && prefs.contains(STATUS_KEY)) {
				// A stored string that is not a PlaylistStatus name makes valueOf throw
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(prefs.getString(
						STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Replaces the playlist that EXPAND and SAVE will work on.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * Synchronously saves playlist, or posts error broadcast
	 * if failure.
	 * @param pl playlist to save
	 * @param filename file to save the playlist to
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist, such as on a SAVE before any successful LOAD, or a null or empty
		// filename fails at once with ERROR_SAVING and an error broadcast.
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The playlist is wrapped in a PlaylistLoader to use its save. Storing it in the field
		// lets onStartCommand cancel it, while onDestroy leaves it alone because status is SAVING.
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			// SAVED is recorded before the broadcast, so receivers that read the stored status
			// already see it.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first so a broadcastError right after this reports the new status.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				// commit blocks until the value is written, which is acceptable because every
				// caller runs on the worker thread.
				editor.commit();
			}
		}
	}
	/**
	 * @param filename Filename, if applicable
	 * @param playlistId PlaylistId, if applicable
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn what failed only from this status name, so callers must call setStatus
		// before this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStoredStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStoredStatus(context);
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStoredStatus(context);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish; any other running or pending load is marked
		// cancelled so it can stop early.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Requests arrive one at a time on the worker thread, so LOAD, EXPAND and SAVE never
		// overlap within this service. CANCEL is acted on in onStartCommand, and its branch here
		// does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				// A missing or empty filename fails before any file is touched.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// After loading, cancellation overrides both outcomes: the cancel flag, a
					// cancelled loader, or a cancelled expander left from an earlier EXPAND each
					// lead to CANCELLED_LOADING.
					Playlist playlist = loadPlaylist(filename, maxAge);
					// If we are exiting unexpectedly we will not proceed.
					if (cancelled || loader != null && loader.isCancelled() ||
							expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// A null playlist without cancellation is reported with the status
						// loadPlaylist recorded, such as NOT_FOUND, STALE or ERROR_LOADING,
						// together with the filename.
						Intent notLoadedBroadcast = new Intent();
						notLoadedBroadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
						notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedBroadcast);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending so receivers handling the broadcast can fetch it
						// with getSharedPlaylist.
						sharedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever LOAD or setSharedPlaylist last stored; if there is
				// none, it ends in ERROR_EXPANDING at the bottom.
				final Playlist pl = sharedPlaylist;
				if (pl != null) {
					String sourcePlaylistId = pl.id;
					// A missing resource id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four arrays.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename still enables saving;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;

					// We might have been cancelled before this time.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					} else {
						final Resources res = this.getResources();
						if (pl != null && res != null) {
							// The new playlist keeps the source id and title, and the lines below
							// copy its remaining metadata before the resource tracks are added.
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (expander != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);
								expander.location = pl.location;
								expander.creator = pl.creator;
								expander.annotation = pl.annotation;
								expander.info = pl.info;
								playlist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// If we are exiting unexpectedly we will not proceed.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancellation before expanding was already reported above.
					} else if (expander != null && expander.isCancelled()) {
						// The early cancel path has already broadcast its error, so only a cancel
						// during building or a null result is reported here. Both name the source
						// playlist id captured before expanding.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else {
						// On success the order is: record EXPANDED, notify AudioService, replace
						// the shared playlist and broadcast, and only then save if requested.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);	
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared playlist, so a SAVE sent before any successful LOAD fails as
				// ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread even while onHandleIntent is busy, so a cancel
		// takes effect mid-request instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf stops the service, which leads to onDestroy flagging anything still
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
