/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in the
 * instance field and in private SharedPreferences, so the static helpers such as isLoading can
 * check progress from any context without a service instance. The loaded or expanded playlist sits
 * in a static field that EXPAND and SAVE read, so a successful LOAD or a setCurrentPlaylist call
 * must come first. CANCEL is caught in onStartCommand on the main thread, where it flags the
 * running loader or expander and stops the service.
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

public class Radio53004_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "velvomex.dubstep.music.ru";	
	private static final String C = ".Radio53004.PlaylistManager";
	private static final String U = ".PlaylistManager";
	
	private static final String PREFS_NAME = PACKAGE_NAME + C;
	private static final String KEY_STATUS = "STATUS";
	
	private static final String ACTION_PREFIX =	PACKAGE_NAME + C + ".";
	/**
	 * Extras use the U suffix, so their keys start with ".PlaylistManager." while actions and the
	 * prefs file use ".Radio53004.PlaylistManager".
	 */
	private static final String EXTRA_PREFIX =	PACKAGE_NAME + U + ".";
	
    public static final String ACTION_LOAD			= ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND		= ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE			= ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL		= ACTION_PREFIX + "action.CANCEL";
    
    public static final String ACTION_PLAYLIST_LOADED		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED 	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED 	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED 		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR 				= ACTION_PREFIX + "broadcast.ERROR";
    
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives a single service instance; replaced by a successful LOAD or EXPAND or
	 * by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread; broadcastError copies
	 * it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL in onStartCommand; LOAD and EXPAND check it after their setup.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy may mark it CANCELLED from
	 * the main thread while the worker is still using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set in onCreate; every result goes out through it, so broadcasts stay inside the app
	 * process.
	 */
	private LocalBroadcastManager broadcaster;

    public Radio53004_PlaylistManager() {
        super("Radio53004_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
    	
		Intent serviceIntent = new Intent(ACTION_LOAD, null, ctx, 
				Radio53004_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return serviceIntent;
    }	

	/**
	 * Returns null and leaves the status unchanged when the read is cancelled; a read that fails
	 * without an exception sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilisecs) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
	
		if (loader != null) {
			try {
				// Taken before the read so the age is measured against the loader's stored
				// timestamp.
				long dt = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
		        	long d = dt - loader.timestamp;
					// With the 24h default of 86,400,000 ms, a timestamp 90,000,000 ms old gives d
					// above the limit and STALE; a timestamp in the future gives d below 0 and is
					// also STALE.
					if (maxAgeMilisecs > 0 && (d < 0 || d > maxAgeMilisecs)) {
						updateStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist here, before onHandleIntent sends
					// ACTION_PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else if (!loader.isCancelled()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Gives UNKNOWN when the key has never been written; otherwise the stored enum name is turned
	 * back into a PlaylistStatus with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(
						prefs.getString(KEY_STATUS, 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename, a null playlist or an IOException ends in ERROR_SAVING and an
	 * ACTION_ERROR broadcast. Success sets SAVED and sends ACTION_PLAYLIST_SAVED with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
		        	Intent broadcastIntent = new Intent();
		        	broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    		broadcaster.sendBroadcast(broadcastIntent);
		    		return;
				}
				catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus called from another component right afterwards
	 * sees the new value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);			
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString(KEY_STATUS, newStatus.name());
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call updateStatus before this to report the
		// right cause.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || 
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving here.
		return status == PlaylistStatus.SAVING || 
			   status == PlaylistStatus.EXPANDING;
	}

	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save in progress is not cut
		// short; an active expander is cancelled in every case.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			Intent broadcastIntent;
			
			if(ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the intent has no max-age
				// extra; createLoadIntent always sets 0.
				final long defaultMaxAgeMilisecs = 
						24L /* hours */ * 60L /* mins */ * 60L /* secs */ * 1000L; // 24h by default
				
				
				long maxAgeMilisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMilisecs); 
				if(filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilisecs);

				// A cancelled load leaves the status at LOADING inside loadPlaylist; this branch
				// turns it into CANCELLED_LOADING. Any cancelled loader or expander the service
				// holds will trigger it.
				if(cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if(playlist != null) {
					broadcastIntent = new Intent();
		        	broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
		        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	// Replaced before the broadcast, so receivers that call getCurrentPlaylist get
		        	// the new playlist.
		        	currentPlaylist = playlist;	
		        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    		broadcaster.sendBroadcast(broadcastIntent);
        		}
				else {
					broadcastIntent = new Intent();
		    		broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		// Carries STALE, NOT_FOUND or ERROR_LOADING so receivers can tell why nothing
		    		// was loaded.
		    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    		broadcaster.sendBroadcast(broadcastIntent);
				}
			} 
			else
			if(ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a later setCurrentPlaylist does not change the
				// source part-way through the expand.
				final Playlist source = currentPlaylist;
				Playlist playlist = null;
							

				if(source != null) {
					final String playlistId = source.id;
					// Missing resource-id extras default to 0 and are passed to getStringArray as
					// they are.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the extra to be true and a filename other than ""; a null filename
					// still passes here, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = 
						!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if(cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else {
						if(source != null) {
							final Resources res = getResources();
							if(res != null) {
								expander = new Playlist.PlaylistExpander(
										source.id, 
										source.title); 
								if(expander != null) {
									// The four arrays go to addTracks together as parallel
									// per-track data.
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descrResId);
									final String[] trackTypes = res.getStringArray(typesResId);
									// The header and modes are copied so the expanded playlist keeps the
									// creator, annotation, shuffle and repeat modes.
									expander.creator = source.creator;
									expander.shuffleMode = source.shuffleMode;
									expander.annotation = source.annotation;
									expander.repeatMode = source.repeatMode;
									playlist = expander.
										addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// The expander can be cancelled from onStartCommand while addTracks runs on
					// this thread.
					if(expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					
					if(playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if(playlist != null) {
				    		broadcastIntent = new Intent();
				    		broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// Replaced before the broadcast, as in LOAD, so a follow-up save and
				        	// receivers both use the expanded playlist.
				        	currentPlaylist = playlist;	
				        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    		broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// Saving moves the status on from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						if(saveAfter) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is no id to report, so the error broadcast
					// has neither a filename nor a playlist id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}		
			}
			else if(ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if(intent != null) {
			String action = intent.getAction();
			
			// Runs on the main thread as soon as the intent arrives, not after queued work, so it
			// can reach a load or expand that is already running.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
            }
		}
	
		// The CANCEL intent is still queued, but its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
