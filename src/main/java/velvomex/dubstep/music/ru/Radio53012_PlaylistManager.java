/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD reads a file through
 * Playlist.PlaylistLoader, an EXPAND builds a larger playlist from the current one plus
 * string-array resources, and a SAVE writes the current playlist to a file. The last loaded or
 * expanded playlist sits in a static field that other callers read and replace through static
 * accessors. Progress is kept in a volatile field and in private shared preferences, so static
 * callers can query it without a service instance, and a CANCEL intent flags running work from the
 * main thread.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio53012_PlaylistManager extends IntentService {

	/**
	 * Shared across service instances and callers. A successful LOAD or EXPAND
	 * replaces it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set in onCreate and used by every broadcast below.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Replaced by each load and each save, so onStartCommand and onDestroy cancel whichever loader
	 * was created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created anew for each EXPAND that gets as far as building.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value last persisted by setStatus; broadcasts read this field for their STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by a CANCEL intent on the main thread and read on the worker thread; once true it
	 * stays true for this instance.
	 */
	private volatile boolean cancelled;

	public Radio53012_PlaylistManager() {
		super("Radio53012_PlaylistManager");

	}

	/**
	 * An action to load a playlist. Should be used with startService.
	 * 
	 * @param fileName
	 *            the file to read from
	 * @return an intent to use to schedule loading of the playlist.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.action.LOAD", null, context,
				Radio53012_PlaylistManager.class);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 makes loadPlaylist skip the freshness check, so any readable file counts
		// as fresh.
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when it is fresh. Returns null on cancel, loader error, stale
	 * file, missing file or IO error. On cancel or loader error it returns early; the status
	 * stays LOADING after a cancel and becomes ERROR_LOADING after a loader error.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				// Taken before loading, so the playlist's age is measured from the moment the
				// request started.
				long startMs = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: start 100,000,000 and loader timestamp 10,000,000 give ms 90,000,000,
				// which exceeds the 86,400,000 default and marks the playlist STALE.
				long ms = startMs - loader.timestamp;
				// A max age of 0 or less disables the check; a timestamp later than the start
				// makes ms negative and also counts as stale.
				if ((maxAge > 0) && ((ms < 0) || (ms > maxAge))) {
					// playlist is stale; discard it and set status
					setStatus(PlaylistStatus.STALE);
				} else {
					// playlist is fresh; return it and set status
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// hand the loaded playlist to AudioService
					AudioService.onPlaylistLoaded(result);
				}
				// Null here means STALE; only the fresh branch fills result.
				return result;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only through the catches, so NOT_FOUND or ERROR_LOADING is persisted before
			// null is returned.
			setStatus(newStatus);
		}
		return result;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE);
		if ((pref != null) && pref.contains("STATUS")) {
			// Enum.valueOf throws for any stored text that is not a PlaylistStatus name.
			result = PlaylistStatus.valueOf(pref.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	private static String getPreferenceName() {
		return "velvomex.dubstep.music.ru.Radio53012.PlaylistManager";
	}
	
	public static String getActionPrefix() {
		return "velvomex.dubstep.music.ru.Radio53012.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio53012_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading as well.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, since an expand can be followed by a save.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences(Radio53012_PlaylistManager
				.getPreferenceName(), Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is in place before the
				// broadcast that follows.
				ed.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel current loading and expanding operations, if any, but don't
		// abort saving
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isRunning() || loader.isPending())) {
			// Skipped while SAVING so a write already under way is not abandoned.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread even while onHandleIntent is busy, so a CANCEL
		// reaches running work at once instead of waiting in the queue.
		if ((intent != null)
				&& ("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			// this intent is used to cancel loading, saving or expanding
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it later.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME");
				// Falls back to 86,400,000 ms (24 hours) when the extra is absent;
				// createLoadIntent always sets 0.
				final long maxAge = intent.getLongExtra(
						"velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A null or empty name goes straight to ERROR_LOADING without creating a loader.
				if ((fileName != null) && (!"".equals(fileName))) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Tested before the null check, because a cancelled load also returns null and
					// should report CANCELLED_LOADING, not NOT_LOADED.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS", status
								.name());
						broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", fileName);
						broadcaster.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						// loading was successful, notify listeners
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before sending, so receivers that call getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME",
								fileName);
						broadcastIntent.putExtra(
								"velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				boolean savePlaylist = false;
				String fileName = null;
				// Reads the static field once; the expansion works from this copy even if
				// setCurrentPlaylist runs meanwhile.
				Playlist currentPlaylist = Radio53012_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String listId = currentPlaylist.id;
					// Resource ids default to 0, and Resources.getStringArray throws
					// Resources.NotFoundException for an id that names no array; nothing here
					// catches it.
					int filesId = intent
							.getIntExtra(
									"velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesId = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsId = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					fileName = intent
							.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME");
					// A null name passes this test, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(fileName)) {
						savePlaylist = (intent.getBooleanExtra(
								"velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					}
					// Checked once before building; a cancel during the build shows up through
					// expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.title);
							if (expander != null) {
								String[] files = res
										.getStringArray(filesId);
								String[] titles = res
										.getStringArray(titlesId);
								String[] descriptions = res
										.getStringArray(descriptionsId);
								String[] trackTypes = res
										.getStringArray(trackTypesId);
								// Copies the current playlist's metadata so the expanded playlist
								// keeps it; id and title go through the constructor.
								expander.annotation = currentPlaylist.annotation;
								expander.info = currentPlaylist.info;
								expander.creator = currentPlaylist.creator;
								expander.location = currentPlaylist.location;
								playlist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Tested first, so a cancelled expansion reports CANCELLED_EXPANDING even if
					// build returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, listId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// let AudioService know that the playlist was expanded
						AudioService.onPlaylistExpanded(playlist);
						// send a notification that playlist was expanded
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							Radio53012_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent
									.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, and the save's status then replaces
						// EXPANDED.
						if (savePlaylist) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, listId);
					}
				} else {
					// With no current playlist the error broadcast carries neither a file name nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent
						.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME");
				// Uses whatever playlist is current now; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Radio53012_PlaylistManager.currentPlaylist,
						fileName);
			} else if ("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty name fails at once, before any loader is made.
		boolean error = ((playlist == null) || (fileName == null) || ("".equals(fileName)));
		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a CANCEL during the save targets this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME",
							fileName);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		// Both failed validation and an IOException from save end here.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void broadcastError(String fileName, String listId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("velvomex.dubstep.music.ru.Radio53012.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers call setStatus before this.
		broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS",
				status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME",
					fileName);
		}
		if (listId != null) {
			broadcastIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID",
					listId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
