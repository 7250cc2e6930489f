/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by action names built from getActionPrefix(). Each job records its progress as a
 * PlaylistStatus, both in a field and in private SharedPreferences, which the static readStatus
 * helpers read from any context. Results go out as local broadcasts with STATUS, FILENAME and
 * PLAYLIST_ID extras. A successful load or expansion hands the playlist to AudioService and
 * replaces the static currentPlaylist, which later EXPAND and SAVE requests take as input. CANCEL
 * is acted on in onStartCommand on the main thread, ahead of the queue, by cancelling the loader
 * and expander that the worker checks.
 */
package velvomex.dubstep.music.ru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import velvomex.dubstep.music.ru.Playlist.PlaylistExpander;
import velvomex.dubstep.music.ru.Playlist.PlaylistLoader;
import velvomex.dubstep.music.ru.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio53003_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
	 * "broadcast.ERROR", so senders and receivers must build names the same way.
	 */
	public static String getActionPrefix() {
		return "velvomex.dubstep.music.ru.Radio53003.PlaylistManager.";
	}
    /**
     * Shared by all instances and the static accessors, and used as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread in onDestroy; volatile makes those
     * writes visible across threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
	public Radio53003_PlaylistManager() {
		super(Radio53003_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist skip the age check, so a playlist of any age is
		// accepted.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio53003_PlaylistManager.class);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * These helpers read the persisted status instead of a service field, so they work with no
	 * instance running and report the last status written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("velvomex.dubstep.music.ru.Radio53003.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus constant name.
				result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING, playlistLoader is the one made in savePlaylist and is not marked
		// cancelled; the expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService calls this on the main thread before queueing the intent, so a CANCEL
		// takes effect while the worker is still busy; the CANCEL intent is still queued and later
		// reaches onHandleIntent, which ignores it.
		if (intent != null) {
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service runs onDestroy, which cancels any loader or expander still
				// running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME");
				// Without the extra, the max age is one day: 1000*60*60*24 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after the load returns, so it overrides whatever status
				// loadPlaylist set.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The STATUS extra carries the reason loadPlaylist set, such as STALE or
				// NOT_FOUND.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					notifyPlaylistLoaded(filename, playlist);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the source fixed even if setCurrentPlaylist runs during
				// expansion; oldId is kept for the error broadcasts.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				String oldId = sourcePlaylist.id;
				// Each resource id defaults to 0 when its extra is missing; the four arrays
				// fetched by these ids go to addTracks.
				int filesResId = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME");
				// An empty filename disables saving here; a null filename still passes and is
				// rejected by savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the source's id and title and copies its info,
						// creator, annotation and location before the resource tracks are added.
						playlistExpander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResId);
							playlistExpander.info = sourcePlaylist.info;
							playlistExpander.creator = sourcePlaylist.creator;
							playlistExpander.annotation = sourcePlaylist.annotation;
							playlistExpander.location = sourcePlaylist.location;
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypesArray).build();
						}
					}
				}
				// A CANCEL from the main thread can reach the expander during addTracks, so its
				// flag is checked before the result counts as a success.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the new expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					notifyPlaylistExpanded(playlist);
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; a null playlist or missing filename ends as
				// ERROR_SAVING with an error broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// canceled previously, so just ignore it
			}
		}
	}

	/**
	 * Returns null on a cancelled or failed header read, a stale playlist, or a file error. After
	 * a cancelled header read the status stays LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Kept in the field so onStartCommand and onDestroy can mark it cancelled from the main
		// thread.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader == null) return null;
		Playlist playlist = null;
		try {
			// The clock is read before loading, so age is measured from the start of the load.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms before now,
			// the age exceeds the limit and the result is STALE; a timestamp after now gives a
			// negative age and is also STALE.
			long playlistAge = now - playlistLoader.timestamp;
			// a non-positive max age accepts a playlist of any age
			if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService sees the loaded playlist before notifyPlaylistLoaded makes it current.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException  e) {
			// FileNotFoundException is a subclass of IOException, so this earlier catch gives a
			// missing file NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void notifyPlaylistLoaded(final String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist changes only here and in notifyPlaylistExpanded, and only for a
			// non-null result.
			currentPlaylist = playlist;
			broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
			broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void notifyPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field means a cancel arriving now targets this save loader, which
		// onDestroy leaves alone while status is SAVING.
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		try {
			// Only an IOException is caught; it gives ERROR_SAVING and an error broadcast in place
			// of PLAYLIST_SAVED.
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so each caller sets the failure status before calling this.
		broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("velvomex.dubstep.music.ru.Radio53003.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously on the calling thread, so readStatus sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

}
