/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from each intent's action. Each step records its progress in a status field
 * that setStatus also commits to shared preferences, so other components can poll it through
 * readStatus, isLoading, isExpanding and isSaving. Results go out as local broadcasts carrying the
 * file name, playlist id or status name. The playlist produced by a load or expand is kept in the
 * static currentPlaylist, which a later expand or save reads. Cancel intents are caught in
 * onStartCommand on the main thread before they reach the queue.
 */
package velvomex.dubstep.music.ru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio53005_PlaylistManager extends IntentService {

	/**
	 * The prefix is built by a static method, so these initializers can use it. For example,
	 * ACTION_LOAD becomes "velvomex.dubstep.music.ru.Radio53005.PlaylistManager.action.LOAD".
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * Extra keys use a different prefix from the action and broadcast names, without the
	 * Radio53005 segment, so senders and receivers must use these constants rather than rebuilding
	 * keys from getActionPrefix.
	 */
	private static final String EXTRA_FILENAME = "velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_STATUS = "velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the one-day default in
	 * onHandleIntent applies only to load intents built without this extra.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio53005_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null unless the load succeeds, is not cancelled and is fresh enough. A cancelled
	 * load leaves the status at whatever the caller set (LOADING); a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// started, not from when the file finished reading.
				final long thisTime = System.currentTimeMillis();
				loadTask.load(this, playlistFileName);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					final long ageInMillisecs = thisTime - loadTask.timestamp;
					// A max age of zero or less accepts any timestamp. Otherwise a future
					// timestamp (negative age), or one older than the limit, is stale. For
					// example, with a one-day limit of 86,400,000 ms and a file stamped 90,000,000
					// ms ago, the age exceeds the limit, STALE is set and no playlist is returned.
					if (maxAgeMillisecs > 0
							&& (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent publishes the playlist and
						// broadcasts it.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				} else if (!loadTask.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Reads the status last committed by setStatus from the same preferences file, so any
	 * component with a context can call it; with no stored value it returns UNKNOWN. A stored name
	 * that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("velvomex.dubstep.music.ru.Radio53005.PlaylistManager", 0);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				final String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "velvomex.dubstep.music.ru.Radio53005." + "PlaylistManager" + ".";
	}

	/**
	 * The current playlist is static, so it outlives each service instance and is shared with the
	 * rest of the app; a successful load or expand replaces it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private static Playlist currentPlaylist = null;
	/**
	 * The task references are volatile because onStartCommand and onDestroy cancel them on the
	 * main thread while onHandleIntent uses them on the worker thread. loadTask also holds the
	 * saver created by savePlaylist.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset in this class, so every later load or expand
	 * handled by the same instance reports as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio53005_PlaylistManager() {
		super("Radio53005_PlaylistManager");
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, since an expansion can end
		// in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be obtained here, before any intent is handled, because every result path sends
		// through it; local broadcasts stay inside the app process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader (which then holds the saver) is not marked cancelled, so a save
		// in progress is left to finish; an expansion is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
	    		loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed first so pollers see the request before the file is read;
				// loadPlaylist leaves it unchanged on cancellation.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					final Playlist newPlaylist = loadPlaylist(playlistFileName, maxAgeMillisecs);
					// Any cancel signal wins over the load result, whether it is the flag, a
					// cancelled loader or a cancelled expander. The error broadcast then carries
					// CANCELLED_LOADING and the file name.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    					// currentPlaylist is replaced before the broadcast is sent, so
		    					// receivers that call getCurrentPlaylist see the new playlist.
		    					currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This can be STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// A null or empty file name is reported as ERROR_LOADING without touching the
					// file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				Resources resources = null;
				final String playlistId;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				final String filename;
				final boolean saveAfterExpanding;
				// Expansion works on the playlist left by the last load or expand; when there is
				// none, the else branch reports ERROR_EXPANDING with neither file name nor id.
				playlist = currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent. getStringArray
					// throws Resources.NotFoundException for an id it cannot resolve, so all four
					// must be supplied.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag and a file name that is not empty. For
					// "" it is off whatever the flag says, while a missing name leaves it on and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						expandedPlaylist = null;
						if (playlist != null) {
							resources = getResources();
							if (resources != null) {
								expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expandTask != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expander copies creator, info, annotation and location
									// from the source playlist before it builds from the four
									// arrays.
									expandTask.creator = playlist.creator;
									expandTask.info = playlist.info;
									expandTask.annotation = playlist.annotation;
									expandTask.location = playlist.location;
									expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// The order matters: a cancel seen before expansion was already broadcast, a
					// cancel during expansion throws the result away, and only after both checks
					// does a built playlist count as success.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before expansion started.
					} else if (expandTask != null && expandTask.isCancelled()) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
    						Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// As with loading, currentPlaylist is swapped before the broadcast,
	    					// and any save that follows writes the expanded playlist, not the
	    					// previous one.
	    					currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} 
			} else if (ACTION_SAVE.equals(action)) {
				// Saving writes whatever currentPlaylist holds now, so it depends on a successful
				// load or expand having run first.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Checks input before any write: a null playlist or a null or empty file name gives
	 * ERROR_SAVING and an error broadcast. On success the status becomes SAVED and a saved
	 * broadcast carries the file name.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The saver is stored in loadTask, which is why onDestroy skips marking it cancelled
			// while the status is SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			// Cancels are handled here because this runs at once on the main thread, while
			// onHandleIntent would see them only after the current work finishes. The flag and
			// task states are set before stopSelf, and the intent is still passed to super, which
			// queues it for onHandleIntent to ignore.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loadTask != null) {
		    		loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which failure this is, such as CANCELLED_LOADING or
		// ERROR_SAVING; the file name and playlist id are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(final PlaylistStatus status) {
		// The field is set before the preferences write so reads in this process see it at once.
		// commit writes synchronously, so readStatus in another component sees the new value once
		// this returns.
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences("velvomex.dubstep.music.ru.Radio53005.PlaylistManager", 0);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
