/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can poll it
 * through the static isLoading, isExpanding and isSaving helpers. A successful load or expand
 * stores its result in the static currentPlaylist before broadcasting. Expand and save intents
 * work on that shared playlist, so a load must succeed first, or setCurrentPlaylist must have been
 * called. Cancellation arrives through onStartCommand on the main thread and reaches the running
 * loader or expander through shared volatile fields.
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

public class Radio52992_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast strings start with the getPrefix value; the extra keys below use a
	 * shorter prefix without the Radio52992 segment.
	 */
	private static final String ACTION_LOAD = "velvomex.dubstep.music.ru.Radio52992.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "velvomex.dubstep.music.ru.Radio52992.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "velvomex.dubstep.music.ru.Radio52992.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "velvomex.dubstep.music.ru.Radio52992.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = "velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS"; 
	private static final String EXTRA_PLAYLIST_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = "velvomex.dubstep.music.ru.Radio52992.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "velvomex.dubstep.music.ru.Radio52992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "velvomex.dubstep.music.ru.Radio52992.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "velvomex.dubstep.music.ru.Radio52992.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "velvomex.dubstep.music.ru.Radio52992.PlaylistManager.broadcast.ERROR";

	private static final String SHARED_PREF_NAME = "velvomex.dubstep.music.ru.Radio52992.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; set on each successful load or expand and read by later expand and save intents.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Radio52992_PlaylistManager() {
		super("Radio52992_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * Creates an Intent to load the specified playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist; if this extra were absent,
		// onHandleIntent would fall back to one day.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio52992_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an
	 * IOException. On cancel reported by the loader, the status stays as the caller left it; on
	 * failure it is set to ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field rather than a local so onStartCommand and onDestroy can mark it
		// cancelled from the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the age is measured from when the request started, not
				// from when reading finished.
				long before_load = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				} 
				// Example: maxAgeMillisecs 86400000, before_load 90000000 and timestamp 1000000
				// give an age of 89000000, which exceeds the limit, so the result is STALE. A
				// negative age, meaning a timestamp later than the clock, is also stale, and a
				// maxAgeMillisecs of 0 or less skips the check.
				long age = before_load - loader.timestamp;
				if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Only this path sets FRESH, and AudioService is told before onHandleIntent
				// publishes the playlist as current.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// Caught before its parent IOException so a missing file gets its own NOT_FOUND
				// status instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the status that setStatus persisted, so any context in the app can check it without a
	 * reference to the service; returns UNKNOWN when nothing was stored yet. The stored string
	 * must be a PlaylistStatus name, because valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_NAME, ContextWrapper.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				String savedStatus = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(savedStatus);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
    }

	/**
	 * EXPANDING counts as loading here, and as saving in isSaving, because an expand may end with
	 * a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Matches the start of the action and broadcast constants, so callers can build or match those
	 * names; the extra keys do not share it.
	 */
	public static String getPrefix() {
		return "velvomex.dubstep.music.ru.Radio52992.PlaylistManager.";
    }

	/**
	 * The field is written first for this instance's broadcasts, then commit writes synchronously
	 * so a readStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(SHARED_PREF_NAME, ContextWrapper.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Each error broadcast carries the current status name, so receivers can tell phases apart,
	 * for example CANCELLED_LOADING from ERROR_SAVING; the filename and playlist id are added only
	 * when known.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and never
		// reaches the loader.
		if (playlist == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The save goes through the shared loader field; while the status is SAVING, onDestroy
		// leaves it running instead of cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}	
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
		// Every handler path broadcasts through this, and onCreate runs before any intent is
		// delivered.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// On destroy, only a load is cancelled and a save in progress is left to finish; the
    	// expander is cancelled whenever it is running or pending.
    	if (status != PlaylistStatus.SAVING) {
	        if (loader != null && (loader.isRunning() || loader.isPending())) {
	    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
    	}
        if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
        }
    	super.onDestroy();
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because IntentService queues intents, so a CANCEL
            // reaching onHandleIntent would wait until the current load or expand had finished.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
                if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
            	stopSelf();
            }
        }
	    // The cancel intent is still queued for onHandleIntent, which ignores it.
	    return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles load, expand and save requests.
     * 
     * A load broadcasts back a PLAYLIST_LOADED on success or a PLAYLIST_NOT_LOADED on failure.
     * When EXTRA_MAX_AGE_MILLISECS is positive, a playlist older than that is treated as stale.
     * 
     * To cancel a load in progress, send this service an intent with ACTION_CANCEL as the action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Status becomes LOADING before validation, so pollers see the request even if it
            	// fails straight away.
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is one day and applies only when the extra is absent;
                // createLoadIntent always sets 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null|| "".equals(filename)) { //$NON-NLS-1$
                	setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
                	return;
                }
	            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	            // Cancellation is checked after loading and takes precedence over a null result,
	            // so a cancelled load gets an error broadcast rather than PLAYLIST_NOT_LOADED.
	            if (cancelled 
	            		|| (loader != null && loader.isCancelled())
	            		|| (expander != null && expander.isCancelled())) {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
	            	return;
	            }
	            if (playlist == null) {
					// Without cancellation, a null playlist carries the status loadPlaylist set,
					// such as STALE, NOT_FOUND or ERROR_LOADING, to receivers in EXTRA_STATUS.
					Intent loadFailureIntent = new Intent();
					loadFailureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadFailureIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadFailureIntent.putExtra(EXTRA_STATUS, status.name());
					loadFailureIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadFailureIntent);
					return;
	            }
	            if (playlist != null) {
            		Intent loadSuccessIntent = new Intent();
					loadSuccessIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers that call getCurrentPlaylist see the
					// new playlist.
					currentPlaylist = playlist;
					loadSuccessIntent.putExtra(EXTRA_FILENAME, filename);
					loadSuccessIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadSuccessIntent);
	            }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

                // Works on the shared current playlist, so it needs a prior successful load or a
                // setCurrentPlaylist call.
                Playlist playlist = currentPlaylist; 
            	if (playlist == null) {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
            		return;
            	}
                // The id is kept separately because playlist is reassigned below and may be null
                // when an error is reported.
                String playlist_id = playlist.id;
                
            	// Each of the four ids must name a string array; the default 0 is not a valid
            	// resource id, and getStringArray would throw Resources.NotFoundException.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A save after expanding is honoured only for a non-empty filename; a null
            	// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
            	boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
	            if (cancelled) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
	            	playlist = null;
	            	return;
	            } else {
	            	Resources resources = getResources();
		            if (resources == null) {
		            	playlist = null;
		            } else {
		            	// The expander starts from the old playlist's id, title, creator, info,
		            	// annotation and location and adds the tracks from the four resource
		            	// arrays; build() yields the expanded playlist that replaces the current
		            	// one.
		            	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		            	if (expander != null) {
		            		String[] files = resources.getStringArray(filesResId);
		            		String[] titles = resources.getStringArray(titlesResId);
		            		String[] descriptions = resources.getStringArray(descriptionsResId);
		            		String[] trackTypes = resources.getStringArray(trackTypesResId);
		            		expander.creator = playlist.creator;
		            		expander.info = playlist.info;
		            		expander.annotation = playlist.annotation;
		            		expander.location = playlist.location;
		            		playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		            	} else {
		            		playlist = null;
		            	}
		            }
	            }
	            // A cancel that reached the expander while it ran is reported with the id saved
	            // earlier, and nothing is published.
	            if (expander != null && expander.isCancelled()) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
	            	return;
	            }
	            if (playlist != null) {
	            	setStatus(PlaylistStatus.EXPANDED);
	            	AudioService.onPlaylistExpanded(playlist);
	            } else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
            		return;
	            }
	            if (playlist != null) {
            		Intent loadSuccessIntent = new Intent();
					loadSuccessIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					loadSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before broadcasting so receivers that read getCurrentPlaylist get
					// the expanded version.
					currentPlaylist = playlist;
					loadSuccessIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadSuccessIntent);
            	}
	            // The save runs only after EXPANDED has been broadcast, so the status then moves
	            // on to SAVING and then SAVED or ERROR_SAVING.
	            if (saveAfterExpanding) {
		            savePlaylist(playlist, filename);
	            }
        	} else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
        		// Saves whatever playlist is current; savePlaylist fails with ERROR_SAVING if none
        		// is set or the filename is missing.
        		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        	} else if (ACTION_CANCEL.equals(action)) {
        		// cancellation is handled in onStartCommand
        	}
        }
    }
}
