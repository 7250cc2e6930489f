/*
 * Queued intents are handled one at a time on the IntentService worker thread: load reads a named
 * file and rejects it when older than a maximum age, expand builds a larger playlist from the
 * current one plus four string-array resources, and save writes the current playlist to a file.
 * Every step records a PlaylistStatus in a private SharedPreferences file, so the static
 * isLoading, isExpanding and isSaving helpers can read it from other components. The result of a
 * load or expand is kept in a static field, so expand and save need a prior successful load or a
 * setCurrentPlaylist call. A cancel intent is acted on in onStartCommand, ahead of the queue, by
 * setting a flag and cancelling the live loader and expander.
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

// Loads, expands and saves playlists for the 53001 station on the IntentService worker thread,
// using Playlist.PlaylistLoader and Playlist.PlaylistExpander, and reports status and errors via local broadcasts.

public class Radio53001_PlaylistManager extends IntentService {
	private static final String LOG_TAG = "Radio53001_PlaylistManager";
	
	static private final String PREFS_NAME = "velvomex.dubstep.music.ru.Radio53001.PlaylistManager";
	/**
	 * Actions and broadcasts are named under the preferences name plus a dot, while extras use
	 * their own prefix, so receivers should use these constants rather than rebuild the strings.
	 */
	static private final String PREFIX = PREFS_NAME + '.';
		
	static final String ACTION_LOAD   = PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_SAVE   = PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	static final String BROADCAST_ERROR               = PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_SAVED      = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED     = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED   = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	static private final String EXTRA_PREFIX = "velvomex.dubstep.music.ru.PlaylistManager.extra.";
	static final String EXTRA_FILENAME              = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS                = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Key under which setStatus stores the enum name and getStatus parses it back with valueOf.
	 */
	static private final String PREF_STATUS = "STATUS";

	/**
	 * A max age of zero or less skips the staleness check in loadPlaylist, so the file is accepted
	 * however old it is.
	 */
	static final long MAX_AGE_MILLISECS_ALWAYS = 0L;
	/**
	 * Default for load intents that carry no max-age extra: 24 × 60 × 60 × 1000 = 86400000 ms.
	 */
	static final long MAX_AGE_MILLISECONDS_ONE_DAY = 86400000L;

	/**
	 * Static, so it outlives a single service instance; it is set only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread; the persisted copy is the one other
	 * components see.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced on every load and save, and the main thread may mark it cancelled while the worker
	 * is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent and never cleared here, so load and expand intents handled later by
	 * this instance also report cancellation.
	 */
	private volatile boolean cancelled;
	
	
	/**
	 * Builds an explicit intent for this service that loads the file with the staleness check
	 * turned off; the caller still has to start the service with it.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio53001_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_ALWAYS);
		return intent;
	}


    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Radio53001_PlaylistManager() {
        super(LOG_TAG);
    }
	
	@Override
	public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since onHandleIntent and the helpers it calls send
        // their results through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
	    // Don't cancel the loader here if we're still saving!
		if (status != PlaylistStatus.SAVING) {
		    // Quiet the loader if it's loading
		    if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
		        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		    }
		}
		// Quiet a currently expanding playlist.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	// Records the status and persists it to the shared preferences
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString(PREF_STATUS, newStatus.name());
	        	// commit writes synchronously on the calling thread, so the new status is readable
	        	// through getStatus as soon as setStatus returns; its boolean result is ignored.
	        	editor.commit();
	        }
        }
	}
	
	// Broadcasts the current status along with whichever of the given parameters are set.
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Callers set the status first, because this broadcast carries the field's current value
    	// and receivers use it to tell which error happened.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
        broadcastManager.sendBroadcast(intent);
	}

	// Runs on the worker thread to actually load the playlist
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) 
			return null;
		
		try {
			// now is taken before loading, so the age is measured from when the load began; a
			// timestamp in the future gives a negative age, which also counts as stale.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				long millisecondsSinceLoaded = now - playlistLoader.timestamp;
				// Example: with a max age of 86400000 and a file timestamped 90000000 ms ago, the
				// age exceeds the limit, so STALE is recorded and null is returned; a max age of 0
				// skips this test.
				if (maxAgeMilliseconds > 0 && (millisecondsSinceLoaded < 0 || millisecondsSinceLoaded > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told about the playlist before onHandleIntent broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			} else if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns; a null playlist, a null or empty
	 * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the field so a cancel can reach it, while the SAVING
			// status keeps onDestroy from cancelling it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) 
				return;
			
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
		        intent.setAction(BROADCAST_PLAYLIST_SAVED);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		    	intent.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(intent);
		        return;
			} catch (IOException e) {
				e.printStackTrace();
			} 
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Intents arrive here one at a time in the order they were started, so a load queued before an
	 * expand finishes first and sets the playlist that the expand works on.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always supplies 0 here; other senders that omit the extra get
				// the one-day limit.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECONDS_ONE_DAY);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Any of the three cancel signals wins over a loaded playlist: even a playlist
				// that loaded is then reported as CANCELLED_LOADING and is not made current.
				if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// Announce the loaded playlist
					if (playlist != null) {
						Intent intent_ = new Intent();
				        intent_.setAction(BROADCAST_PLAYLIST_LOADED);
				        intent_.addCategory(Intent.CATEGORY_DEFAULT);
				        // Stored before the broadcast is sent, so receivers that call
				        // getCurrentPlaylist get this playlist.
				        currentPlaylist = playlist;
				    	intent_.putExtra(EXTRA_FILENAME, filename);
				    	intent_.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcastManager.sendBroadcast(intent_);
					}
				} else {
					// Announce that the playlist could not be loaded, along with the status
			        Intent intent_ = new Intent();
			        intent_.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        intent_.addCategory(Intent.CATEGORY_DEFAULT);
			    	// The status here is whatever loadPlaylist recorded, such as STALE, NOT_FOUND
			    	// or ERROR_LOADING, so receivers can tell why nothing was loaded.
			    	intent_.putExtra(EXTRA_STATUS, status.name());
			        intent_.putExtra(EXTRA_FILENAME, filename);
			        broadcastManager.sendBroadcast(intent_);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever the static field holds, so a load or
				// setCurrentPlaylist must come first.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// Each extra defaults to 0 when missing, so the sender must supply all four
				// resource ids.
				final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
				final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
				final String filename       = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a filename that is not empty; a null filename
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				// A cancel received before expansion starts stops the work before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							final String[] files        = resources.getStringArray(filesResId);
							final String[] titles       = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes   = resources.getStringArray(trackTypesResId);
							
							final Playlist.PlaylistExpander expander = playlistExpander;
							// id and title go to the constructor and these header fields are
							// copied over, so the expanded playlist keeps the source playlist's
							// details.
							expander.annotation = playlist.annotation;
							expander.creator = playlist.creator;
							expander.info = playlist.info;
							expander.location = playlist.location;
							
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during addTracks or build is reported as CANCELLED_EXPANDING even if a
				// playlist was built, and that playlist does not become current.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Notify the audio service of the expanded playlist
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent intent_ = new Intent();
				        intent_.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        intent_.addCategory(Intent.CATEGORY_DEFAULT);
				        // The expanded playlist replaces the current one, so later save intents
				        // write the expanded version.
				        currentPlaylist = expandedPlaylist;
				    	intent_.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				        broadcastManager.sendBroadcast(intent_);
					}
					
					// The save runs synchronously on this same worker thread after the expanded
					// broadcast, moving the status from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename  = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist records ERROR_SAVING and broadcasts an
				// error.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent is delivered, before the superclass queues it, so a
	 * cancel takes effect while earlier queued work is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Cancel right away instead of waiting for the queued work
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The cancel intent is still passed to the superclass below, which queues it, and
				// onHandleIntent then does nothing with it.
				stopSelf();
			}  
		}
		return super.onStartCommand(intent, flags, startId);
	}


	// Package getters/setters
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * Lets other code choose the playlist that later expand and save intents act on, without
	 * loading a file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	public static String getPrefix() { return PREFIX; }
	/**
	 * A running expansion counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING
		);
	}
	static boolean isExpanding(ContextWrapper context) {
		return (
			getStatus(context) == PlaylistStatus.EXPANDING
		); 
	}
	/**
	 * Reports true for EXPANDING as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING
		);
	}
}
