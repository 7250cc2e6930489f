/*
 * Shows one radio playlist as a list with play, pause and stop controls, and drives a bound
 * AudioService by sending it intents and reacting to its local broadcasts. The playlist is either
 * built directly from resource arrays or obtained from Radio52995_PlaylistManager. That manager
 * loads a saved JSON file or expands the resources, then reports back through broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the playback service and registers three
 * receivers; onStop saves the playlist, unbinds and unregisters them, so broadcast-driven updates
 * arrive only between those two calls. A per-track context menu offers track info (fetched by
 * background tasks and shown in a dialog), ringtone-style sound setting behind permission checks,
 * sharing, and cache actions routed to AudioCacheService. Shuffle and repeat choices are stored in
 * shared preferences and copied onto both the local playlist and the service's playlist.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Radio52995 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Mirrors AudioService broadcasts onto the control bar. It only acts while this screen's
	 * playlist is the one the service holds, so a service playing another screen's playlist leaves
	 * these controls untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");

				intent.getIntExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);

				// The state extra must hold the exact name of a PlaybackState constant, because
				// Enum.valueOf throws on a null or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				// A new track is starting: its title is shown and the pause button replaces play.
				// Blinking is cleared and progress is reset to 0:00 until position broadcasts
				// arrive.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayButtons(true);
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");

					break;

				// The title is blanked unless it already shows the no-track placeholder, so the
				// placeholder text survives a stop.
				case Stopped:
					resetProgress();
					updatePlayButtons(false);
					stopBlinking();

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}

					break;

				case Playing:
					updateNowPlaying();
					updatePlayButtons(true);
					stopBlinking();

					break;

				// While paused, the play button returns and the elapsed time blinks until the
				// state changes again.
				case Paused:
					updatePlayButtons(false);
					startBlinking();

					break;

				default:
					break;
				}

				// Every state change redraws the rows so they can reflect the new playback state.
				// recyclerView is assigned in onCreate and is used here without a null check.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action)) {
				// The same position value drives both the seek bar and the time label. If the seek
				// bar has not been looked up yet, only the label is updated.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");

				// An empty title becomes the no-track text. A stopped service blanks a real title
				// unless the screen already shows the placeholder. For example, title "Song",
				// state Stopped and statusText "Old" gives ""; with statusText equal to the
				// no-track text, "Song" is kept.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}

				setTrackTitle(title);
			}
			else if ("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("velvomex.dubstep.music.ru.broadcast.ERROR".equals(action)) {
				// The error text replaces the track title; a broadcast without a message leaves
				// the title as it was.
				String errorMessage = intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Registered in onStart for the two SetRingtoneService result actions; neither action changes
	 * the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("velvomex.dubstep.music.ru.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the outcome of load and expand requests. A successful load adopts and re-saves the
	 * playlist. A failed load falls back to expanding from resources. A finished expansion adopts
	 * the playlist and hides the refresh progress. An expansion error only hides that progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("velvomex.dubstep.music.ru.Radio52995.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist field is replaced, so it compares the
				// service's playlist with the old local one. It is true when the service has none
				// or holds the same playlist; a service playing some other playlist keeps it.
				boolean setNewPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Every loaded playlist starts with repeat OFF and takes its order from
				// getPlaylistOrder, so stored preference wins over what the file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist newPlaylist = Radio52995_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Playlist is already the new object here, so syncServicePlaylist matches the
					// service's current track against the freshly loaded list.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// savePlaylist also installs this playlist as the manager's current one before
					// the SAVE request starts.
					savePlaylist();

					if (setNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					// A service that was paused on this playlist resumes the blinking time display
					// once the new list is in place.
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			}
			else if ("velvomex.dubstep.music.ru.Radio52995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was usable, so the tracks are rebuilt from the resource
				// arrays; the result returns as PLAYLIST_EXPANDED or ERROR.
				expandPlaylistFromResources();
			}
			else if ("velvomex.dubstep.music.ru.Radio52995.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean setNewPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist newPlaylist = Radio52995_PlaylistManager.getCurrentPlaylist();

				// No save follows here because expandPlaylistFromResources asks the manager to
				// save after expanding.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (setNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The progress shown by expandPlaylistFromResources is collapsed even when the
				// manager delivered no playlist.
				hideRefreshIcon();
			}
			else if ("velvomex.dubstep.music.ru.Radio52995.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("velvomex.dubstep.music.ru.Radio52995.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// As with playback states, the status extra must be an exact PlaylistStatus
					// name or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshIcon();
						break;

					case ERROR_SAVING:
						break;

					case ERROR_LOADING:
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with files on disk and with live playback
	 * state. It returns whether any entry changed, and onPostExecute then redraws the list. The
	 * activity field must be assigned before execute, because doInBackground dereferences it
	 * without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio52995 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// Wi-Fi decides whether cached files are still counted as usable; downloadAllowed
				// decides whether queued items may start downloading.
				boolean wifi = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Used when the service holds a different playlist; the current-item updates
					// further down also require isSamePlaylist.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem != null) {
							String playlistUrl = playlistItem.uri;
							boolean isCurrentItem = playlistItem.isSameAs(currentItem);

							if (activity.cacheService.hasItem(playlistUrl)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(playlistUrl);

								// A flagged entry keeps its cached flag only on Wi-Fi with its
								// file present. An unflagged DOWNLOADED entry is flagged under the
								// same condition, otherwise reset to NONE. For example, off Wi-Fi
								// a DOWNLOADED item becomes NONE.
								if (cacheItem.cached) {
									if (!(wifi && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(playlistUrl, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(playlistUrl, true);
									}
									else {
										activity.cacheService.setItemStatus(playlistUrl, CacheItem.CacheState.NONE);
									}

									modified = true;
								}

								CacheItem.CacheState cacheItemState = cacheItem.state;

								// On an unmetered network, queued items are downloaded only if
								// they are downloadable and not streams.
								if (downloadAllowed && cacheItemState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.cacheService.download(playlistItem.uri);
									}
								}
								else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist || !isCurrentItem)) {
									activity.cacheService.setItemStatus(playlistUrl, CacheItem.CacheState.STOPPED);

									modified = true;
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the service's live state. This runs even when the cache has no entry
							// for that URL.
							if (isSamePlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(playlistUrl, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setItemStatus(playlistUrl, CacheItem.CacheState.PLAYING);
									}

									modified = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(playlistUrl, CacheItem.CacheState.PAUSED);

									modified = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound player, only the file-based flag reconciliation runs; no
					// queued downloads start and no playback states are written.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem != null) {
							String playlistUrl = playlistItem.uri;

							if (activity.cacheService.hasItem(playlistUrl)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(playlistUrl);

								if (cacheItem.cached) {
									if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
										// A flagged item on Wi-Fi whose file exists needs no
										// change, so modified stays untouched.
										continue;
									}

									activity.cacheService.setItemFlag(playlistUrl, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(playlistUrl, true);
									}
									else {
										activity.cacheService.setItemStatus(playlistUrl, CacheItem.CacheState.NONE);
									}
								}

								modified = true;
							}
						}
					}
				}
			}

			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean)result;

			// Nothing is redrawn after cancellation (onStop cancels the task) or when no entry
			// changed.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be
	 * navigated to.
	 */
	private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

	/**
	 * The running track-info fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared once the info is shown.
	 */
	TrackInfoTask pendingTask;
	private Playlist playlist;
	/**
	 * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
	 * and is carried across recreation in the instance state.
	 */
	private boolean needRefresh;
	/**
	 * Remembers that refresh progress should show once the options menu exists;
	 * onCreateOptionsMenu applies it.
	 */
	private boolean progressWhenReady;

	/**
	 * Yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share line. For example, title "T" with artist "A" and album "B" gives "T (A,
	 * B)", followed by a space and the URL if there is one. With no title, only the URL is used. A
	 * null item, or one with neither title nor URL, yields an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String result = "";

		if (audioItem != null) {
			String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// The parenthesised part lists only the fields that are present, comma separated.
				// For example, artist "A" with year "Y" but no album gives "T (A, Y)".
				if (haveArtist || haveAlbum || haveYear) {
					title = title + " (";

					if (haveArtist) {
						title += artist;

						if (haveAlbum) {
							title += ", " + album;
						}

						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (haveAlbum) {
						title += album;

						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (haveYear) {
						title += year;
					}

					title += ")";
				}

				result = title;

				// The URL is appended only for live streams; a file track with a title yields just
				// the title part.
				if (audioItem.type.isLiveStream()) {
					if (result.length() > 0) {
						result += " ";
					}

					result = result + audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				result = audioItem.uri;
			}
		}

		// Non-empty text is wrapped in the listening_to format string. Empty stays empty so
		// callers can substitute their own fallback.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The track whose info is being fetched. It is saved as a parcelable so the progress dialog
	 * can resume the fetch after recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * Holds the value passed to RemoteInfoTask2's onError for a missing or non-stats page.
	 * isDifferentBadHtml compares track URIs against it so the same page is not fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the info dialog. It is saved across recreation and reset to 0 whenever new
	 * info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * These strings fill the sections of dialog 2 in onPrepareDialog; an empty or null value hides
	 * its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private CacheBinding cacheBinding;
	/**
	 * True when Playlist.isExpandable reports that the resource tracks need expansion. It chooses
	 * between the manager path and a direct build, and makes onStop save the playlist.
	 */
	private boolean playlistExpandable;

	/**
	 * Inflated in onCreateDialog(2), then read by onPrepareDialog to fill in fields and by
	 * onSaveInstanceState to capture the scroll position.
	 */
	private View trackInfoView;
	/**
	 * True while the info dialog is up; its OK button and cancel clear it. It is restored after
	 * recreation so the dialog content can be rebuilt.
	 */
	boolean showingTrackInfo;
	/**
	 * With these initial values, populateContextMenu offers track info and share, but no ringtone,
	 * notification or alarm items.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareButton = true;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is built, or when refresh was removed from it; updateRefreshIcon
	 * and hideRefreshIcon act through it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A single Toast is reused so that quick successive messages replace each other instead of
	 * queueing.
	 */
	private Toast toast = null;
	private int lastRotationValue = -1;
	/**
	 * -1 means unset; onCreate replaces it with ColorNames' default. Sharing uses its ColorNames
	 * name as fallback text.
	 */
	int themeColor = -1;
	private int toolbarColor;
	private int themeTint = -536870913;
	private int themeAccent = -536870913;
	/**
	 * Copy of the text last put in the title row. It is saved in the instance state and compared
	 * against the no-track placeholder.
	 */
	private String statusText;
	/**
	 * Created with the activity, so posted runnables run on the main thread where dialogs may be
	 * shown.
	 */
	private final Handler handler = new Handler();

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		// -1 means no swatch colour, so the control bar keeps its current background.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Derives themeTint, then themeAccent, from the toolbar theme, and tints the play, pause and
	 * stop icons and the title and time text. With accentColor -1, themeTint takes the theme's
	 * text colour if the attribute resolves; otherwise it keeps its previous value.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int resolvedAttr = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);

			if (resolvedAttr != 0) {
				accentColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, resolvedAttr));
				themeTint = accentColor;
			}
		}
		else {
			themeTint = accentColor;
		}

		themeAccent = themeTint;

		int resolvedAttr = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);

		if (resolvedAttr != 0) {
			themeAccent = ThemeAttrs.getTintColor(ThemeAttrs.resolveTheme(this, resolvedAttr), themeTint);
		}

		ImageView ico = (ImageView)findViewById(R.id.play);

		if (ico != null) {
			ico.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}

		ico = (ImageView)findViewById(R.id.pause);

		if (ico != null) {
			ico.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView view = (TextView)findViewById(R.id.track_title);

		if (view != null) {
			view.setTextColor(themeTint);
		}

		view = (TextView)findViewById(R.id.time_current);

		if (view != null) {
			view.setTextColor(themeTint);
		}

		ico = (ImageView)findViewById(R.id.stop);

		if (ico != null) {
			ico.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The pending ringtone request (menu code 1 to 3, and track index). It is carried across the
	 * permission dialogs and the system settings screen; -1 in both means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton stopButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Visibility the blinker applies on its next tick; it flips after every tick.
	 */
	private boolean titleBlinkVisible = false;
	private AudioService audioService;
	/**
	 * serviceBound becomes true on connection and serviceBinding between bindService and onStop.
	 * Together they stop onStart from binding twice and onStop from unbinding a service that was
	 * never bound.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private TextView currentTimeView;
	private TextView titleView;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * When true, onServiceConnected or refreshPlaylistView plays track 0 once the playlist and
	 * service are both ready.
	 */
	private boolean playOnReady;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio52995_activity_title);
	}

	/**
	 * Stores the pending request, then asks the user. OK opens the system write-settings screen
	 * for this package with request code 50, and onActivityResult resumes the request from there.
	 * Cancel, negative or dismissal clears it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackNumber) {
		permissionRequestCode = requestCode;
		permissionRequestTrack = trackNumber;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

					intent.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					permissionRequestCode = -1;
					permissionRequestTrack = -1;
					break;

				default:
					permissionRequestCode = -1;
					permissionRequestTrack = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionRequestTrack = -1;
			}
		}
		);
	}

	/**
	 * requestCode is the menu request code 1 to 3, not the ringtone type. The same code is
	 * passed to requestPermissions so onRequestPermissionsResult can map it.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackNumber) {
		permissionRequestCode = requestCode;
		permissionRequestTrack = trackNumber;

		int existingPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Without storage permission the request goes to the system, preceded by a rationale
		// dialog when Android suggests one. The answer arrives in onRequestPermissionsResult under
		// the same code, and nothing is set now.
		if (existingPermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio52995.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionRequestTrack = -1;
							break;

						default:
							permissionRequestCode = -1;
							permissionRequestTrack = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestTrack = -1;
					}
				}
				);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}

			return;
		}

		// Request codes 1-3 map to ringtone types 1 (ringtone), 2 (notification) and 4 (alarm)
		switch (requestCode) {
		case 1:
			setTrackAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setTrackAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setTrackAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}

		// The request is finished, whether a sound was set or the code was unknown.
		permissionRequestCode = -1;
		permissionRequestTrack = -1;
	}

	/**
	 * Maps a RingtoneManager type to its localized name for error toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName = "";

		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeName = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return soundTypeName;
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for ringtones only, the device has telephony. Each failed
	 * check shows a long toast. Otherwise SetRingtoneService receives the item, folder and type.
	 * For example, a device without telephony may still set a notification sound.
	 */
	private void setTrackAsSound(int trackNumber, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(trackNumber)) {
					audioItem = playlist.getItem(trackNumber);
				}

				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);

							serviceIntent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(serviceIntent);
						}
						else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Track index from the AutoPlayTrack launch extra. It is played once, when the service
	 * connects or the list is refreshed, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Takes the service from the binder and syncs playlists. An empty service gets the local
	 * playlist. When the service holds the same playlist, its object replaces the local one and
	 * feeds the adapter, so index and state changes made by the service show here directly.
	 * Pending auto-play then runs.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder audioBinder = (ServiceBinder)binder;
			audioService = (AudioService)audioBinder.reference.get();
			serviceBound = true;

			updateNowPlaying();

			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play needs a local playlist, so a connection that arrives before the
				// playlist is built leaves autoPlayTrack for refreshPlaylistView.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					playOnReady = false;
				}
				else if (playOnReady) {
					playTrack(0);
					playOnReady = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * On connection, the cache service switches to the shared cache file and folds this screen's
	 * own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder audioCacheBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)audioCacheBinder.reference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Radio52995_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * True only when the service is set, a local playlist exists and the two match by isSameAs. It
	 * gates broadcast handling, button state and previous/next.
	 */
	private boolean isPlayingPlaylist() {
		if (audioService == null) {
			return false;
		}
		else if (playlist == null) {
			return false;
		}
		else {
			return playlist.isSameAs(audioService.getPlaylist());
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the text can be restored later. The
	 * view is looked up lazily and cached; onStop and playTrack clear the cache to force a new
	 * lookup.
	 */
	private void setTrackTitle(String status) {
		statusText = status;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(status);
		}
	}

	/**
	 * Same lazy lookup as the title. Here the cached view is kept for the activity's lifetime.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	// Toggles the elapsed time on and off while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// The flag is applied, then flipped. Starting from false, the first tick hides the
			// label, the second shows it again, and so on.
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while playing. It reschedules itself only while
	 * isPlaying is true, so pausing or stopping ends the loop. A position of -1 is shown as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();

					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					int progress = audioService.getPosition();

					if (progress != -1) {
						setTimeText(TimeFormatter.format(progress));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Forces the time label visible, so a stop mid-blink never leaves it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Looks up the seek bar if needed, then puts progress and the time label back to zero.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	/**
	 * False when there is no cache service or the name is null or empty; otherwise it checks the
	 * path the cache service builds for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	// Hands the freshly loaded playlist to the service, keeping the track the service is on
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// When the service already holds this very object, index matching is skipped. A
				// logically different playlist makes the method return without touching the
				// service.
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service playlist's index is reused when its item still matches the
					// service's current item. Otherwise the current item is looked up in the new
					// list, first by item and then by URI. For example, if the item is found only
					// by URI at position 2, the index is 2.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// An index of -1 or one out of range leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The player state is copied so the new list shows what the service is doing.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Installs an unexpanded playlist (name, order, id) as the manager's current one, then sends
	 * EXPAND with the resource array ids and a request to save afterwards, and shows refresh
	 * progress. The outcome returns as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylistFromResources() {
		Intent intent = new Intent("velvomex.dubstep.music.ru.Radio52995.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio52995_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.name = "Radio52995/radio_playlist_327778_271569_52995";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		Radio52995_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52995_track_files);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52995_track_titles);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52995_track_descriptions);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52995_track_types);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio52995_playlist.json");
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshIcon();
	}

	@Override
	public final void onTrackClicked(int trackNumber) {
		// Negative indexes are ignored.
		if (trackNumber < 0) {
			return;
		}

		playTrack(trackNumber);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int trackNumber) {
		// Each item's id carries the track number and its group the action, so
		// onContextItemSelected can read both back. The ringtone item also requires telephony.
		if (playlist != null && playlist.isValidIndex(trackNumber)) {
			AudioItem playlistItem = playlist.getItem(trackNumber);

			// Menu groups: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share
			if (playlistItem != null) {
				menu.setHeaderTitle(playlistItem.title);
				menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (canSetRingtone && hasPhoneService()) {
				menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
			}

			if (canSetNotification) {
				menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarm) {
				menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (canShare) {
				menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Moves the local playlist's current index, then resolves the item through the adapter, so the
	 * index must be valid for the adapter. The playlist then goes to the service along with a play
	 * intent carrying TRACK_INDEX. Without a service, only the index moves.
	 */
	private void playTrack(int newTrackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(newTrackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem playingItem = null;

		if (adapter != null) {
			playingItem = adapter.getItem(newTrackIndex);
		}

		if (playingItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent playingIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				playingIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", newTrackIndex);

				startService(playingIntent);

				// Clearing the cached title view makes updateNowPlaying set the title again for
				// the new track.
				titleView = null;

				// Binding with the same play intent lets onServiceConnected update the screen once
				// the connection exists.
				if (!serviceBound) {
					serviceBinding = true;

					bindService(playingIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateNowPlaying();
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track number set by populateContextMenu; -1 goes to super.
		int trackNumber = item.getItemId();
		boolean handled = false;

		if (trackNumber != -1) {
			AudioItem audioItem = null;
			Intent shareIntent = null;

			handled = true;

			switch (item.getGroupId()) {
			// Alarm sound
			case 3:
				// Each sound type first needs write-settings access (asked via the settings
				// screen), then storage permission, and only then reaches setTrackAsSound.
				if (canSetAlarm) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, trackNumber);
					}
					else {
						requestWriteSettingsPermission(3, trackNumber);
					}
				}

				break;

			// Notification sound
			case 2:
				if (canSetNotification) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, trackNumber);
					}
					else {
						requestWriteSettingsPermission(2, trackNumber);
					}
				}

				break;

			// Ringtone
			case 1:
				if (canSetRingtone) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, trackNumber);
					}
					else {
						requestWriteSettingsPermission(1, trackNumber);
					}
				}

				break;

			// Share
			case 4:
				if (canShare) {
					if (playlist != null) {
						audioItem = playlist.getItem(trackNumber);

						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);

							// Fallback text uses the name ColorNames gives for themeColor.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);

							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}

				break;

			// Track info
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(trackNumber);

					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrack = audioItem;
						// Opens the progress dialog; onPrepareDialog(3) starts the fetch for
						// pendingTrack.
						showDialog(3);
					}
				}

				break;

			default:
				// The groups below start at 11. Groups 15 and 14 both start playback of the chosen
				// track.
				if (item.getGroupId() == 19) {
					// Delete the cached file
					if (playlist != null) {
						audioItem = playlist.getItem(trackNumber);

						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								Intent cacheIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
				}
				else if (item.getGroupId() == 12) {
					// Download without playing
					if (playlist != null) {
						audioItem = playlist.getItem(trackNumber);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri);
							}
							else {
								Intent cacheIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				else if (item.getGroupId() == 15) {
					playTrack(trackNumber);

					getEventName();
					getActivityTitleForAnalytics();
				}
				else if (item.getGroupId() == 14) {
					playTrack(trackNumber);

					getEventName();
					getActivityTitleForAnalytics();
				}
				else if (item.getGroupId() == 16) {
					// Pause
					if (audioService != null && playlist != null) {
						// Pause and stop act only when this row is the service's current track in
						// the same playlist.
						boolean isActiveTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber);

						if (isActiveTrack) {
							Intent pauseIntent;

							audioService.playerType = 3;

							audioService.setAutoPlay(false);

							pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

							startService(pauseIntent);
						}
					}
				}
				else if (item.getGroupId() == 17) {
					// Stop
					if (audioService != null && playlist != null) {
						boolean isActiveTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber);

						if (isActiveTrack) {
							Intent stopIntent;

							audioService.playerType = 3;

							audioService.setAutoPlay(false);

							stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

							startService(stopIntent);
						}
					}
				}
				else if (item.getGroupId() == 18) {
					// Reset download progress
					if (audioService != null && playlist != null) {
						boolean modified = false;
						boolean isActiveTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber);

						if (isActiveTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							// The active track is stopped before its progress is cleared, so a
							// download still being played is not reset underneath the player.
							audioService.stopPlayback();

							if (cacheService != null) {
								cacheService.setDownloadProgress(playlist.getItem(trackNumber).uri, 0);
							}

							modified = true;
						}
						else if (cacheService != null) {
							cacheService.setDownloadProgress(playlist.getItem(trackNumber).uri, 0);
							modified = true;
						}

						if (modified) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				else if (item.getGroupId() == 13) {
					// Cancel a running download
					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(trackNumber);

						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				else if (item.getGroupId() == 11) {
					// Download, then play once the download is done
					if (playlist != null) {
						audioItem = playlist.getItem(trackNumber);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// The PLAY intent carries the index, player type, playlist id, manager
							// prefix, optional title and a PendingIntent that reloads the saved
							// playlist. The cache side receives it as a PendingIntent to start
							// playback once the download finishes. Distinct request codes keep the
							// two PendingIntents apart.
							int pendingIntentId = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("velvomex.dubstep.music.ru.audio.action.PLAY", null, this, AudioService.class);

							playIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", trackNumber);
							playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);

							if (currentPlaylist != null) {
								playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX", Radio52995_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("velvomex.dubstep.music.ru.extra.TITLE", title);
							}

							Intent loadIntent = Radio52995_PlaylistManager.createLoadIntent(this, "Radio52995_playlist.json");

							playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this,
									pendingIntentId, playIntent, 0);

							if (pendingIntent != null) {
								if (cacheService != null) {
									cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
								}
								else {
									Intent cacheIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

									cacheIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", true);
									cacheIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				else {
					handled = super.onContextItemSelected(item);
				}
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Shuffle and repeat choices live in this named file, separate from getPreferences, which
	 * holds scroll position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("velvomex.dubstep.music.ru.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins; otherwise the local playlist's mode, then the service's, then
	 * SEQUENTIAL. For example, with no stored value and no playlist but a service on SHUFFLE, the
	 * result is SHUFFLE. A stored name that matches no constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		SharedPreferences prefs = getPrefs();
		String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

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
	 * Applies the order to the local and service playlists (possibly the same object), saves it
	 * with a synchronous commit, and shows a toast only for non-empty text.
	 */
	private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = (shuffleMode);
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = (shuffleMode);
		}

		SharedPreferences preferences = getPrefs();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Same pattern as the order: service, local playlist and the REPEAT_MODE preference are all
	 * updated before the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = (repeatMode);
		}

		SharedPreferences preferences = getPrefs();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void showToast(String text) {
		if (text != null) {
			if (text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
					setRingtoneWithPermission(permissionRequestCode, permissionRequestTrack);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionRequestTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null) {
			int phoneType = manager.getPhoneType();

			if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so the answer is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Shows refresh progress by expanding the refresh item's action view. Before the menu exists,
	 * progressWhenReady records the wish for onCreateOptionsMenu.
	 */
	private void updateRefreshIcon() {
		progressWhenReady = false;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshIcon() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	/**
	 * Asks the manager to load the saved JSON file with maxCacheAge as its maximum age: 86400000
	 * ms (one day), or 0 from onCreate. The answer returns as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxCacheAge) {
		Intent intent = new Intent("velvomex.dubstep.music.ru.Radio52995.PlaylistManager.action.LOAD", null, this, Radio52995_PlaylistManager.class);

		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio52995_playlist.json");
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("velvomex.dubstep.music.ru.Radio52995.PlaylistManager.action.SAVE", null, this, Radio52995_PlaylistManager.class);

		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio52995_playlist.json");
		Radio52995_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * With real stats, the title gets the stream's song title after a blank line, and the stats
	 * text lists status, current and unique listeners, peak, maximum and bitrate, one per line.
	 * Artist, album and year are always cleared; the file-tag path fills them in afterwards.
	 */
	private void fillTrackInfo(AudioItem trackItem, ListenerStats trackStats) {
		String shoutcastInfo;

		// The comparison is by identity against the shared empty instance, not by content.
		if (trackStats != null && trackStats != ListenerStats.empty()) {
			String lineEnd = System.getProperty("line.separator");

			if (trackStats.getSongTitle().length() > 0) {
				trackInfoTitle = trackItem.title + lineEnd + lineEnd
						+ trackStats.getSongTitle();
			}
			else {
				trackInfoTitle = trackItem.title;
			}

			shoutcastInfo = getString(trackStats.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline) + lineEnd
					+ getString(R.string.metadata_current_listeners,
							new Object[] { trackStats.currentListeners, trackStats.uniqueListeners }) + lineEnd
							+ getString(R.string.metadata_peak_listeners, new Object[] { trackStats.peakListeners }) + lineEnd
							+ getString(R.string.metadata_max_listeners, new Object[] { trackStats.maxListeners }) + lineEnd
							+ getString(R.string.metadata_bitrate, new Object[] { trackStats.bitrate });
		}
		else {
			trackInfoTitle = trackItem.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	/**
	 * Can be called from background task callbacks; posting moves the dialog work to the main
	 * thread. It closes the progress dialog 3, fills the fields and opens dialog 2 at the top.
	 */
	void showTrackInfo(final AudioItem trackItem, final ListenerStats trackStats) {
		pendingTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(trackItem, trackStats);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isDifferentBadHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * OK and Cancel share one click handler, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String text,	DialogInterface.OnClickListener onClickHandler,	DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, onClickHandler)
				.setNegativeButton(android.R.string.cancel, onClickHandler)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Play and pause are shown one at a time. Pause shows only when playing is true and this
	 * screen's playlist is the service's.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean isPlaying = playing
				&& isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Acts only when the service is on this playlist. The title is set only when the cached title
	 * view was cleared, as onStop and playTrack do. The progress poll starts when playing, and the
	 * buttons follow the service state.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int progress = audioService.getPosition();

				if (progress != -1) {
					setTimeText(TimeFormatter.format(progress));
				}
				else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Stores the first fully visible row (0 when none), plus the player state and current index,
	 * in this activity's preferences; refreshPlaylistView scrolls back to listIndex.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (visiblePosition == RecyclerView.NO_POSITION) {
				visiblePosition = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", visiblePosition);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True for any non-null URI that differs from lastBadHtml, false for null. For example, with
	 * lastBadHtml still null, every non-null URI gives true.
	 */
	private boolean isDifferentBadHtml(String trackHtml) {
		boolean result = false;

		if (trackHtml != null && !trackHtml.equals(lastBadHtml)) {
			result = true;
		}

		return result;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio52995_activity_title);

		// The stub shares its id with the control bar used by onToolbarSwatchReady. With inflated
		// id NO_ID, the inflated layout keeps the id set in its own XML.
		ViewStub placeholder = (ViewStub)findViewById(R.id.music_controls);

		if (placeholder != null) {
			placeholder.setLayoutResource(R.layout.radio_controls);
			placeholder.setInflatedId(View.NO_ID);

			View layoutView = placeholder.inflate();

			if (layoutView == null) {
				placeholder.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(Radio52995.this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(Radio52995.this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(Radio52995.this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(Radio52995.this);

		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ColorNames.defaultColor(this);
		}

		boolean restoringTrackInfo;

		if (icicle != null) {
			restoringTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = icicle.getString("LastBad7Html");
			pendingTrack = icicle.getParcelable("GettingTrackInfo");

			// A fetch that was still pending also counts as restoring, so the saved playlist is
			// loaded without an age limit.
			if (pendingTrack != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
			needRefresh = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		Intent startIntent = getIntent();

		if (startIntent != null && icicle == null) {
			// autoPlayTrack is read only on a fresh launch, so recreation does not replay the
			// track.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		playOnReady = false;

		// When the manager is already loading or expanding, no new request starts; its result
		// still arrives through the receiver.
		if (!Radio52995_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio52995_track_types, R.array.Radio52995_track_files);

			if (playlistExpandable) {
				needRefresh = true;

				// Reuse a saved playlist up to one day old unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.name = "Radio52995/radio_playlist_327778_271569_52995";
				builder = builder.fromResources(this, R.array.Radio52995_track_files,
						R.array.Radio52995_track_titles,
						R.array.Radio52995_track_descriptions,
						R.array.Radio52995_track_types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();

				playlist = builder.build();

				refreshPlaylistView();
			}
		}
		else {
			// A fresh create re-derives expandability, while a recreated instance keeps the value
			// restored above.
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio52995_track_types, R.array.Radio52995_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio52995_PlaylistManager.isExpanding(this)) {
				updateRefreshIcon();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, layout);

		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			lastRotationValue = display.getRotation();
		}

		// Starts from the toolbar theme colours until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, layout);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once, with a START action and player type 3, while no binding exists or is in
		// progress.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent playingIntent = new Intent("velvomex.dubstep.music.ru.audio.action.START", null, this, AudioService.class);

			playingIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);

			bindService(playingIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when absent; onStop nulls them so the next onStart registers
		// fresh ones.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");

			intentFilter.addAction("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
			intentFilter.addAction("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
			intentFilter.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("velvomex.dubstep.music.ru.Radio52995.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("velvomex.dubstep.music.ru.Radio52995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("velvomex.dubstep.music.ru.Radio52995.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("velvomex.dubstep.music.ru.Radio52995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("velvomex.dubstep.music.ru.Radio52995.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Refreshes from a service that is already bound; before the first connection it does
		// nothing, and onServiceConnected does the work instead.
		updateNowPlaying();
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves only expandable playlists, and not while the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio52995_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind still in progress, so both flags are reset together.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// onServiceConnected starts the blinking again for a paused track.
		if (blinker != null) {
			blinker.stop();
		}

		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing the cached views forces new lookups, and lets updateNowPlaying set the title
		// again after restart.
		titleView = null;
		seekBar = null;

		hideRefreshIcon();
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Manager status EXPANDED triggers a new expansion; SAVED reloads with the one-day age.
		// Any other status leaves the playlist as it is.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio52995_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylistFromResources();
				return;
			}

			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingTrack != null) {
			state.putParcelable("GettingTrackInfo", pendingTrack);
		}

		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is stored only while the dialog is shown with its view; otherwise
		// the key is absent and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from setRingtoneWithPermission, and the track comes from the stored
		// request. The pending request is cleared after every result, including codes handled by
		// super.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		permissionRequestCode = -1;
		permissionRequestTrack = -1;
	}

	// Dialog 2 shows the track info, dialog 3 is the progress shown while fetching it
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch (id) {

		case 3: {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling acts only while a fetch is pending, cancelling it and removing
					// the progress dialog.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});

			result = dialog;

			break;
		}

		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is kept for onPrepareDialog and scroll saving. showDialog reuses the
			// created dialog until removeDialog discards it.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			final AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});

			result = builder.create();
			break;
		}

		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each of the artist, album, year, stats and description sections shows its heading, line
		// and text only for non-empty values; the title falls back to track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					String text = null;
					View trackInfoHeading = null;
					View trackInfoLine = null;
					TextView trackInfoText = null;

					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text = trackInfoTitle;
						}
						else {
							text = getString(R.string.track_has_no_title);
						}

						titleTextView.setText(text);
					}

					trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
					trackInfoText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (trackInfoHeading != null) {
							trackInfoHeading.setVisibility(View.VISIBLE);
						}

						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.VISIBLE);
						}

						if (trackInfoText != null) {
							trackInfoText.setText(trackInfoArtist);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (trackInfoHeading != null) {
							trackInfoHeading.setVisibility(View.GONE);
						}

						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.GONE);
						}

						if (trackInfoText != null) {
							trackInfoText.setVisibility(View.GONE);
						}
					}

					trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.album_line);
					trackInfoText = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (trackInfoHeading != null) {
							trackInfoHeading.setVisibility(View.VISIBLE);
						}

						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.VISIBLE);
						}

						if (trackInfoText != null) {
							trackInfoText.setText(trackInfoAlbum);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (trackInfoHeading != null) {
							trackInfoHeading.setVisibility(View.GONE);
						}

						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.GONE);
						}

						if (trackInfoText != null) {
							trackInfoText.setVisibility(View.GONE);
						}
					}

					trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.year_line);
					trackInfoText = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (trackInfoHeading != null) {
							trackInfoHeading.setVisibility(View.VISIBLE);
						}

						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.VISIBLE);
						}

						if (trackInfoText != null) {
							trackInfoText.setText(trackInfoYear);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (trackInfoHeading != null) {
							trackInfoHeading.setVisibility(View.GONE);
						}

						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.GONE);
						}

						if (trackInfoText != null) {
							trackInfoText.setVisibility(View.GONE);
						}
					}

					trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
					trackInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (trackInfoHeading != null) {
							trackInfoHeading.setVisibility(View.VISIBLE);
						}

						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.VISIBLE);
						}

						if (trackInfoText != null) {
							trackInfoText.setText(trackInfoShoutcast);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (trackInfoHeading != null) {
							trackInfoHeading.setVisibility(View.GONE);
						}

						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.GONE);
						}

						if (trackInfoText != null) {
							trackInfoText.setVisibility(View.GONE);
						}
					}

					trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.description_line);
					trackInfoText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (trackInfoHeading != null) {
							trackInfoHeading.setVisibility(View.VISIBLE);
						}

						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.VISIBLE);
						}

						if (trackInfoText != null) {
							trackInfoText.setText(trackInfoDescription);
							trackInfoText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// The saved scroll is applied in a posted runnable so it runs
								// after the new text has been laid out; only the description
								// branch restores it.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (trackInfoHeading != null) {
							trackInfoHeading.setVisibility(View.GONE);
						}

						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.GONE);
						}

						if (trackInfoText != null) {
							trackInfoText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3) {
			// Starts the fetch. Live streams ask RemoteInfoTask2 for listener stats unless the URI
			// matches lastBadHtml, in which case the info opens with empty stats. Asset files are
			// read by AssetInfoTask and other files by RemoteInfoTask.
			final AudioItem trackItem = pendingTrack;

			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isDifferentBadHtml(trackItem.uri)) {
						pendingTrack = trackItem;

						RemoteInfoTask2.DownloadListener callback = new RemoteInfoTask2.DownloadListener() {
							@Override
							public final void onStatsLoaded(ListenerStats trackStats) {
								showTrackInfo(trackItem, trackStats);
							}

							@Override
							public final void onError(String html, int code) {
								// A missing page, or one that is no status page, is not asked for again.
								if (code == RemoteInfoTask2.NO_PAGE || code == RemoteInfoTask2.NOT_STATS) {
									lastBadHtml = html;
								}
							}
						};

						RemoteInfoTask2 task = new RemoteInfoTask2(callback);

						pendingTask = task;

						task.execute(new String[] { trackItem.uri });
					}
					else {
						showTrackInfo(trackItem, ListenerStats.empty());
					}
				}
				else {
					pendingTrack = trackItem;

					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(TrackInfo tags) {
							// The file's tags: the stats path leaves artist, album and year blank.
							pendingTask = null;
							pendingTrack = null;
							removeDialog(3);
							fillTrackInfo(trackItem, ListenerStats.empty());
							if (tags != null) {
								trackInfoArtist = tags.artist;
								trackInfoAlbum = tags.album;
								trackInfoYear = tags.year;
							}
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};

					if (trackItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);

						pendingTask = task;

						try {
							String assetPath = trackItem.uri;
							String audioFolder = playlist != null ? playlist.folder : null;

							// A non-empty playlist folder prefixes the asset path. For example,
							// folder "music" and URI "a.mp3" open "music/a.mp3".
							if (audioFolder != null && !"".equals(audioFolder)) {
								assetPath = audioFolder + "/" + assetPath;
							}

							AssetFileDescriptor fd = getAssets().openFd(assetPath);

							task.execute(new AssetFileDescriptor[] { fd } );
						}
						catch (IOException ex) {
							ex.printStackTrace();

							pendingTask = null;
							pendingTrack = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(trackItem, ListenerStats.empty());
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(callback);

						pendingTask = task;

						task.execute(new String[] { trackItem.uri } );
					}
				}
			}
			else {
				// With no pending track, the progress dialog is removed in a posted runnable,
				// after showDialog has finished.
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
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		MenuItem item = null;

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareButton) {
			item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when needRefresh is set; deferred progress is applied now
		// that the item exists.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				updateRefreshIcon();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.share: {
			String shareText = "";

			// Without a current service track, the text comes from the local playlist's current
			// item. Otherwise it uses the service's now-playing text (unless it is the
			// placeholder) plus the stream URL for live streams.
			if (audioService == null || !audioService.hasTrack()) {
				if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						shareText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
			}
			else {
				String currentTitle = audioService.getNowPlayingText();

				if (currentTitle != null && currentTitle.length() > 0
						&& !currentTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, currentTitle);
				}

				AudioItem current = audioService.getCurrentItem();

				if (current != null && current.type.isLiveStream()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}

					shareText = shareText + current.uri;
				}
			}

			// Fallback text again uses the ColorNames name for themeColor.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);

			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		}

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// handled stays false for the shuffle items, so they are also passed to super.
		case R.id.shuffle_mode_on:
			setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(stopIntent);
			}

			handled = true;
			break;

		case R.id.refresh:
			handled = true;
			// The scroll position is saved before expansion so refreshPlaylistView can return to
			// it.
			savePlaybackState();
			expandPlaylistFromResources();

			getEventName();
			getActivityTitleForAnalytics();

			break;

		default:
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}

	/**
	 * Creates the adapter the first time, afterwards only swaps its playlist. It then scrolls to
	 * the saved row and runs pending auto-play once a service is present.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		else if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio52995));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Auto-play starts only when the service is stopped, or paused on another playlist.
				// autoPlayTrack is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else {
				// Without a pending play request nothing more happens; playOnReady stays false.
				if (!playOnReady) {
					return;
				}

				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}

			playOnReady = false;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View clickedView) {
		if (clickedView != null) {
			final int viewId = clickedView.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playingIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// The play request uses the playlist's current index, or 0 when there is no
					// playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

					playingIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", trackIndex);
					playingIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
					startService(playingIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else
			if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(pauseIntent);
				}
			}
			else
			if (viewId == R.id.stop) {
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(stopIntent);
				}
			}
			else
			if (viewId == R.id.prev) {
				// When the service plays this playlist it moves tracks itself; otherwise only the
				// local current index moves and the rows redraw.
				if (isPlayingPlaylist()) {
					final Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

					startService(previousIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(nextIntent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else
			if (viewId == R.id.indicator_repeat) {
				// A missing repeat mode counts as OFF; each tap cycles OFF, ONE_TRACK, ALL_TRACKS
				// and back to OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		// The layout must contain the recycler id, because onCreate uses that view without a null
		// check.
		setContentView(R.layout.audio_main);
	}
}
