/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService.
 * It binds to that service in onStart and unbinds in onStop, and in between three local broadcast
 * receivers follow playback state, playlist-manager results and ringtone results. The playlist is
 * either built directly from resource arrays or, when it is expandable, loaded or expanded by
 * Radio52994_PlaylistManager, which reports back by broadcast and hands over the result through
 * its static getCurrentPlaylist/setCurrentPlaylist. The playlist, audioService and the
 * pending-permission pair are shared by the button handlers, the context menu, the dialogs and the
 * receivers, so each of them rechecks for null before use. Context-menu actions cover track info,
 * sharing, ringtone setting behind permission prompts, and cache downloads.
 */
package velvomex.dubstep.music.ru;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio52994 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Scroll state lives here: savePreferences stores its first fully visible position under
	 * "listIndex", and updateAdapter scrolls back to that position.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Static, so every instance shares one helper; only isParentReachable uses it.
	 */
	private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

	/**
	 * A single Toast is reused by showToast, so a quick run of mode changes replaces the visible
	 * text instead of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Refreshed from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index held while a
	 * storage-permission or write-settings request is outstanding; -1 in either means nothing is
	 * pending. Every grant, denial or cancel path resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Starting colours; applyToolbarColors replaces textColor and tintColor once the toolbar theme
	 * or swatch is known.
	 */
	private int textColor = 0xDFFFFFFF;
	private int backgroundColor;
	/**
	 * -1 means not yet chosen. onCreate replaces it with ColorNames.defaultColor, and its colour
	 * name fills the fallback share text when no track text is available.
	 */
	int accentColor = -1;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
	 * "StatusText", and the receivers compare it with the no_track string to decide whether to
	 * blank the title.
	 */
	private String statusText;
	/**
	 * serviceBinding is set before bindService, so a second onStart cannot bind again before the
	 * connection arrives; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private Playlist playlist;
	protected RecyclerView playlistView;

	/**
	 * These gate the ringtone, notification, alarm and share context-menu entries, and
	 * onContextItemSelected checks them again before acting. With these defaults only share is
	 * offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	/**
	 * Filled by cacheConnection. When it is null, the download and delete actions fall back to
	 * starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Cleared when the cache connection drops.
	 */
	private CacheBinding cacheBinding;

	private TextView trackTitleView;
	private TextView timeCurrentView;

	/**
	 * Set only when onCreateOptionsMenu keeps the refresh entry; null before the menu exists or
	 * when the entry was removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Flipped on every blink tick, so successive ticks alternate the time label between shown and
	 * hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the activity's thread. The
	 * track-info code uses it to show or remove dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * True when a refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
	 * starts the spinner when it sees this. Saved across recreation.
	 */
	private boolean progressWhenReady;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
	 * updateAdapter or onServiceConnected first has both a playlist and a service consumes it.
	 */
	private int autoPlayTrack = -1;
	private boolean pendingAutoPlay;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	private SeekBar seekBar;
	/**
	 * needRefreshAction decides whether the refresh menu entry is kept; playlistExpandable chooses
	 * between loading through the playlist manager and building from resources. Both survive
	 * recreation through the saved state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	private AudioService audioService;

	/**
	 * Drives the blinking time label while playback is paused. It is started on the Paused state
	 * and stopped on Preparing, Playing, Stopped and in onStop, where the label is also forced
	 * visible so it is not left hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (Radio52994.this.timeCurrentView != null) {
				int visibility = Radio52994.this.blinkVisible ? View.VISIBLE
						: View.INVISIBLE;
				Radio52994.this.timeCurrentView
						.setVisibility(visibility);
				Radio52994.this.blinkVisible = !Radio52994.this.blinkVisible;
			}
		}
	});


	/**
	 * Content of the track-info dialog (id 2). It is filled by showTrackInfo or the track-info
	 * listener, read by onPrepareDialog, and saved and restored so the dialog can be rebuilt after
	 * recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	int trackInfoScrollY;
	String trackInfoYear;
	String trackInfoShoutcast;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private View trackInfoView;
	/**
	 * pendingItem is the item whose info dialog is being prepared, and pendingTask is the running
	 * fetch for it; dialog 3's cancel listener and onDestroy cancel that task.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Remembers a stream uri whose status lookup failed with NO_PAGE or NOT_STATS, so isNewHtml
	 * skips it next time. Declared volatile; it is written in RemoteInfoTask2's error callback and
	 * read in isNewHtml.
	 */
	volatile String lastBadHtml;

	private LocalBroadcastManager broadcastManager;

	private CacheSyncTask cacheSyncTask;

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	
	/**
	 * On connect, the service's playlist is reconciled with this one. If the service holds none or
	 * an empty one, it takes ours; if it holds the same list, ours is replaced by the service's
	 * instance so both share one current index and state; a different list is left alone. A
	 * pending auto-play then starts.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Radio52994.this.serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries the service through its reference field; get() may return null,
			// which every later step checks.
			ServiceBinder binder = (ServiceBinder) service;
			Radio52994.this.audioService = (AudioService) binder.reference.get();
			Radio52994.this.serviceBound = true;

			Radio52994.this.updatePlaybackUi();

			// Restarts the blink for a service that was already paused when the activity
			// reconnected.
			if ((Radio52994.this.audioService != null) && Radio52994.this.isPlayingThisPlaylist()) {
				if ((Radio52994.this.audioService.getState() == AudioService.PlaybackState.Paused)
						&& (Radio52994.this.blinkTimer != null)) {
					Radio52994.this.blinkTimer.start();
				}
			}

			if ((Radio52994.this.playlist != null) && (Radio52994.this.audioService != null)) {
				Playlist mediaPlaylist = Radio52994.this.audioService
						.getPlaylist();
				if ((mediaPlaylist == null) || (mediaPlaylist.size() == 0)) {
					Radio52994.this.audioService
							.setPlaylist(Radio52994.this.playlist);
					Radio52994.this.audioService.playerType = 3;
					Radio52994.this.audioService.setAutoPlay(false);
				} else if (Radio52994.this.playlist.isSameAs(mediaPlaylist)) {
					// The service's instance is adopted and handed to the adapter, so rows show
					// the index the service is actually playing.
					Radio52994.this.playlist = mediaPlaylist;
					Radio52994.this.audioService.playerType = 3;
					Radio52994.this.audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) Radio52994.this.playlistView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(mediaPlaylist);
					}
				}
				// An explicit track index wins over the generic pending auto-play, which plays
				// index 0. Both are cleared here so updateAdapter does not start playback a second
				// time.
				if (Radio52994.this.autoPlayTrack >= 0) {
					Radio52994.this.playTrack(Radio52994.this.autoPlayTrack);
					Radio52994.this.autoPlayTrack = -1;
					Radio52994.this.pendingAutoPlay = false;
				} else if (Radio52994.this.pendingAutoPlay) {
					Radio52994.this.playTrack(0);
					Radio52994.this.pendingAutoPlay = false;
				}
			}
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Radio52994.this.cacheBound = false;
			// The binding depends on the cache service connection, so it is dropped when that
			// connection goes away.
			Radio52994.this.cacheBinding = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Once connected, the cache service is pointed at "audio_cache.dat" and asked to merge
			// in and delete "Radio52994_cache.dat".
			ServiceBinder binder = (ServiceBinder) service;
			Radio52994.this.audioCacheService = (AudioCacheService) binder.reference.get();
			Radio52994.this.cacheBound = true;
            Radio52994.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio52994.this.audioCacheService
                    .mergeAndDeleteCache("Radio52994_cache.dat");
		}
	};

	/**
	 * Background pass that reconciles the cache service's entries for every playlist item with the
	 * files on disk and with what AudioService is doing. doInBackground returns a Boolean telling
	 * whether any entry changed, and onPostExecute then refreshes the list. owner has to be
	 * assigned before execute, because doInBackground reads everything through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio52994 owner;

		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist playlist = owner.playlist;
			boolean eventOccurred = false;
			// Nothing is checked without both a playlist and a cache service; the result is then
			// false.
			if ((playlist != null) && (owner.audioCacheService != null)) {
				boolean networkAvailable = NetworkState.isOnline();
				boolean wifiAvailable = NetworkState.isWifi();
				if (owner.audioService != null) {
					// synced means the service is playing this list. Only then is its current item
					// compared, and otherwise AudioItem.empty() stands in so no row counts as the
					// current one.
					boolean synced = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentTrack = synced ? owner.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = owner.playlist.size();
					int index;
					// isCancelled is checked on every step, so cancel(true) from onStop ends the
					// loop at the next item.
					for (index = 0; (index < count) && (!isCancelled()); ++index) {
						AudioItem audioItem;
						String key;
						boolean sameTrack;
						CacheItem cacheItem;
						CacheItem.CacheState state;
						audioItem = owner.playlist.getItem(index);
						if (audioItem != null) {
							key = audioItem.uri;
							sameTrack = audioItem.isSameAs(currentTrack);
							if (owner.audioCacheService.hasItem(key)) {
								cacheItem = owner.audioCacheService.getCacheItem(key);
								if (cacheItem.cached != false) {
									// A file counts as present only when the device is online, the
									// entry has a non-empty file name, and the resolved path
									// exists. A flagged entry that fails this has its cached flag
									// cleared.
									boolean fileExists = networkAvailable && (owner.audioCacheService != null) && (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0) && (new File(
											owner.audioCacheService
													.getFilePath(cacheItem.fileName))
													.exists());
									if (!fileExists) {
										owner.audioCacheService.setItemFlag(key, false);
										eventOccurred = true;
									}
								} 
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry without the cached flag is settled either
									// way. It is flagged when its file is present and reset to
									// NONE otherwise, and both outcomes count as a change.
									boolean fileExists = networkAvailable && (owner.audioCacheService != null) && (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0) && (new File(
											owner.audioCacheService
													.getFilePath(cacheItem.fileName))
													.exists());
									if (fileExists) {
										owner.audioCacheService.setItemFlag(key, true);
									} else {
										owner.audioCacheService.setItemStatus(key,
												CacheItem.CacheState.NONE);
									}
									eventOccurred = true;
								}

								// The state read here was captured before the updates above. A
								// QUEUED entry on Wi-Fi starts a download if it is downloadable
								// and not a live stream. A PLAYING or STREAMING entry that is not
								// the service's current item of this list is reset to STOPPED.
								state = cacheItem.state;
								if (wifiAvailable && (state == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										owner.audioCacheService.download(audioItem.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
										&& (!synced || !sameTrack)) {
									owner.audioCacheService.setItemStatus(key,
											CacheItem.CacheState.STOPPED);
									eventOccurred = true;
								}
							}

							// The service's current track then gets its live state. For example,
							// with index 1 streaming, item 1 becomes STREAMING and any other item
							// still marked PLAYING was set to STOPPED above.
							if (synced && sameTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(key,
												CacheItem.CacheState.STREAMING);
										eventOccurred = true;
									} else {
										owner.audioCacheService.setItemStatus(key,
												CacheItem.CacheState.PLAYING);
										eventOccurred = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(key,
											CacheItem.CacheState.PAUSED);
									eventOccurred = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run, and no playback
					// state is touched.
					int count = owner.playlist.size();
					int index;
					for (index = 0; (index < count) && (!isCancelled()); ++index) {
						AudioItem audioItem;
						String key;
						boolean fileExists;
						CacheItem cacheItem;
						audioItem = owner.playlist.getItem(index);
						if (audioItem != null) {
							key = audioItem.uri;
							if (owner.audioCacheService.hasItem(key)) {
								cacheItem = owner.audioCacheService.getCacheItem(key);
								if (cacheItem.cached != false) {
									fileExists = networkAvailable && (owner.audioCacheService != null) && (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0) && (new File(
											owner.audioCacheService
													.getFilePath(cacheItem.fileName))
													.exists());
									if (!fileExists) {
										owner.audioCacheService.setItemFlag(key, false);
										eventOccurred = true;
									}
								} 
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									fileExists = networkAvailable && (owner.audioCacheService != null) && (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0) && (new File(
											owner.audioCacheService
													.getFilePath(cacheItem.fileName))
													.exists());
									if (fileExists) {
										owner.audioCacheService.setItemFlag(key, true);
									} else {
										owner.audioCacheService.setItemStatus(key,
												CacheItem.CacheState.NONE);
									}
									eventOccurred = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.audioCacheService;
			}

			// The Boolean is unboxed in onPostExecute, so this method has to return a non-null
			// value.
			return new Boolean(eventOccurred);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The adapter is refreshed only when the pass ran to completion and changed something,
		 * which avoids redrawing after a cancelled or empty pass.
		 */
		@Override
		protected final void onPostExecute(Object object) {
			Boolean changed = (Boolean) object;

			if (!isCancelled() && changed.booleanValue()
					&& (owner.playlistView != null)) {
				RecyclerView.Adapter adapter = owner.playlistView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Follows broadcasts from the audio service, but only while the service holds this activity's
	 * playlist; otherwise the intent is ignored and the UI is left as it is.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Radio52994.this.isPlayingThisPlaylist())
				return;
			if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
				intent.getIntExtra(
						"velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws if the state extra is missing or is not a PlaybackState
				// name, so the sender must always include a valid name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState
						.valueOf(state);

				switch (playbackState) {
				case Preparing: {
					if (Radio52994.this.audioService != null) {
						Radio52994.this
								.setTrackTitle(Radio52994.this.audioService
										.getNowPlayingText());
					}

					// Preparing counts as playing for the buttons, so pause is offered while a
					// track buffers. The seek bar and clock restart from zero.
					Radio52994.this.updatePlayPauseButtons(true);

					if ((Radio52994.this.blinkTimer != null)
							&& (Radio52994.this.timeCurrentView != null)) {
						Radio52994.this.blinkTimer.stop();
						Radio52994.this.timeCurrentView
								.setVisibility(View.VISIBLE);
					}

					if (Radio52994.this.seekBar != null) {
						Radio52994.this.seekBar.setProgress(0);
					}
					Radio52994.this.setCurrentTime("0:00");

					break;
				}
				case Playing: {
					Radio52994.this.updatePlaybackUi();

					Radio52994.this.updatePlayPauseButtons(true);

					if ((Radio52994.this.blinkTimer != null)
							&& (Radio52994.this.timeCurrentView != null)) {
						Radio52994.this.blinkTimer.stop();
						Radio52994.this.timeCurrentView
								.setVisibility(View.VISIBLE);
					}

					break;
				}
				case Stopped: {
					// The seek bar is looked up again here because onStop clears the cached
					// reference.
					if (Radio52994.this.seekBar == null) {
						Radio52994.this.seekBar = (SeekBar) Radio52994.this
								.findViewById(R.id.seekbar);
					}
					if (Radio52994.this.seekBar != null) {
						Radio52994.this.seekBar.setProgress(0);
					}
					Radio52994.this.setCurrentTime("0:00");

					Radio52994.this.updatePlayPauseButtons(false);

					if ((Radio52994.this.blinkTimer != null)
							&& (Radio52994.this.timeCurrentView != null)) {
						Radio52994.this.blinkTimer.stop();
						Radio52994.this.timeCurrentView
								.setVisibility(View.VISIBLE);
					}

					// The title is blanked on stop unless it already shows the no_track text,
					// which is kept.
					if ((Radio52994.this.statusText != null)
							&& (!Radio52994.this.statusText
									.equals(Radio52994.this
											.getString(R.string.no_track)))) {
						Radio52994.this.setTrackTitle("");
					}

					break;
				}
				case Paused: {
					Radio52994.this.updatePlayPauseButtons(false);
					if (Radio52994.this.blinkTimer != null) {
						Radio52994.this.blinkTimer.start();
					}
					break;
				}
				default:
					break;
				}

				// Every state change ends with a full list refresh, so row icons follow the new
				// state. This assumes playlistView was set in onCreate.
				RecyclerView.Adapter adapter = Radio52994.this.playlistView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0, so a broadcast without it resets the clock to
				// TimeFormatter.format(0).
				if (Radio52994.this.seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
					Radio52994.this.seekBar.setProgress(seekPosition);
					Radio52994.this.setCurrentTime(TimeFormatter
							.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra(
							"velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
					Radio52994.this.setCurrentTime(TimeFormatter
							.format(seekPosition));
				}
			} else if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent
						.getStringExtra("velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track string. Non-empty text is suppressed
				// to "" while the service is stopped and a real title was showing.
				if ((text == null) || (text.length() == 0)) {
					text = Radio52994.this
							.getString(R.string.no_track);
				} else {
					if ((Radio52994.this.audioService != null)
							&& (Radio52994.this.audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (Radio52994.this.statusText != null)
							&& !Radio52994.this.statusText
								.equals(Radio52994.this.getString(R.string.no_track))) {
						text = "";
					}
				}
				Radio52994.this.setTrackTitle(text);
			} else if ("velvomex.dubstep.music.ru.broadcast.ERROR".equals(action)) {
				// An error message replaces the title text; a null message changes nothing.
				String message = intent
						.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");
				if (message != null) {
					Radio52994.this.setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's results. Loaded or expanded playlists are taken from
	 * Radio52994_PlaylistManager.getCurrentPlaylist, given repeat OFF and the persisted shuffle
	 * mode, merged with the service's state, and shown. A failed load falls back to expanding from
	 * resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("velvomex.dubstep.music.ru.Radio52994.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean samePlaylist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				// samePlaylist is computed before this.playlist is replaced, so it compares the
				// service's list with the list this activity showed until now. It is also true
				// when the service has no playlist yet.
				samePlaylist = (Radio52994.this.audioService != null)
						&& ((Radio52994.this.audioService.getPlaylist() == null) || Radio52994.this.audioService.getPlaylist()
								.isSameAs(Radio52994.this.playlist));
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = Radio52994.this.getPlaybackMode();

				// A null result from the manager leaves the current list untouched.
				Playlist loadedPlaylist = Radio52994_PlaylistManager
						.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					Radio52994.this.playlist = loadedPlaylist;
					Radio52994.this.playlist.repeatMode = repeatMode;
					Radio52994.this.playlist.shuffleMode = shuffleMode;
					Radio52994.this.mergeWithServicePlaylist(
							Radio52994.this.playlist);
					Radio52994.this.updateAdapter();

					// A freshly loaded list is written back at once through savePlaylist.
					Radio52994.this.savePlaylist();

					// Only a service that was already on this list, or on none, is switched to the
					// new instance; a service playing another list keeps it.
					if (samePlaylist) {
						Radio52994.this.audioService
								.setPlaylist(Radio52994.this.playlist);
						Radio52994.this.audioService.playerType = 3;
					}

					Radio52994.this.updatePlaybackUi();

					if ((Radio52994.this.audioService != null)
							&& Radio52994.this.isPlayingThisPlaylist()
							&& (AudioService.PlaybackState.Paused == Radio52994.this.audioService
									.getState())
							&& (Radio52994.this.blinkTimer != null)) {
						Radio52994.this.blinkTimer.start();
					}
				}
			} else if ("velvomex.dubstep.music.ru.Radio52994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A list that could not be loaded from its file is rebuilt from the resource
				// arrays.
				Radio52994.this.expandPlaylist();
			} else if ("velvomex.dubstep.music.ru.Radio52994.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean samePlaylist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				// Same hand-over as for a loaded list. No save is requested here, because
				// expandPlaylist already asks the manager to save after expanding.
				samePlaylist = (Radio52994.this.audioService != null)
						&& ((Radio52994.this.audioService.getPlaylist() == null) || Radio52994.this.audioService.getPlaylist()
								.isSameAs(Radio52994.this.playlist));

				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = Radio52994.this.getPlaybackMode();

				Playlist loadedPlaylist = Radio52994_PlaylistManager
						.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					Radio52994.this.playlist = loadedPlaylist;
					Radio52994.this.playlist.repeatMode = repeatMode;
					Radio52994.this.playlist.shuffleMode = shuffleMode;
					Radio52994.this.mergeWithServicePlaylist(
							Radio52994.this.playlist);
					Radio52994.this.updateAdapter();

					if (samePlaylist) {
						Radio52994.this.audioService
								.setPlaylist(Radio52994.this.playlist);
						Radio52994.this.audioService.playerType = 3;
					}
				}

				// The spinner stops whether or not a playlist arrived.
				Radio52994.this.stopRefreshAnimation();
			} else if ("velvomex.dubstep.music.ru.Radio52994.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status string goes through PlaylistStatus.valueOf, which throws on an
				// unknown name. Of the errors, only ERROR_EXPANDING has an effect, which is to
				// stop the spinner.
				String status = intent
						.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING: {
						Radio52994.this.stopRefreshAnimation();
						break;
					}
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"velvomex.dubstep.music.ru.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Self-rescheduling clock update. Each run shows the service's position, or "0:00" for -1, and
	 * queues itself again one second later only while the service is playing, so the chain ends on
	 * its own once playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (Radio52994.this.audioService != null) {
				if (Radio52994.this.seekBar != null) {
					// The seek bar is set to the raw position, the same value used for the clock
					// text.
					int pos = Radio52994.this.audioService.getPosition();
					if (pos != -1) {
						Radio52994.this.seekBar.setProgress(pos);
						Radio52994.this.setCurrentTime(TimeFormatter.format(pos));
					} else {
						Radio52994.this.seekBar.setProgress(pos);
						Radio52994.this.setCurrentTime("0:00");
					}

					if (Radio52994.this.audioService.isPlaying()) {
						Radio52994.this.seekBar.postDelayed(
								Radio52994.this.progressUpdater, 1000L);
					}
				} else {
					int pos = Radio52994.this.audioService.getPosition();
					if (pos != -1) {
						Radio52994.this.setCurrentTime(TimeFormatter.format(pos));
					} else {
						Radio52994.this.setCurrentTime("0:00");
					}

					if (Radio52994.this.audioService.isPlaying()) {
						// Without a seek bar the runnable is queued on the time label instead.
						Radio52994.this.timeCurrentView.postDelayed(
								Radio52994.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. For example, title "Song" with album "A" and year "1999"
	 * gives "Song (A, 1999)"; with only artist "B" it gives "Song (B)". A shareable URL is
	 * appended after a space. With no title the URL alone is used, and with neither the text is
	 * empty. A non-empty result is wrapped in the listening_to format string; an empty one is
	 * returned as "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				
				if (hasAlbum || hasArtist || hasYear) {
					String s = title + " (";
					if (hasAlbum) {
						s += album;
						if (hasArtist) {
							s += ", " + artist;
						}
						if (hasYear) {
							s += ", " + year;
						}
					} 
					else if (hasArtist) {
						s += artist;
						if (hasYear) {
							s += ", " + year;
						}
					} 
					else if (hasYear) {
						s += year;
					}
					s += ")";
					title = s;
				}

				if (item.type.isLiveStream()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				
				text = title;
			} 
			else {
				String itemText = item.uri;
				if ((itemText != null) && (itemText.length() > 0)) {
					text = item.uri;
				}
			}
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Sets a ringtone, first making sure WRITE_EXTERNAL_STORAGE is granted. The ringtone type
	 * doubles as the permission request code, so onRequestPermissionsResult can tell which
	 * RingtoneManager type to apply to pendingPermissionTrack.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionTrack = trackIndex;

		// When permission is missing, a rationale dialog is shown first where the platform asks
		// for one, and a request is made directly otherwise.
		int checkSelfPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
			boolean explain = ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (explain) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								String requestPermissions[] = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
								// The dialog callback runs later, so it reads the request code
								// from the field recorded above.
								ActivityCompat.requestPermissions(Radio52994.this,
										requestPermissions, pendingPermissionRequest);
								break;
							}
							default: {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
			} 
			else {
				String requestPermissions[] = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this, requestPermissions,
						ringtoneType);
			}
		} else {
			// With permission already held, type 1, 2 or 3 maps straight to TYPE_RINGTONE,
			// TYPE_NOTIFICATION or TYPE_ALARM, and the pending pair is cleared at once.
			switch (ringtoneType) {
			case 1: {
				setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file. The answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maximumAgeMillisecs) {
		Intent intent = new Intent(
				"velvomex.dubstep.music.ru.Radio52994.PlaylistManager.action.LOAD",
				null, this,
				Radio52994_PlaylistManager.class);

		// The file name matches the one used by savePlaylist and expandPlaylist, so all three
		// operate on the same stored list.
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME",
				"Radio52994_playlist.json");
		intent.putExtra(
				"velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maximumAgeMillisecs);

		this.startService(intent);
	}

	/**
	 * Fills the track-info fields for a stream and opens dialog 2, replacing the progress dialog.
	 * All dialog work is posted to the handler, so callers from task callbacks do not touch
	 * dialogs directly.
	 */
	void showTrackInfo(final AudioItem item,
			final ListenerStats shoutCastStats) {
		this.pendingTask = null;
		this.pendingItem = null;
		// With no handler nothing is shown; the pending fields are already cleared above.
		final Handler innerHandler = this.handler;
		if (innerHandler != null) {
			innerHandler.post(new Runnable() {
				@Override
				public final void run() {
					Radio52994.this
							.removeDialog(3);

					String shoutCastInfo;

					// Stats count as present only when non-null and not the very instance that
					// ListenerStats.empty() returns.
					if ((shoutCastStats != null)
							&& (shoutCastStats != ListenerStats.empty())) {
						String lineBreak = System.getProperty("line.separator");

						String title;
						// A current song title is added below the item title after a blank line.
						// For example, "Radio X" and song "Track Y" give "Radio X", two line
						// separators, then "Track Y".
						if (shoutCastStats.getSongTitle().length() > 0) {
							title = item.title
									+ lineBreak + lineBreak
									+ shoutCastStats.getSongTitle();
						} else {
							title = item.title;
						}

						Radio52994.this.trackInfoTitle = title;

						// A stats block of five lines: online or offline by whether status is
						// non-zero, then current and unique listeners, peak, maximum and bitrate,
						// each from its string resource.
						shoutCastInfo = Radio52994.this.getString(shoutCastStats.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineBreak
								+ Radio52994.this.getString(
										R.string.metadata_current_listeners,
										shoutCastStats.currentListeners,
										shoutCastStats.uniqueListeners)
								+ lineBreak
								+ Radio52994.this.getString(
										R.string.metadata_peak_listeners,
										shoutCastStats.peakListeners)
								+ lineBreak
								+ Radio52994.this.getString(
										R.string.metadata_max_listeners,
										shoutCastStats.maxListeners)
								+ lineBreak
								+ Radio52994.this.getString(
										R.string.metadata_bitrate,
										shoutCastStats.bitrate);
					} else {
						Radio52994.this.trackInfoTitle = item.title;
						shoutCastInfo = "";
					}

					Radio52994.this.trackInfoShoutcast = shoutCastInfo;

					Radio52994.this.trackInfoArtist = "";
					Radio52994.this.trackInfoAlbum = "";
					Radio52994.this.trackInfoYear = "";
					// Streams carry no artist, album or year here, so only the description is
					// kept, and the scroll position resets to the top.
					Radio52994.this.trackInfoDescription = item.description;
					Radio52994.this.trackInfoScrollY = 0;

					Radio52994.this.showingTrackInfo = true;

					Radio52994.this.showDialog(2);

					Radio52994.this
							.isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shuffle mode is written to this activity's list and to the service's list, which may be the
	 * same object, and persisted under "PLAYLIST_MODE" where getPlaybackMode reads it back. The
	 * toast appears only for a non-empty text, so menu callers pass null to stay silent.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		// The service's copy is updated as well, so a running playback picks up the change without
		// rebinding.
		Playlist mediaPlaylist = audioService != null ? audioService.getPlaylist()
				: null;
		if (mediaPlaylist != null) {
			mediaPlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so the next getPlaybackMode sees the new value.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Repeat mode goes to the service through setRepeatMode and to the local list, and is
	 * persisted under "REPEAT_MODE". As with shuffle, a null or empty toast text suppresses the
	 * toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument. The
	 * cancel listener covers back or outside-touch dismissal, which fires no button click.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
				this);
		final android.support.v7.app.AlertDialog dialog = builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create();

		dialog.show();
	}

	/**
	 * Pause is shown only when playback is active and the service holds this playlist; in every
	 * other case play is shown. The buttons are looked up lazily, and a missing one is skipped.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True for a non-null uri that differs from the last one whose stats lookup failed. For
	 * example, after a failure for "u", isNewHtml("u") is false and isNewHtml("v") is true.
	 */
	private boolean isNewHtml(String html) {
		return (html != null)
				&& (!html.equals(this.lastBadHtml));
	}

	/**
	 * Keeps the service's current track selected when the service is still
	 * playing the same list as the freshly loaded one.
	 */
	private void mergeWithServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new list nothing happens, and the service keeps its current
		// playlist.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service already holds this activity's own instance, index matching is
				// skipped and only state and ownership are refreshed.
				if (servicePlaylist != this.playlist) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service list's index is trusted only if the item at it is the service's
					// current item. Otherwise the current item is searched in the new list, first
					// by item, then by uri. For example, if the current item now sits at position
					// 2, index becomes 2.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid in the new list, such as -1, leaves the new
					// list's own current index as it is.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, so rows show playing or
				// paused correctly.
				newPlaylist.playerState = audioService.getState();
			}
			// The new list is handed to the service also when the service had none.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Opens the system screen for granting write-settings access. Its result returns to
	 * onActivityResult under request code 50, which retries the ringtone only when access was
	 * granted.
	 */
	private void requestWriteSettingsWithDialog(final int ringtoneType, final int trackIndex) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionTrack = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this app directly.
						intent.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
						startActivityForResult(intent,
								50);
						break;
					}
					default: {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			// The toast is created with empty text once and then only retargeted.
			if (toast == null) {
				toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Applies one text colour to the play, pause and stop icons and to the title and time labels.
	 * -1 means no colour was supplied, and the colour is then read from the theme named by the
	 * toolbar_theme attribute. If that attribute resolves to 0, the previous textColor is kept.
	 */
	private void applyToolbarColors(int defaultTextColor) {
		if (defaultTextColor == -1) {
			int themeId = ThemeAttrs.resolveAttribute(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				Context popupContext = ThemeAttrs.resolveTheme(
						this, themeId);
				this.textColor = ThemeAttrs.getTextColor(popupContext);
			}
		} else {
			this.textColor = defaultTextColor;
		}

		// tintColor starts as the text colour and is replaced by the theme's tint when a toolbar
		// theme exists.
		this.tintColor = this.textColor;

		int themeId = ThemeAttrs.resolveAttribute(this,
				R.attr.toolbar_theme);
		if (themeId != 0) {
			Context popupContext = ThemeAttrs.resolveTheme(
					this, themeId);
			this.tintColor = ThemeAttrs.getTintColor(popupContext,
					this.textColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.textColor,
					PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.textColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.textColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Repeat entries are consumed only when a playlist exists. Shuffle entries apply their mode
	 * but leave consumed false, so the item is also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		boolean consumed = false;

		switch (itemId) {
		case R.id.repeat_mode_off: {
			if (this.playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (this.playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (this.playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		}
		case R.id.shuffle_mode_on: {
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		// Stopping goes through a service intent built from the service's stop action and class.
		case R.id.stop: {
			if (this.audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}

			consumed = true;
			break;
		}
		// Preferences are saved before the playlist is rebuilt from resources, so the current
		// scroll position is kept.
		case R.id.refresh: {
			this.savePreferences();
			this.expandPlaylist();
			consumed = true;

			getEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case R.id.share: {
			String shareText = "";

			// While the service has a track, the share text uses its now-playing text unless that
			// is the no_track string, and a live stream's uri is appended. For example, "Song"
			// from stream "u" gives the listening_to text for "Song", a space, then "u".
			if ((audioService != null)
					&& audioService.hasTrack()) {
				String track = audioService.getNowPlayingText();
				if ((track != null)
						&& (track.length() > 0)
						&& (!track.equals(getString(R.string.no_track)))) {
					shareText = getString(R.string.listening_to,
							track);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.type.isLiveStream()) {
					if ((shareText.length() > 0)) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else if ((playlist != null)
					&& (playlist.getCurrentIndex() != -1)) {
				// Without a service track, the playlist's current item is formatted instead.
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}
			// The last fallback names the accent colour, so the share text is never empty.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						ColorNames.getName(this, accentColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);

			startActivity(intent);

			consumed = true;
			break;
		}
		// This entry only shows the no_current_track message.
		case R.id.goto_current_track: {
			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		}
		}

		// Items not consumed here go to the superclass, and its answer is returned.
		if (consumed) {
			return true;
		} else {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Builds the screen, restores saved state and gets a playlist. Service binding and receivers
	 * are deferred to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers the receivers.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio52994_activity_title
		);

		// The control row is inflated from the stub before the buttons are looked up, since play,
		// pause and stop live in radio_controls.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps whatever id the inflated layout declares instead of overriding it.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; the next line uses the view without a null check.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Only the -1 default is replaced, so a colour set before onCreate stays.
		if (accentColor == -1) {
			accentColor = ColorNames.defaultColor(this);
		}

		boolean gettingTrackInfo = false;

		// Restores the fields written by onSaveInstanceState, under the same keys.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");

			// The key "LastBad7Html" must stay identical to the one written in
			// onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);

			// The restored title is shown at once, before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		// The auto-play extra is read only on a fresh start; after recreation the saved state
		// applies, so the same track is not played twice.
		if ((intent != null) && (savedInstanceState == null)) {
			autoPlayTrack = intent.getIntExtra(
					"AutoPlayTrack", -1);
			intent.getBooleanExtra(
					"fromNotification", false);
		}
		// pendingAutoPlay always starts false here.
		pendingAutoPlay = false;

		// When the manager is idle, an expandable list is loaded from its file; otherwise the list
		// is built in place from resources and shown immediately.
		if (!Radio52994_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio52994_track_types,
					R.array.Radio52994_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age passed to the loader is 0 while track info is open or being
				// fetched, and 24*60*60*1000 = 86,400,000 ms (one day) otherwise.
				long maximumAgeMillisecs = (showingTrackInfo || gettingTrackInfo) ? 0
						: (24 * 60 * 60 * 1000);

				loadPlaylist(maximumAgeMillisecs);
			} else {
				// A non-expandable list is built straight from the track files, titles,
				// descriptions and types arrays, with repeat OFF and the persisted shuffle mode.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.name = "Radio52994/radio_playlist_327778_271569_52994";
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
						R.array.Radio52994_track_files,
						R.array.Radio52994_track_titles,
						R.array.Radio52994_track_descriptions,
						R.array.Radio52994_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = this
						.getPlaybackMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClass = this.getClass()
						.getName();
				playlist = loaded.build();

				this.updateAdapter();
			}
		} else {
			// A load or expand is already running. Its result arrives by broadcast, so only the
			// flags are set, and the spinner is started when the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio52994_track_types,
						R.array.Radio52994_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio52994_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The contentAdLayout view is handed to AdManager.loadContentAd.
		LinearLayout ad = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ad);

		// The rotation is read once, at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog during a fetch.
	 * Both of dialog 2's dismiss paths clear showingTrackInfo, so it is not reopened after
	 * recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogType) {
		Dialog dialog;

		switch (dialogType) {
		// The inflated view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState
		// can reach its fields and scroll position.
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
					this);
			dialog = builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		}
		case 3: {
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog also cancels the running fetch and drops the
					// dialog, so the next showDialog(3) builds it fresh.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(dialogType);
			break;
		}

		return dialog;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the fetch for pendingItem each
	 * time it is shown, and the fetch's result later replaces it with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int dialogType, Dialog dialog) {
		super.onPrepareDialog(dialogType, dialog);

		// Each section (artist, album, year, stream stats, description) shows its heading, divider
		// and text only when its value is non-empty, and hides all three otherwise.
		if (dialogType == 2) {
			if (this.showingTrackInfo && (trackInfoView != null)) {
				// An empty title falls back to the track_has_no_title string.
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout and can reach the restored
						// offset.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio52994.this.trackInfoScrollY);
								}
							});
						}
						// The scroll restore is the last step, so the method ends here.
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (dialogType == 3) {
			// Without a pending item no fetch starts, and the progress dialog is removed from a
			// posted runnable at the end.
			final AudioItem requestedItem = this.pendingItem;
			if (requestedItem != null) {
				// Live streams query their status page with RemoteInfoTask2 unless this uri
				// already failed. In that case the dialog opens at once with empty stats.
				if (requestedItem.type.isLiveStream()) {
					if (isNewHtml(requestedItem.uri)) {
						this.pendingItem = requestedItem;
						// An error with code NO_PAGE or NOT_STATS records the uri; on success
						// showTrackInfo replaces the progress dialog.
						RemoteInfoTask2 shoutcastTask = new RemoteInfoTask2(new RemoteInfoTask2.DownloadListener() {
							@Override
							public void onError(String html, int code) {
								// A stream without a status page is remembered so it is not queried again
								// (the codes its helper TrackDownloadListener names).
								if (code == RemoteInfoTask2.NO_PAGE || code == RemoteInfoTask2.NOT_STATS) {
									lastBadHtml = html;
								}
							}

							@Override
							public void onStatsLoaded(ListenerStats stats) {
								showTrackInfo(requestedItem, stats);
							}
						});
						pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[] { requestedItem.uri });
						return;
					}
					showTrackInfo(requestedItem, ListenerStats.empty());
					return;
				}

				// Files and remote tracks share one listener. It clears the pending fields,
				// removes the progress dialog and opens dialog 2.
				this.pendingItem = requestedItem;
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// A null info gives null fields, and the title then falls back to the
						// playlist item's title.
						String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
						trackInfoTitle = (title != null) && (title.length() > 0) ? title : requestedItem.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = requestedItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};

				// Asset tracks are read from the APK assets, and any other track by its uri
				// through RemoteInfoTask.
				if (requestedItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					pendingTask = assetTask;
					try {
						String fileName = requestedItem.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// A non-empty playlist folder is prefixed. For example, folder "radio" and
						// file "a.mp3" open "radio/a.mp3"; with no folder, "a.mp3".
						String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(requestedItem, null);
								}
							});
						}
						return;
					}
				}

				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				pendingTask = remoteTask;
				remoteTask.execute(new String[] { requestedItem.uri });
				return;
			}

			// Removal is posted rather than done inline, because this runs while the dialog is
			// being prepared.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Share is forced into the toolbar as an icon or removed, depending on shareVisible. Refresh
	 * stays only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// A spinner requested before the menu existed is started now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			// Without a refresh entry, startRefreshAnimation finds no item and only records the
			// request in progressWhenReady.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass overload finishes the menu setup and its result is returned.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * After a delayed ad load, the content ad is loaded again into the same layout.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout ad = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ad);
	}

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A running info fetch is cancelled so its callbacks do not open dialogs on a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}

		pendingItem = null;

		// The service reference is dropped here; unbinding already happened in onStop.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Scroll position and the playlist's state and index are saved each time the activity leaves
	 * the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		this.savePreferences();

		this.retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * On return to an expandable list, the manager's stored status decides the refresh. EXPANDED
	 * expands again, and SAVED reloads with a one-day maximum age (1*24*60*60*1000 = 86,400,000
	 * ms). Any other status triggers nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio52994_PlaylistManager
					.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maximumAgeMillisecs = 1 * 24 * 60 * 60 * 1000;
				loadPlaylist(maximumAgeMillisecs);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the state that onCreate reads back, under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A fetch in progress is saved, so onCreate can restore pendingItem and the loader can get
		// a maximum age of 0.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored offset is not written.
		if (this.showingTrackInfo
				&& (this.trackInfoView != null)) {
			final View scrollView = this.trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",
						this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				this.trackInfoDescription);

		// The spinner request and the refresh-entry flags are kept, so the rebuilt menu can
		// reproduce them.
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);

		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				this.playlistExpandable);

		outState.putString("StatusText",
				statusText);
	}

	/**
	 * A windowColor of -1 leaves the control background unchanged. popupColor goes to
	 * applyToolbarColors, where -1 means resolving from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int windowColor, int popupColor) {
		if (windowColor != -1) {
			this.backgroundColor = windowColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(this.backgroundColor);
			}
		}
		applyToolbarColors(popupColor);
	}

	/**
	 * Supplies the audio_main layout; onCreate finds the recycler, controls and ad container in
	 * it.
	 */
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Play, pause and stop send service intents and need a bound service. Prev and next go through
	 * the service only while it holds this playlist, and otherwise move the local index and
	 * redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play first hands this playlist to the service, then starts its current index, or 0
			// without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra(
							"velvomex.dubstep.music.ru.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE",
							3);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds another list, the local index moves instead, and the rows
				// redraw to show the new selection.
				if (this.isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = playlistView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle starts from the persisted mode, so it follows the last choice even
				// before a playlist exists.
				Playlist.ShuffleMode shuffleMode = this
						.getPlaybackMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					applyShuffleMode(
					shuffleMode,
					getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					applyShuffleMode(
					shuffleMode,
					getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
				// counts as OFF. For example, a second tap after OFF gives ALL_TRACKS.
				Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode
						: Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF: {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					applyRepeatMode(repeatMode,
							getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					applyRepeatMode(repeatMode,
							getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					repeatMode = Playlist.RepeatMode.OFF;
					applyRepeatMode(repeatMode,
							getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
				}
			}
		}
	}

	@Override
	public final void onTrackClicked(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		this.playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the row position as its item id and the action as its group id;
	 * onContextItemSelected decodes both. Group 6 is track info, 1 to 3 are the ringtone types,
	 * and 4 is share.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, since a ringtone cannot be set on a
			// device without telephony.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50: {
			// Code 50 returns from the write-settings screen. If access was granted, the stored
			// ringtone request goes on to the storage-permission step; otherwise it is dropped.
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1)
						&& (pendingPermissionTrack != -1)) {
					setRingtoneWithPermission(pendingPermissionRequest,
							pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
			break;
		}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// The request codes 1 to 3 are the ringtone types passed to requestPermissions.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setMediaAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setMediaAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setMediaAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		}

		// The pending pair is cleared after any result, including codes passed to the superclass.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean trackEvent = false;
		Intent intent = null;

		// The item id is the playlist position set in populateContextMenu, and -1 goes to the
		// superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		// Groups 1 to 3 set sounds, 4 shares, 11 downloads and then plays, 12 only downloads, 13
		// cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 stops and resets progress,
		// 19 deletes the cached file, and 6 opens track info.
		int groupId = item.getGroupId();

		switch (groupId) {
		// Without write-settings access the user is asked first; onActivityResult then continues
		// the same request.
		case 1: {
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, position);
				} else {
					requestWriteSettingsWithDialog(1, position);
				}
			}
			break;
		}
		case 2: {
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, position);
				} else {
					requestWriteSettingsWithDialog(2, position);
				}
			}
			break;
		}
		case 3: {
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, position);
				} else {
					requestWriteSettingsWithDialog(3, position);
				}
			}
			break;
		}
		case 4: {
			if (shareAllowed) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String shareText = buildNowPlayingText(audioItem);

						// An empty share text falls back to the accent colour's name, as the
						// toolbar share does.
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									ColorNames.getName(this, accentColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		}
		// Prepares a PLAY intent that the cache service can fire after downloading. It carries the
		// track index, playlist id, manager prefix and title, plus a pending intent that reloads
		// the saved playlist file.
		case 11: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if ((audioItem != null) && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					// A fresh request code from RequestCodes.next keeps each PendingIntent
					// distinct, because PendingIntents with equal intents and the same code would
					// otherwise be reused.
					int uniqueIntentId = RequestCodes
							.next();
					Playlist playlistCopy = playlist;
					String itemTitle = audioItem.title;

					intent = new Intent(
							"velvomex.dubstep.music.ru.audio.action.PLAY", null, this,
							AudioService.class);
					intent.putExtra(
							"velvomex.dubstep.music.ru.extra.TRACK_INDEX",
							position);
					intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE",
							3);
					if (playlistCopy != null) {
						intent.putExtra(
								"velvomex.dubstep.music.ru.extra.PLAYLIST_ID",
								playlistCopy.id);
					}
					intent.putExtra(
							"velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX",
							Radio52994_PlaylistManager.getPrefix());

					if ((itemTitle != null) && !itemTitle.isEmpty()) {
						intent.putExtra(
								"velvomex.dubstep.music.ru.extra.TITLE",
								itemTitle);
					}

					Intent loadIntent = Radio52994_PlaylistManager
							.buildLoadIntent(
									this, "Radio52994_playlist.json");

					// The reload intent gets its own request code for the same reason.
					intent.putExtra(
							"velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent
							.getService(this, RequestCodes.next(),
									loadIntent,
									0));

					PendingIntent pendingIntent = PendingIntent
							.getService(this, uniqueIntentId, intent,
									0);
					if (pendingIntent != null) {
						// A bound cache service is called directly. Otherwise a DOWNLOAD intent
						// starts AudioCacheService with AUTOPLAY true and the play intent
						// attached.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(
									audioItem.uri, false,
									true, pendingIntent);
						} else {
							intent = new Intent(
									"velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"velvomex.dubstep.music.ru.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"velvomex.dubstep.music.ru.extra.AUTOPLAY",
									true);
							intent.putExtra(
									"velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(intent);
						}
						trackEvent = true;
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		// Live streams and items that are not downloadable are skipped; AUTOPLAY false means the
		// file is only cached.
		case 12: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if ((audioItem != null) && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri);
					} else {
						intent = new Intent(
								"velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"velvomex.dubstep.music.ru.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra(
								"velvomex.dubstep.music.ru.extra.AUTOPLAY",
								false);
						startService(intent);
					}
				}
			}
			break;
		}
		// Cancelling needs a bound cache service; without one the request is dropped.
		case 13: {
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}

			break;
		}
		// Pause and stop apply only when the service holds this list and the position is its
		// current item, so a menu on another row does nothing.
		case 16: {
			if ((audioService != null) && (playlist != null)) {
				if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
					audioService
							.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		}
		case 17: {
			if ((audioService != null) && (playlist != null)) {
				if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
					audioService
							.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		}
		case 14:
		case 15: {
			playTrack(position);
			trackEvent = true;
			break;
		}
		// When this row is playing, playback stops and its download progress resets to 0;
		// otherwise only the progress resets, which needs a bound cache service. The list redraws
		// only when something changed.
		case 18: {
			boolean refresh = false;
			if ((audioService != null) && (playlist != null)) {
				if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
					audioService
							.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setDownloadProgress(playlist.getItem(position).uri, 0);
					}
					refresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setDownloadProgress(playlist.getItem(position).uri, 0);
					refresh = true;
				}
			}

			if (refresh) {
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		// Deletion goes through the bound cache service, or through a DELETE intent to
		// AudioCacheService when none is bound.
		case 19: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						intent = new Intent(
								"velvomex.dubstep.music.ru.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"velvomex.dubstep.music.ru.extra.FROM_URI",
								audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		}
		case 6: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// pendingItem is set before showDialog(3) because onPrepareDialog reads it to
					// start the fetch.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}

		// Only actions that started or queued playback set trackEvent.
		if (trackEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	/**
	 * Each start refreshes the player type, binds the audio service, and registers the three
	 * receivers, then refreshes the playback UI. onStop undoes each of these, so starts and stops
	 * pair up.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// The START action and PLAYER_TYPE 3 go with the bind intent; BIND_AUTO_CREATE creates the
		// service if needed.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;

			Intent intent = new Intent(
					"velvomex.dubstep.music.ru.audio.action.START", null, this, AudioService.class);
			intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
			Radio52994.this.bindService(intent, audioConnection,
					BIND_AUTO_CREATE);
		}

		// Receivers are registered only when their field is null, and onStop nulls each one after
		// unregistering, so a receiver is never registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
			filter.addAction("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
			filter.addAction("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
			filter.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");
			filter.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// The filter covers the manager's load, not-loaded, saved, expanded and error broadcasts.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"velvomex.dubstep.music.ru.Radio52994.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("velvomex.dubstep.music.ru.Radio52994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("velvomex.dubstep.music.ru.Radio52994.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("velvomex.dubstep.music.ru.Radio52994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("velvomex.dubstep.music.ru.Radio52994.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager
						.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// The UI is refreshed once here; the full refresh follows when the service connects.
		this.updatePlaybackUi();
	}

	/**
	 * Tears down what onStart set up and stops the background pass and animations.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding, so two
		// writes do not compete.
		if (this.playlistExpandable && !Radio52994_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		// cancel(true) ends CacheSyncTask's loop at its next isCancelled check and suppresses its
		// list refresh.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The blink is stopped and the time label forced visible, so it is not left hidden.
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}

		// Unbinding also runs when only a bind was in flight, which drops a connection that has
		// not arrived yet.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager
					.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Cached views are cleared, so the next setTrackTitle or progress update looks them up
		// again, and updatePlaybackUi rewrites the title.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio52994_activity_title
		);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared parentChecker with "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	/**
	 * The private preferences file where shuffle and repeat modes are kept; it is separate from
	 * the per-activity preferences used for scroll and track state.
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences(
				"velvomex.dubstep.music.ru.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A persisted mode wins. Without one, the playlist's mode, then the service's, and finally
	 * SEQUENTIAL is used. valueOf throws if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, with NO_POSITION stored as 0, plus the playlist's player
	 * state and current index. For example, a list scrolled to row 7 stores listIndex 7, and
	 * updateAdapter scrolls back there.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int firstVisible = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service's playlist matches this one by isSameAs, whether or not audio is
	 * actually playing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = false;

		if ((audioService != null) && (playlist != null)) {
			isPlaying = playlist.isSameAs(audioService.getPlaylist());
		}

		return isPlaying;
	}

	/**
	 * Write-settings access is a runtime check only from Android M on; earlier versions report it
	 * as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	private boolean hasTelephony() {
		boolean hasTelephony = false;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			// If no TelephonyManager is available, the device is assumed to have telephony.
			hasTelephony = true;
		}

		return hasTelephony;
	}

	/**
	 * If the refresh item exists, its action view is expanded and nothing is left pending. If it
	 * does not exist yet, progressWhenReady records the request.
	 */
	private void startRefreshAnimation() {
		boolean animating = true;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			animating = false;
		}

		this.progressWhenReady = animating;
	}

	/**
	 * The pending flag is cleared as well, so a later menu build does not restart a finished
	 * spinner.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.progressWhenReady = false;
	}

	/**
	 * Brings title, clock, buttons and the one-second updater in line with the service, but only
	 * while the service holds this playlist.
	 */
	private void updatePlaybackUi() {
		if ((this.audioService != null) && isPlayingThisPlaylist()) {
			if (this.audioService.hasTrack()) {
				// The title is rewritten only after the cached view was cleared (by onStop or
				// playTrack), so a newer broadcast title is not overwritten.
				if (this.trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();

				if (position != -1) {
					setCurrentTime(TimeFormatter.format(position));
				} else {
					setCurrentTime("0:00");
				}

				// The updater is queued only while playing; it then reschedules itself.
				if (this.audioService.isPlaying()
						&& (timeCurrentView != null)) {
					timeCurrentView.postDelayed(
							progressUpdater, 1000L);
				}
			} else {
				setCurrentTime("0:00");
			}

			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId = 0;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE: {
			resId = R.string.ringtone;
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			resId = R.string.notification_sound;
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			resId = R.string.alarm_sound;
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: "
					+ ringtoneType);
		}
		}

		return getString(resId);
	}

	/**
	 * Checks external storage, a valid playlist item, that it is not a live stream, and telephony
	 * for ringtones, then starts SetRingtoneService with the item, the playlist folder and the
	 * type. Each failed check shows its own toast instead.
	 */
	private void setMediaAsRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		// Without external storage, nothing can be set.
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		if (mounted) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist
						.getItem(position) : null;
				if (audioItem != null) {
					// A live stream has no file to copy, so it is refused with the type named in
					// the message.
					if (audioItem.type.isLiveStream()) {
						String typeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										typeName), Toast.LENGTH_LONG)
								.show();
					} else if (!hasTelephony()
							&& (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						// On a device without telephony, only TYPE_RINGTONE is refused;
						// notification and alarm sounds still go ahead.
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService reports back through the RINGTONE_SET or ERROR
						// broadcast that SetRingtoneReceiver is registered for.
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra(
								"velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time label is looked up lazily because onStop and the layout stub can leave the cached
	 * view null.
	 */
	private void setCurrentTime(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The current index is set first, so the playlist handed to the service already points at the
	 * chosen track. The item is checked through the adapter, and nothing is sent without both an
	 * item and a service.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// playlistView must be non-null here; it is assigned in onCreate.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter
				.getItem(position) : null;

		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);

			audioService.playerType = 3;

			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", position);

			startService(intent);

			trackTitleView = null;
			// Without a live binding, the same play intent is used to bind, and the UI refresh
			// then happens in onServiceConnected; otherwise it is done at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * The text is kept in statusText even when the view cannot be found, so it survives into the
	 * saved state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the list from the resource arrays in the manager service, which saves it afterwards
	 * and answers with PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"velvomex.dubstep.music.ru.Radio52994.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio52994_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio52994/radio_playlist_327778_271569_52994";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClass = this.getClass().getName();
		// A shell playlist with name, source, modes and owner is published through the static
		// setter before the service starts, so the service can fill it.
		Radio52994_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio52994_track_files);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio52994_track_titles);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio52994_track_descriptions);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio52994_track_types);

		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME",
				"Radio52994_playlist.json");

		// SAVE_AFTER_EXPANDING asks the manager to write the result to the same file that
		// loadPlaylist reads.
		intent.putExtra(
				"velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		this.startService(intent);

		// The spinner runs until the expanded or error broadcast stops it.
		this.startRefreshAnimation();
	}
	
	/**
	 * Attaches the current playlist to the list, creating the adapter on first use, and restores
	 * the saved scroll position. It then consumes any pending auto-play once a service is bound.
	 */
	private void updateAdapter() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_radio52994);
			playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The saved "listIndex" defaults to 0, the top of the list.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisible = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager
						.scrollToPosition(firstVisible);
			}
		}

		// Auto-play starts only when the service is stopped, or paused on a different list, so it
		// does not interrupt playback. autoPlayTrack is cleared either way.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSameAs(audioService
						.getPlaylist());
				// Without a bound service the method returns before this point, leaving the
				// auto-play request for onServiceConnected.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean isSame = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
			} else {
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Asks the manager service to write the current playlist to "Radio52994_playlist.json", which
	 * loadPlaylist later reads back.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"velvomex.dubstep.music.ru.Radio52994.PlaylistManager.action.SAVE",
				null, this,
				Radio52994_PlaylistManager.class);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME",
				"Radio52994_playlist.json");

		// The list is handed over through the static setter before the service starts, so the
		// manager finds it when it handles SAVE.
		Radio52994_PlaylistManager.setCurrentPlaylist(playlist);

		this.startService(intent);
	}
	
}
