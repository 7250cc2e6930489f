/*
 * Background IntentService that loads, expands and saves playlists on its worker thread and
 * reports each outcome through local broadcasts. It handles one intent at a time. onHandleIntent
 * dispatches LOAD, EXPAND and SAVE. LOAD fills the static current playlist. EXPAND builds a larger
 * playlist from it out of string-array resources and can save the result. SAVE writes the current
 * playlist to a file. Every status change is written to private shared preferences, so other
 * components can check progress through the static helpers without holding the service. A CANCEL
 * intent is acted on in onStartCommand, before it is queued.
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

public class Radio53018_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared by every instance and by outside callers through the static getter and setter. EXPAND
	 * and SAVE work on it, so a LOAD or a setCurrentPlaylist call must come first.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Last status set on this instance. broadcastError and the PLAYLIST_NOT_LOADED broadcast read
	 * it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and read by the worker thread, hence volatile.
	 * Once set, it stays set for this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in fields so that onStartCommand and onDestroy, which run off the worker thread, can
	 * mark the current job cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio53018_PlaylistManager() {
		super(Radio53018_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
	 * loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("velvomex.dubstep.music.ru.Radio53018.PlaylistManager.action.LOAD",
				null, context, Radio53018_PlaylistManager.class);
		i.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return i;
	}

	/** Loads the playlist from a file stored on the device.
	 *
	 * @param filename          The name of the file.
	 * @param maxAgeMillisecs   The maximum age we'll allow the file to be.  If 0 then no check will be made.
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;
		try {
			long startMs = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load leaves the status unchanged here; onHandleIntent then records
			// CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// Age is measured from when loading began. Example: start 1,000,000 and file stamp
			// 900,000 give an age of 100,000, which is fresh under a one-day limit. A stamp later
			// than the start gives a negative age, which also counts as stale.
			long age = startMs - loader.timestamp;
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before the PLAYLIST_LOADED broadcast, which onHandleIntent
			// sends only after its cancellation check.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			// A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell it
			// apart from a read error.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than a service field, so any component with a context can
	 * query it. With no stored value the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("velvomex.dubstep.music.ru.Radio53018.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/** Returns the prefix shared by this manager's actions and broadcasts.
	 */
	public static String getPrefix() {
		return "velvomex.dubstep.music.ru.Radio53018.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Hands the playlist to a new loader and saves through it; afterwards the loader field refers
	 * to this save job. A null playlist or a null or empty name fails at once with ERROR_SAVING.
	 * Success broadcasts PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null)
			return;
		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("velvomex.dubstep.music.ru.Radio53018.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
			this.broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/** Remembers the specified status and saves it in the shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("velvomex.dubstep.music.ru.Radio53018.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so a readStatus call from another component right
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Error broadcasts carry the current status name, plus whichever of the file name and playlist
	 * id is non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("velvomex.dubstep.music.ru.Radio53018.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last status any instance
	 * recorded, even after that instance stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every outcome is sent through this manager, so it must exist before any intent is
		// handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only loads are marked cancelled here; while the status is SAVING, the loader is left as
		// it is. A pending or running expander is cancelled in either case.
		if (this.status != PlaylistStatus.SAVING
				&& this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (this.expander != null && (this.expander.isPending()
				|| this.expander.isRunning()))
			this.expander.cancel();
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if ("velvomex.dubstep.music.ru.Radio53018.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored before the file name is checked, so status queries see the work
			// under way. A missing or empty name then ends with ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME");
            // Intents that omit the max age get a limit of 86400000 ms, one day.
            long maxAgeMillisecs = intent.getLongExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked after loading, so a cancel that arrived during the load
			// reports CANCELLED_LOADING instead of a result.
			if (this.cancelled
					|| this.loader != null && this.loader.isCancelled()
					|| this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null)
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("velvomex.dubstep.music.ru.Radio53018.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes the current one before receivers hear of it, so
					// they can fetch it with getCurrentPlaylist.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

			// Reached for stale, missing or unreadable files; the status extra says which.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("velvomex.dubstep.music.ru.Radio53018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS", this.status.name());
			broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
			this.broadcastManager.sendBroadcast(broadcastIntent);
			return;
		} else if ("velvomex.dubstep.music.ru.Radio53018.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			// EXPAND needs a current playlist. With none, it ends with ERROR_EXPANDING and an
			// error broadcast that carries no name or id.
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String id = playlist.id;
			// Each extra names a string-array resource. Files, titles, descriptions and track
			// types go to the expander in that order.
			int FILES_RES_ID = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", 0);
			int TITLES_RES_ID = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", 0);
			int DESCS_RES_ID = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int TYPES_RES_ID = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME");
			// Saving follows only when the flag is set and the name is not empty. A null name
			// passes this test, but savePlaylist then rejects it with ERROR_SAVING.
			boolean SAVE_AFTER_EXPANDING = !"".equals(filename) && intent.getBooleanExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Playlist newPlaylist = null;
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander starts from the current playlist's id and title and copies its
					// other metadata. The resource tracks are then added and the new playlist is
					// built.
					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (this.expander != null) {
						String[] files = res.getStringArray(FILES_RES_ID);
						String[] titles = res.getStringArray(TITLES_RES_ID);
						String[] descs = res.getStringArray(DESCS_RES_ID);
						String[] types = res.getStringArray(TYPES_RES_ID);
						expander.annotation = playlist.annotation;
						this.expander.creator = playlist.creator;
						this.expander.info = playlist.info;
						this.expander.location = playlist.location;
						newPlaylist = this.expander
								.addTracks(files, titles, descs, types)
								.build();
					}
				}
			}
			// A cancel that lands while the playlist is being built takes precedence over the
			// built playlist.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			if (newPlaylist != null) {
				// On success, the status becomes EXPANDED and AudioService is told. The new
				// playlist then replaces the current one, and PLAYLIST_EXPANDED carries its id.
				// The optional save runs last and moves the status on to SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
					Intent i = new Intent();
					i.setAction("velvomex.dubstep.music.ru.Radio53018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(newPlaylist);
					i.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					this.broadcastManager.sendBroadcast(i);
				}

				if (SAVE_AFTER_EXPANDING)
					savePlaylist(newPlaylist, filename);

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
			return;
		} else if ("velvomex.dubstep.music.ru.Radio53018.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME");
			// Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), filename);
		} else {
			"velvomex.dubstep.music.ru.Radio53018.PlaylistManager.action.CANCEL".equals(action);
            return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, before it is queued, so a cancel reaches
		// a job already inside onHandleIntent. It flags this instance, marks the loader and
		// expander, and stops the service. The intent is still passed to super and queued.
		if (intent != null && "velvomex.dubstep.music.ru.Radio53018.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			this.cancelled = true;
			if (loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);

	}

}
