/*
 * Runs playlist loading, track expansion and saving one intent at a time on the IntentService
 * worker thread, and announces each outcome as a local broadcast whose action starts with
 * broadcast_prefix. Progress is written through setStatus into both the volatile status field and
 * the "STATUS" shared preference, so the static isLoading-style checks can read it from other
 * components. The static currentPlaylist links the actions: a successful LOAD sets it, EXPAND
 * reads and replaces it, and SAVE writes it out, so EXPAND or SAVE need an earlier load or
 * setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the main thread, which marks
 * the running loader or expander as cancelled while the worker is still busy.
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

public class Radio53014_PlaylistManager extends IntentService {
	/**
	 * Set by onStartCommand on the main thread and read by the worker thread in onHandleIntent, so
	 * it is volatile to make the change visible there.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the current load or save so onStartCommand and onDestroy can mark it
	 * cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String action_prefix = "velvomex.dubstep.music.ru.Radio53014.PlaylistManager.action.";
	private static final String broadcast_prefix = "velvomex.dubstep.music.ru.Radio53014.PlaylistManager.broadcast.";
	private static final String prefs_name = "velvomex.dubstep.music.ru.Radio53014.PlaylistManager";
	public static String getPrefix() { return prefs_name + "."; }
	private LocalBroadcastManager broadcaster;
	public static final String PLAYLIST_FILENAME = "velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME"; 
	public static final String EXTRA_MAX_AGE_MILLISECS = "velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PARAM_SAVE_AFTER_EXPANDING = "velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS";
	/**
	 * Static, so it is shared with other components through getCurrentPlaylist and
	 * setCurrentPlaylist and outlives any single service instance.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Callers call setStatus first, so EXTRA_STATUS carries the specific failure; receivers must
	 * allow for the filename and playlist id extras being absent when null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcast = new Intent();
		broadcast.setAction(broadcast_prefix + "ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(PLAYLIST_FILENAME, filename);
		if (playlist_id != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcaster.sendBroadcast(broadcast);
	}
	
	/** Get the playlist's current status. */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		// Falls back to UNKNOWN when nothing is stored; a stored string that is not an enum
		// constant name makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	/**
	 * Convenience test for loading. 
	 * @return true if the stored status is LOADING or EXPANDING; otherwise, false.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Convenience test for expanding. 
	 * @return true if the stored status is EXPANDING; otherwise, false.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Convenience test for saving and expanding. 
	 * @return true if the stored status is SAVING or EXPANDING; otherwise, false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/** Set the playlist's status in shared preferences. */
	private void setStatus(PlaylistStatus status) {
		// The field is updated before the preference, so this instance's broadcasts carry the new
		// status even when no preferences editor is returned.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus called by another component sees the
				// new value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	private static final String ACTION_LOAD = action_prefix + "LOAD";
	private static final String ACTION_SAVE = action_prefix + "SAVE";
	private static final String ACTION_EXPAND = action_prefix + "EXPAND";
	private static final String ACTION_CANCEL = action_prefix + "CANCEL";

	public Radio53014_PlaylistManager() {
		super(Radio53014_PlaylistManager.class.getSimpleName());
	}
	
	/** Build an Intent to load the {@link Playlist} from the specified file. */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio53014_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILENAME, filename);
		// a max age of 0 disables the age check when loading
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/** Handles the load, expand and save actions. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Radio53014_PlaylistManager.PLAYLIST_FILENAME);
				// When the extra is absent the limit is one day: 1*24*60*60*1000 = 86,400,000 ms;
				// intents from buildLoadIntent always carry 0, which turns the check off.
				long max_age_millisecs = intent.getLongExtra(Radio53014_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist new_playlist = loadPlaylist(filename, max_age_millisecs);
					// Cancellation is checked after loadPlaylist returns and wins over its result,
					// including a loader left cancelled when loadPlaylist returned null without
					// setting a status.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (new_playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(broadcast_prefix + "PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(PLAYLIST_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					} else {
						if (new_playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(broadcast_prefix + "PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful, uncancelled load.
							currentPlaylist = new_playlist;
							broadcast.putExtra(Radio53014_PlaylistManager.PLAYLIST_FILENAME, filename);
							broadcast.putExtra(Radio53014_PlaylistManager.EXTRA_PLAYLIST_ID, new_playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist new_playlist = null;
				// Reads the static field once so a concurrent setCurrentPlaylist cannot change
				// which playlist this run expands.
				Playlist playlist_to_be_expanded = currentPlaylist; 
				if (playlist_to_be_expanded != null) {
					String playlist_id = playlist_to_be_expanded.id;
					// All four extras must name string-array resources; getStringArray throws
					// Resources.NotFoundException for an id that names none, such as the default
					// 0.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Radio53014_PlaylistManager.PLAYLIST_FILENAME);
					// An empty filename disables saving; a null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean save_after_expanding = !("".equals(filename)) && 
							intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING , false);
					// This check runs before any resources are read, so a cancel that arrived
					// earlier skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_to_be_expanded.id);
						return;
					} else if (playlist_to_be_expanded != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist_to_be_expanded.id, playlist_to_be_expanded.title);
							if (expander != null) {
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] track_types = resources.getStringArray(track_types_res_id);
								// The new playlist keeps the old id, title and metadata, with the
								// resource tracks added through addTracks.
								expander.annotation = playlist_to_be_expanded.annotation;
								expander.info = playlist_to_be_expanded.info;
								expander.creator = playlist_to_be_expanded.creator;
								expander.location = playlist_to_be_expanded.location;
								new_playlist = expander.addTracks(files, titles, descriptions, track_types).build(); 
							}
						}
					}
					// A cancel made during addTracks or build wins over a playlist that was still
					// produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (new_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Called with the expanded playlist, before currentPlaylist is
						// replaced and before PLAYLIST_EXPANDED is built.
						AudioService.onPlaylistExpanded(new_playlist);
						
						if (new_playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(broadcast_prefix + "PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = new_playlist;
							broadcast.putExtra(Radio53014_PlaylistManager.EXTRA_PLAYLIST_ID, new_playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						
						// Saving follows the PLAYLIST_EXPANDED broadcast, so status moves
						// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						if (save_after_expanding) {
							savePlaylist(new_playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING through
				// savePlaylist's own checks.
				savePlaylist(currentPlaylist, intent.getStringExtra(Radio53014_PlaylistManager.PLAYLIST_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Save playlist to file and setStatus as appropriate.
	 * 
	 * @param new_playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist new_playlist, final String filename) {
		if (new_playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field; while status is SAVING, onDestroy leaves its
			// state alone, but a CANCEL still marks it.
			loader = new Playlist.PlaylistLoader(new_playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(broadcast_prefix + "PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Radio53014_PlaylistManager.PLAYLIST_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Load the specified file.
	 */
	private Playlist loadPlaylist(final String filename, long max_age_millisecs) {
		Playlist result = null;
		// A new loader for each load replaces the previous one, so a cancel always targets the
		// load in progress.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus error_status = null;
			try {
				long start_timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// A cancelled load returns with status still LOADING; onHandleIntent then sets
					// CANCELLED_LOADING.
					if (!loader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// age is measured from the time the load started
				long age = start_timestamp - loader.timestamp;
				// For example, start 10,000 and file timestamp 4,000 give age 6,000, which is
				// STALE when the limit is 5,000; a negative age, meaning a timestamp after the
				// start, is STALE too.
				if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent sends
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				error_status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				error_status = PlaylistStatus.ERROR_LOADING;
			}
			if (error_status != null)
				setStatus(error_status);
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist current_playlist){
		Radio53014_PlaylistManager.currentPlaylist = current_playlist;
	}

	static Playlist getCurrentPlaylist(){
		return Radio53014_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster is created here, before any onHandleIntent call, and every send uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() {
		// Outside SAVING, a loader that is running or pending is marked cancelled; a running
		// expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread even while the worker is busy, so a CANCEL takes
		// effect at once instead of waiting in the queue; the intent still reaches onHandleIntent,
		// which ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
