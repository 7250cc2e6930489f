/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static helpers can query progress with only a
 * context and no service instance. The last loaded or expanded playlist is held in a static field:
 * expand and save read it, and callers can get or set it directly. A CANCEL intent is handled at
 * once in onStartCommand, which flags the running loader or expander so that the worker's later
 * checks report cancellation.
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

public class Radio53002_PlaylistManager extends IntentService {
	
	/**
	 * Shared across service instances in the process and outliving each one. LOAD and EXPAND
	 * replace it only on success and before their broadcast, so a receiver calling
	 * getCurrentPlaylist sees the new value.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 * broadcastError and the not-loaded broadcast copy its name, so it must be set before either
	 * runs.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for both loading and saving. onStartCommand and onDestroy flag it cancelled
	 * from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent on the main thread, and checked by the worker before expanding and
	 * after loading.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate; every broadcast in this class depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio53002_PlaylistManager() {
		super("Radio53002_PlaylistManager");
	}
	
	/**
	 * The max age of 0 turns off the staleness test in loadPlaylist, so a playlist loaded through
	 * this intent is accepted however old its file is. Without the extra, the age limit would
	 * default to one day.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		final Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53002.PlaylistManager.action.LOAD", null, context,
				Radio53002_PlaylistManager.class);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
	 * read leaves the status unchanged; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
	        try {
	        	// The clock is read before loading, so the time spent reading the file does not
	        	// count toward the age.
	        	final long now = System.currentTimeMillis();
	        	this.loader.load(this, filename);
	        	if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
	        		final long age = now - this.loader.timestamp;
	        		// Staleness applies only when maxAgeMs is positive. With 86,400,000 ms, a file
	        		// stamped 10 hours ago passes and one stamped 25 hours ago is STALE. A
	        		// timestamp in the future gives a negative age and is also STALE.
	        		if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
	        			setStatus(PlaylistStatus.STALE);
	        		} else {
	        			// On FRESH the audio service is told of the playlist before the caller
	        			// broadcasts it or stores it as current.
	        			playlist = this.loader.getPlaylist(this);
	        			setStatus(PlaylistStatus.FRESH);
	        			AudioService.onPlaylistLoaded(playlist);
	        		}
	        	} else if (!this.loader.isCancelled()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        } catch (final FileNotFoundException e) {
	    		// Caught before IOException, its superclass, so a missing file is reported apart
	    		// from other read errors.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (final IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
		return playlist;
	}
	
	/**
	 * Reads the last status any instance wrote through setStatus, and gives UNKNOWN when none is
	 * stored. The stored string must be a PlaylistStatus name, or valueOf throws.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("velvomex.dubstep.music.ru.Radio53002.PlaylistManager",
				Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains("STATUS")) {
	    	final String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	    	status = PlaylistStatus.valueOf(statusString);
	    }
	    return status;
	}
	
	public static String getPackagePrefix() {
	    return "velvomex.dubstep.music.ru.Radio53002.PlaylistManager" + ".";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a loader puts it where onStartCommand and onDestroy can
			// reach it; onDestroy leaves it alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
	        try {
	        	this.loader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		
				// Broadcast the result.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("velvomex.dubstep.music.ru.Radio53002.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				// Returning here skips the ERROR_SAVING code below, which also runs when save
				// throws.
				return;
	        } catch (final IOException e) {
	            e.printStackTrace();
	        }
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("velvomex.dubstep.music.ru.Radio53002.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so the value is in preferences
				// before any broadcast that follows, and a receiver calling readStatus sees it.
				edit.commit();
			} 
		}
	}
	
	/**
	 * A null filename or id is left out of the intent. The STATUS extra comes from the field, so
	 * callers set the failure status first.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("velvomex.dubstep.music.ru.Radio53002.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) { 
			broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks go through readStatus, so they see the last status written to preferences, not
	 * the live field.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is flagged only while it is running or pending and no save is under way, so a
		// save in progress runs to its end. The expander gets the same running-or-pending check.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;		// cancel loading
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Service's "do work" method, run by the framework in a separate thread.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String intentAction = intent.getAction();
			if ("velvomex.dubstep.music.ru.Radio53002.PlaylistManager.action.LOAD".equals(intentAction)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME");
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int. It is used
				// only when the intent lacks the extra.
				final long defaultMaxAgeMs = 1000 * 60 * 60 * 24;
				final long maxAgeMs = intent.getLongExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS",
						defaultMaxAgeMs);
				if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMs);
	    		// Cancellation is checked first, so a load cancelled midway reports
	    		// CANCELLED_LOADING, because loadPlaylist left the status unchanged.
	    		if (this.cancelled || (this.loader != null && this.loader.isCancelled())
	    				|| (this.expander != null && this.expander.isCancelled())) {
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(filename, null);
		    		
		    	} else if (playlist == null) {
		    		final Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction("velvomex.dubstep.music.ru.Radio53002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		// Receivers learn the reason from STATUS: STALE, NOT_FOUND or ERROR_LOADING.
		    		broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS", this.status.name());
		    		broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					
				} else if (playlist != null) {
		    		final Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction("velvomex.dubstep.music.ru.Radio53002.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		currentPlaylist = playlist;
		    		broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
		    		broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				} 
				
			} else if ("velvomex.dubstep.music.ru.Radio53002.PlaylistManager.action.EXPAND".equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// Copied into a local so that the null check and the expansion use the same
				// playlist even if the static field changes.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String oldPlaylistId = playlist.id;
				final Resources res;
				// A missing resource id extra comes back as 0.
				final int filesResourceId = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResourceId = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResourceId = intent.getIntExtra(
						"velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResourceId = intent.getIntExtra(
						"velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME");
				// A save follows only when the caller asked for one and the filename is not empty.
				// savePlaylist separately rejects a null name.
				final boolean saveAfterExpanding = (!"".equals(filename) 
						&& intent.getBooleanExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)); 
				// A CANCEL that arrived before expanding starts stops here and reports the id of
				// the unchanged playlist.
				if (this.cancelled) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, oldPlaylistId);
		    		return;
				} else if ((res = getResources()) != null) {
					// expand the playlist in memory
					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (this.expander != null) {
						final String[] files = res.getStringArray(filesResourceId);
						final String[] titles = res.getStringArray(titlesResourceId);
						final String[] descrs = res.getStringArray(descriptionsResourceId);
						final String[] types = res.getStringArray(trackTypesResourceId);
						this.expander.annotation = playlist.annotation;
						this.expander.creator = playlist.creator;
						this.expander.info = playlist.info;
						this.expander.location = playlist.location;
						newPlaylist = this.expander.addTracks(files, titles, descrs, types).build();
		    		}
				}

				// expanding was cancelled
				if (this.expander != null && this.expander.isCancelled()) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, oldPlaylistId);
					
				// publish the expanded playlist and save it if requested
				} else if (newPlaylist != null) {
	    			setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
			    		final Intent broadcastIntent = new Intent();
			    		broadcastIntent.setAction("velvomex.dubstep.music.ru.Radio53002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// The expanded playlist replaces the current one, so a later SAVE writes
			    		// it.
			    		currentPlaylist = newPlaylist;
			    		broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID",
			    				newPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// If this save fails, the status moves to ERROR_SAVING after the EXPANDED
						// broadcast has already gone out.
						savePlaylist(newPlaylist, filename);
					}
				} else {
		    		// Reached when getResources returned null or no playlist was built.
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if ("velvomex.dubstep.music.ru.Radio53002.PlaylistManager.action.SAVE".equals(intentAction)) {
				// savePlaylist sets SAVING again and runs its own checks, so a null current
				// playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("velvomex.dubstep.music.ru.Radio53002.PlaylistManager.action.CANCEL".equals(intentAction)) {
				// not implemented here because onStartCommand() implements it instantly
			}
			
		}
	}

	/**
	 * Cancels any ongoing loader or expander (which run on another thread) as soon as
	 * a CANCEL request arrives.
	 */
    @Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	// This runs on the main thread before the intent is queued, so cancelling does not wait
    	// behind the task the worker is running.
    	if (intent != null) {
    		final String intentAction = intent.getAction();
    		if ("velvomex.dubstep.music.ru.Radio53002.PlaylistManager.action.CANCEL".equals(intentAction)) {
    			this.cancelled = true;
    			if (this.loader != null) {
    				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;		// cancel loading
    			}
    			if (this.expander != null) {
    				this.expander.cancel();
    			}
    			stopSelf();
    		}
    	}
    	// The CANCEL intent is still passed to the superclass, which queues it; onHandleIntent
    	// then does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }

}
