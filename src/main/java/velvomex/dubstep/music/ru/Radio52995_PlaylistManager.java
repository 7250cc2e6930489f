/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process LocalBroadcastManager broadcasts. Each broadcast
 * action is the shared prefix plus a suffix. Each step records a PlaylistStatus both in the
 * volatile status field and in private SharedPreferences, so the static helpers can read the state
 * from any ContextWrapper without a service instance. The loaded or expanded playlist is kept in
 * the static currentPlaylist, which expand and save read, so those only work after a load or
 * setCurrentPlaylist. Cancel intents are caught in onStartCommand on the main thread, which flags
 * the worker's loader and expander while they run.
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

public class Radio52995_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance of the service; EXPAND and SAVE act on it, and it is replaced after
	 * each successful load or expand.
	 */
	private static Playlist currentPlaylist = null;


	/**
	 * Last status written by saveStatus; broadcastError and the not-loaded broadcast copy its
	 * name, so a status must be saved before they are sent. Volatile because onDestroy reads it on
	 * the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Holds the loader of the latest load or save, since savePlaylist reuses this field; that is
	 * why onDestroy leaves it alone during SAVING.
	 */
	private volatile Playlist.PlaylistLoader loader = null;

	private volatile Playlist.PlaylistExpander expander = null;

	// true if the user has cancelled an operation
	private volatile boolean cancelled = false;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;


	/**
	 * Public so receivers can rebuild the broadcast actions, for example this prefix plus
	 * "broadcast.ERROR".
	 */
	public static String getActionPrefix(){
		return "velvomex.dubstep.music.ru.Radio52995.PlaylistManager.";
	}


	private String getActionName(String action){
		return getActionPrefix() + action;
	}

	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filepath) {
		Intent ret = new Intent(ACTION_LOAD, null, context,
				Radio52995_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filepath);
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return ret;
	}


	/**
	 * Returns null when the read is cancelled or fails, or when the file is stale, missing or
	 * unreadable. A failed read sets ERROR_LOADING and the last three set STALE, NOT_FOUND or
	 * ERROR_LOADING; a cancelled read leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist ret = null;

		// Create a new PlaylistLoader
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If loading was cancelled, return immediately
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						saveStatus(PlaylistStatus.ERROR_LOADING);
					}
					return ret;
				}
				// If max age limit specified and it is exceeded,
				// return null and don't load playlist
				long loaded = loader.timestamp;
				// Only a positive limit is enforced, and a negative age (a timestamp after now)
				// also counts as stale; for example, a limit of 60000 and a file stamped 120000 ms
				// before now give age 120000, which exceeds the limit and yields STALE.
				long age = now - loaded;
				if ((maxAgeMilliseconds > 0)
					&& ((age < 0) || (age > maxAgeMilliseconds))){
					saveStatus(PlaylistStatus.STALE);
					return ret;
				}

				ret = loader.getPlaylist(this);
				// Update status
				saveStatus(PlaylistStatus.FRESH);
				// Notify background audio service that a new playlist
				// has been loaded.
				AudioService.onPlaylistLoaded(ret);
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so this clause must stay first to map a
				// missing file to NOT_FOUND instead of ERROR_LOADING.
				saveStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}

	/**
	 * Reads the persisted status so callers outside the service can poll it; with no stored value,
	 * or no preferences, it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
			PREFERENCES_NAME, MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(STATUS)) {
				ret = PlaylistStatus.valueOf(
					preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING plus an
	 * error broadcast, and an IOException from the loader does the same. On success the status
	 * becomes SAVED and a PLAYLIST_SAVED broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			saveStatus(PlaylistStatus.SAVING);
			saved = true;
			// Create a new PlaylistLoader for the playlist
			if ((saved = ((loader = new Playlist.PlaylistLoader(playlist)) != null))) {
				// Save playlist
				try {
					loader.save(this, filename);
					saveStatus(PlaylistStatus.SAVED);
					// Send an intent to notify the listener(s), if any,
					// that saving is complete.
					Intent completedIntent = new Intent();
					completedIntent.setAction(
						getActionName(
							ACTION_BROADCAST_PLAYLIST_SAVED
						)
					);
					completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					completedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(completedIntent);
				}
				catch (IOException e) {
					saved = false;
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Writes with commit, which is synchronous, so a readStatus issued right after sees the new
	 * value.
	 */
	private void saveStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(
			PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is taken from the field, so callers set the error status first; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent completedIntent = new Intent();
		completedIntent.setAction(
			getActionName(
				ACTION_BROADCAST_ERROR
			)
		);
		completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		completedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			completedIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(completedIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper preferencesContext) {
		return (readStatus(preferencesContext) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper preferencesContext) {
		PlaylistStatus readStatus = readStatus(preferencesContext);
		return ((readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper preferencesContext) {
		PlaylistStatus readStatus = readStatus(preferencesContext);
		return ((readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING));
	}

	public Radio52995_PlaylistManager() {
		super("Radio52995_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	// Whenever the IntentService is shutting down, it will cancel the
	// loading or expanding if necessary.
	@Override
	public void onDestroy() {
		// Loader cancellation is skipped during SAVING because the field then holds the saving
		// loader rather than a load.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
			(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)){

			// LOADING is stored before the filename is checked so pollers see the request as under
			// way; the outcome below replaces it.
			saveStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit defaults to 86400000 ms; createLoadIntent passes 0
			// instead, which disables the check.
			long maxAgeMilliseconds = intent.getLongExtra(
										EXTRA_MAX_AGE_MILLISECS, 86400000);

			if ((filename == null) || ("".equals(filename))) {
				saveStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist loaded = loadPlaylist(filename, maxAgeMilliseconds);

			// Return if the loading was cancelled
			if (cancelled || ((loader != null) && loader.isCancelled()) ||
				((expander != null) && expander.isCancelled())) {
				saveStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (loaded != null) {
				if (loaded != null) {
					// Send an intent to notify the listener(s), if any,
					// that loading is complete.
					Intent completedIntent = new Intent();
					completedIntent.setAction(
						getActionName(
							ACTION_BROADCAST_PLAYLIST_LOADED
						)
					);
					completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting so a receiver that calls getCurrentPlaylist sees the
					// new playlist.
					currentPlaylist = loaded;
					completedIntent.putExtra(EXTRA_FILENAME, filename);
					completedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
					broadcastManager.sendBroadcast(completedIntent);	
				}
			}
			else {
				// Send an intent to notify the listener(s), if any,
				// that loading is complete, but that the playlist was not
				// successfully loaded.
				Intent completedIntent = new Intent();
				completedIntent.setAction(
					getActionName(
						ACTION_BROADCAST_PLAYLIST_NOT_LOADED
					)
				);
				completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				completedIntent.putExtra(EXTRA_STATUS, status.name());
				completedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(completedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {

			saveStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = currentPlaylist;
			Playlist expanded = null;

			if (playlist == null) {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;

			Resources r = null;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			String[] files = null;
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			String[] titles = null;
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			String[] descriptions = null;
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String[] trackTypes = null;

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename passes this test, so saving can still be requested, and it then ends
			// in ERROR_SAVING inside savePlaylist.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			// A cancel that arrived earlier, even during a previous request, stops the expand
			// before any work is done.
			if (cancelled == true) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				if (((r = getResources()) != null) &&
					(((expander = new Playlist.PlaylistExpander(
							playlist.id, playlist.title)) != null))) {
	
					files = r.getStringArray(filesResId);
					titles = r.getStringArray(titlesResId);
					descriptions = r.getStringArray(descriptionsResId);
					trackTypes = r.getStringArray(trackTypesResId);
					// The header, shuffle and repeat are copied so the expanded playlist
					// keeps them.
					expander.creator = playlist.creator;
					expander.shuffleMode = playlist.shuffleMode;
					expander.annotation = playlist.annotation;
					expander.repeatMode = playlist.repeatMode;
					expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}

			// Return if expanding was stopped before it could complete
			if ((expander != null) && (expander.isCancelled())) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// The status, the audio service notice and the EXPANDED broadcast all come before the
			// optional save, so listeners get PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or
			// an error.
			if (expanded != null) {
				// Update status
				saveStatus(PlaylistStatus.EXPANDED);
				// Notify background audio service that the playlist has
				// been expanded.
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					// Send an intent to notify the listener(s), if any,
					// that expanding is complete.
					Intent completedIntent = new Intent();
					completedIntent.setAction(
						getActionName(ACTION_BROADCAST_PLAYLIST_EXPANDED)
					);
					completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					completedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(completedIntent);	
				}
				// Save the expanded playlist if requested to do so
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			}
			else {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist stores SAVING again when its inputs are valid, or replaces it with
			// ERROR_SAVING.
			saveStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)){
			// Cancelling is handled in onStartCommand
		}
	}


	@Override
	public int onStartCommand (Intent intent, int flags, int startId){
		// IntentService queues intents and handles them one after another, so a CANCEL would wait
		// behind the running request. Catching it here, on the main thread, lets it flag the
		// running loader and expander at once. The intent is still passed on and reaches
		// onHandleIntent, where it does nothing.
		if ((intent != null) &&
			(ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null){
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null){
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Request actions carried by intents sent to this service; unlike the broadcasts they are full
	 * strings, not prefix plus suffix.
	 */
	private static final String ACTION_LOAD = "velvomex.dubstep.music.ru.Radio52995.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "velvomex.dubstep.music.ru.Radio52995.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "velvomex.dubstep.music.ru.Radio52995.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "velvomex.dubstep.music.ru.Radio52995.PlaylistManager.action.CANCEL";

	/**
	 * Preferences file and key that hold the persisted status name.
	 */
	private static final String PREFERENCES_NAME = "velvomex.dubstep.music.ru.Radio52995.PlaylistManager";
	private static final String STATUS = "STATUS";
	private static final String EXTRA_STATUS = "velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast action suffixes, appended to the action prefix
	private static final String ACTION_BROADCAST_ERROR = "broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
}
